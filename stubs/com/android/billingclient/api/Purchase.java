// Stand-in for Google Play Billing's purchase (not served by the registries). Obfuscated accessors
// as the callers spell them: a() order id, b() original JSON, c() products, d() state (1 = purchased),
// e() token, f() signature, g() acknowledged.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    private final String orderId;
    private final String productId;
    private final String token;
    private final String signature;
    boolean acknowledged;

    Purchase(String orderId, String productId, String token, String signature) {
        this.orderId = orderId;
        this.productId = productId;
        this.token = token;
        this.signature = signature;
    }

    public String a() {
        return orderId;
    }

    public String b() {
        return "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":0}";
    }

    public List<String> c() {
        return Collections.singletonList(productId);
    }

    /**
     * Always 1, purchased, whereas the library derives the state from the purchase data and can
     * report pending.
     */
    public int d() {
        return 1;
    }

    public String e() {
        return token;
    }

    public String f() {
        return signature;
    }

    public boolean g() {
        return acknowledged;
    }
}
