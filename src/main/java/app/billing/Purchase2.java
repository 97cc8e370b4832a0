package app.billing;

/**
 * Holds a purchase token; instances are created through {@link Builder}.
 */
public final class Purchase2 {

    private String purchaseToken;


    /**
     * The marker is ignored; callers pass null. The token is set afterwards through the static
     * setter.
     */
    Purchase2(PurchaseConstructorMarker marker) {
    }


    /**
     * Returns a builder that's used to construct a new {@link Purchase2}.
     */
    public static Builder newBuilder() {
        return new Builder(null);
    }

    // Only called by the builder
    static void setPurchaseToken(Purchase2 purchase, String purchaseToken) {
        purchase.purchaseToken = purchaseToken;
    }

    /**
     * Returns the purchase token.
     */
    public String getPurchaseToken() {
        return this.purchaseToken;
    }

    public static final class Builder {
        private String purchaseToken;

        Builder(PurchaseBuilderMarker marker) {
        }

        public Purchase2.Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public Purchase2 build() {
            String token = this.purchaseToken;
            // A null token is rejected. An empty string is accepted unchanged.
            if (token == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            } else {
                Purchase2 purchase = new Purchase2(null);
                Purchase2.setPurchaseToken(purchase, token);
                return purchase;
            }
        }
    }
}
