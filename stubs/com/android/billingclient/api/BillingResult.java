// Stand-in for Google Play Billing (not served by the registries): a response code and its debug
// message. Obfuscated accessors as the callers spell them: b() = getResponseCode, a() = getDebugMessage.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int b() {
        return responseCode;
    }

    public String a() {
        return debugMessage;
    }
}
