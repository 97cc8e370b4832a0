// Stand-in for the User Messaging Platform's form error (see UserMessagingPlatform).
package com.google.android.ump;

public final class FormError {
    private final String message;

    FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
