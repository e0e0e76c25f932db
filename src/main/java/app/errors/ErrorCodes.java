package app.errors;

/**
 * Error codes: a base with the facility in its upper half and the detail in the lower 16 bits.
 */
public class ErrorCodes {
    /**
     * Puts the low 16 bits of code under the base's facility. For example, base 0x80130000 and
     * code 400 give 0x80130190.
     */
    public static int combine(int base, int code) {
        return (base & 0xFFFF0000) | (code & 0xFFFF);
    }
}
