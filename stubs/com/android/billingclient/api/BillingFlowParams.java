// Stand-in for Google Play Billing's purchase flow parameters: a() = newBuilder, b(list) =
// setProductDetailsParamsList, c(sku) = setSkuDetails, a() = build; ProductDetailsParams.a() =
// newBuilder, c(details) = setProductDetails, b(token) = setOfferToken, a() = build.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> productDetailsParams;
    final SkuDetails skuDetails;

    private BillingFlowParams(List<ProductDetailsParams> productDetailsParams, SkuDetails skuDetails) {
        this.productDetailsParams = productDetailsParams;
        this.skuDetails = skuDetails;
    }

    public static Builder a() {
        return new Builder();
    }

    String firstProductId() {
        if (!productDetailsParams.isEmpty())
            return productDetailsParams.get(0).productDetails.b();
        return skuDetails != null ? skuDetails.b() : null;
    }

    public static final class Builder {
        private List<ProductDetailsParams> productDetailsParams = new ArrayList<>();
        private SkuDetails skuDetails;

        public Builder b(List<ProductDetailsParams> list) {
            this.productDetailsParams = new ArrayList<>(list);
            return this;
        }

        public Builder c(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        /**
         * Builds with no product at all, which the library's build rejects with an exception; e
         * then records a null product.
         */
        public BillingFlowParams a() {
            return new BillingFlowParams(productDetailsParams, skuDetails);
        }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;
        final String offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public static Builder a() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails productDetails;
            private String offerToken;

            public Builder c(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public Builder b(String offerToken) {
                this.offerToken = offerToken;
                return this;
            }

            public ProductDetailsParams a() {
                return new ProductDetailsParams(productDetails, offerToken);
            }
        }
    }
}
