/*
 * Routes log lines to one static Callback sink and drops them while no sink is set. The plain
 * level methods put the tag in brackets before the message and pass it to the matching Callback
 * method. The format methods first find the calling stack frame. They derive a tag from the given
 * tag object or from the caller's simple class name, and prefix the caller's line and method. A
 * private Printer then forwards the result to the plain level method. Each level method reads the
 * sink field once per call.
 */
package app.common;

import android.text.TextUtils;

import net.melsatia.Callback;

public class Logger {

    /**
     * Lets printWithLocation target a log level without knowing which Callback method backs it.
     */
    private interface Printer {
        void print(String tag, String message);
    }
    
    /**
     * Each level method copies this into a local before the null check, so the check and the call
     * use the same sink even if setSink runs in between.
     */
    private static Callback sink;

    private static final Printer debugPrinter = new Printer() {
        @Override
        public void print(String tag, String message) {
            logDebug(tag, message);

        }
    };
    
    private static final Printer warningPrinter = new Printer() {
        @Override
        public void print(String tag, String message) {
            logWarning(tag, message);
        }
    };

    private static final Printer infoPrinter = new Printer() {
        @Override
        public void print(String tag, String message) {
            Logger.logInfo(tag, message);
        }
    };
    
    private Logger() {
        // no instantiation
    }

    /**
     * Skips frames until the first Logger frame, then returns the first later frame from another
     * class. For Thread.getStackTrace, getCallerElement, debugFormat, Caller.run that is
     * Caller.run. It returns null if no such frame follows.
     */
    private static StackTraceElement getCallerElement() {

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        if (stackTrace == null) {
            return null;
        }

        String myClassName = Logger.class.getName();

        boolean myClassHit = false;
        for (int i = 0; i < stackTrace.length; i++) {

            StackTraceElement e = stackTrace[i];
            String currentClassName = e.getClassName();

            if (myClassHit) {
                // This is the element of the caller we want.
                if (!myClassName.equals(currentClassName)) {
                    return e;
                }
                continue;
            }

            if (myClassName.equals(currentClassName)) {
                myClassHit = true;
            }
        }
        return null;
    }

    /**
     * A String tag is used as is, a Class gives its simple name, and any other object gives its
     * runtime class's simple name. Only a null tag falls back to the caller frame's class, or to
     * "" when there is no frame.
     */
    private static String resolveTag(Object maybeTag, StackTraceElement element) {

        if (maybeTag instanceof String) {
            return (String) maybeTag;
        }

        if (maybeTag instanceof Class) {
            Class clazz = (Class) maybeTag;
            return clazz.getSimpleName();
        }

        if (maybeTag != null) {
            Class clazz = maybeTag.getClass();
            return clazz.getSimpleName();
        }

        // Try to figure out the logging tag. If we can't,
        // just use the empty string.
        String defaultTag = "";
        if (element == null) {
            return defaultTag;
        }

        String callerClassName = element.getClassName();
        return simpleClassName(callerClassName);
    }

    private static String formatLocation(StackTraceElement element) {
        if (element == null) {
            return "";
        }
        return "[L" + element.getLineNumber() + "] " + element.getMethodName() + ": ";
    }

    private static String simpleClassName(String callerClassName) {

        if (callerClassName == null) {
            return null;
        }

        // For "a.b.Caller$Inner" the last dot is at index 3, so the name starts at 4 and gives
        // "Caller$Inner"; a name with no dot is kept whole.
        int classNamePart = callerClassName.lastIndexOf(".");
        if (classNamePart < 0) {
            classNamePart = 0;
        } else {
            classNamePart += 1;
        }

        String className = callerClassName.substring(classNamePart);
        return className;
    }

    private static String formatMessage(String tag, String message) {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");

        // A null or empty tag still leaves the brackets, so message "hi" with no tag becomes "[]
        // hi".
        if (!TextUtils.isEmpty(tag)) {
            stringBuilder.append(tag);
        }

        stringBuilder.append("] ").append(message);

        return stringBuilder.toString();
    }

    private static void printWithLocation(Printer printer, Object tag, StackTraceElement caller, String format, Object... args) {

        String tagMaybe = resolveTag(tag, caller);

        // A null format logs only the location prefix. Null args passes the format through
        // untouched, so any percent signs in it are not parsed.
        if (format == null) {
            printer.print(tagMaybe, formatLocation(caller));
            return;
        }

        if (args == null) {
            printer.print(tagMaybe, formatLocation(caller) + format);
        } else {
            // String.format uses the default locale here, and a format that does not fit its
            // arguments throws IllegalFormatException out of the logging call.
            printer.print(tagMaybe, formatLocation(caller) + String.format(format, args));
        }
    }

    /**
     * Each level goes to the Callback method of its name: debug, warn and info, and with a
     * throwable, debug and error. With no sink
     * set, every call is dropped.
     */
    public static void logDebug(final String tag, final String message) {
        
        Callback callback = sink;
        if (callback != null) {
            callback.debug(formatMessage(tag, message));
        }
    }

    public static void logDebugWithThrowable(final String tag, final String message, final Throwable throwable) {
        
        Callback callback = sink;
        if (callback != null) {
            callback.debug(formatMessage(tag, message), throwable);
        }
    }
    
    public static void debugFormat(Object tag, String format, Object... args) {
        printWithLocation(debugPrinter, tag, getCallerElement(), format, args);
    }

    /**
     * Same path as debugFormat, but the signature restricts the tag to a String.
     */
    public static void debugFormatTagged(String tag, String format, Object... args) {
        printWithLocation(debugPrinter, tag, getCallerElement(), format, args);
    }

    public static void logWarning(final String tag, final String message) {
        
        Callback callback = sink;
        if (callback != null) {
            callback.warn(formatMessage(tag, message));
        }
    }

    public static void warnFormat(String tag, String format, Object... args) {
        printWithLocation(warningPrinter, tag, getCallerElement(), format, args);
    }

    public static String format(String format, Object... args) {
        return String.format(format, args);
    }

    /**
     * Affects every later call from any thread; passing null silences all logging.
     */
    public static void setSink(Callback sink) {
        Logger.sink = sink;
    }

    public static void infoFormat(String tag, String format, Object... args) {
        printWithLocation(infoPrinter, tag, getCallerElement(), format, args);
    }

    public static void logInfo(final String tag, final String message) {
        
        Callback callback = sink;
        if (callback != null) {
            callback.info(formatMessage(tag, message));
        }
    }

    public static void logErrorWithThrowable(final String tag, final String message, final Throwable throwable) {
        
        Callback callback = sink;
        if (callback != null) {
            callback.error(formatMessage(tag, message), throwable);
        }
    }
    
}
