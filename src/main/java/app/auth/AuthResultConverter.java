package app.auth;

public class AuthResultConverter {
    /**
     * The type of an error code is its facility, the upper 16 bits. For example 0x80110007
     * gives 0x8011.
     */
    public static int toTypesFromResultError(int errorCode) {
        return errorCode >>> 16;
    }
}
