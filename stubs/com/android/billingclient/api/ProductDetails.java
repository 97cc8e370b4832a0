// Stand-in for Google Play Billing's product details (not served by the registries). b() = product
// id, a() = one-time offer, whose a() is the formatted price and b() the offer token.
package com.android.billingclient.api;

public final class ProductDetails {
    private final String productId;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId, String formattedPrice) {
        this.productId = productId;
        this.offer = new OneTimePurchaseOfferDetails(formattedPrice, "offer_" + productId);
    }

    public String b() {
        return productId;
    }

    /**
     * Never null here, whereas the library gives null for products with no one-time offer, such as
     * subscriptions.
     */
    public OneTimePurchaseOfferDetails a() {
        return offer;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final String offerToken;

        OneTimePurchaseOfferDetails(String formattedPrice, String offerToken) {
            this.formattedPrice = formattedPrice;
            this.offerToken = offerToken;
        }

        public String a() {
            return formattedPrice;
        }

        public String b() {
            return offerToken;
        }
    }
}
