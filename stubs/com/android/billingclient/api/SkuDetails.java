// Stand-in for Google Play Billing's legacy SKU details (not served by the registries): b() = sku,
// a() = formatted price.
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String b() {
        return sku;
    }

    public String a() {
        return price;
    }
}
