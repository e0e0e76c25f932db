// Stand-in for Intertrust Wasabi's ErrorCodeException: not the real library; an error code with a
// text explanation.
package com.intertrust.wasabi;

public class ErrorCodeException extends Exception {

    private final int errorCode;

    public ErrorCodeException(int errorCode, String text) {
        super(text + " (" + errorCode + ")");
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Explanation getExplanation() {
        return new Explanation(getMessage());
    }

    public static class Explanation {
        private final String text;

        Explanation(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
