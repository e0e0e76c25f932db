/*
 * Tiny static helpers: waiting on a monitor, returning an argument unchanged, and a no-op.
 */
package app.common;

public class ObjectUtil {
    
    public static void waitOn(Object obj) throws InterruptedException {
        // The caller must hold obj's monitor, or wait throws IllegalMonitorStateException.
        obj.wait();
    }
    
    public static <T> T identity(T t) {
        return t;
    }
    
    public static void doNothing(Object thing) {
    }

}
