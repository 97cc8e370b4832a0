// Stand-in for AdMob's error (see AdView): code, message and an optional cause.
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;
    private final AdError cause;

    public AdError(int code, String message, AdError cause) {
        this.code = code;
        this.message = message;
        this.cause = cause;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public AdError getCause() {
        return cause;
    }

    /**
     * Gives only the code and message, whereas the library's toString writes JSON with code,
     * message, domain and cause.
     */
    @Override
    public String toString() {
        return "AdError " + code + ": " + message;
    }
}
