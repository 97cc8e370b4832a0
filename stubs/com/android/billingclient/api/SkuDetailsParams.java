// Stand-in for Google Play Billing's SKU query parameters: c() = newBuilder, b(list) = setSkusList,
// c(type) = setType, a() = build.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {
    final List<String> skus;
    final String type;

    private SkuDetailsParams(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    public static Builder c() {
        return new Builder();
    }

    public static final class Builder {
        private List<String> skus = new ArrayList<>();
        private String type;

        public Builder b(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        public Builder c(String type) {
            this.type = type;
            return this;
        }

        /**
         * Builds with no SKU type set, which the library's build rejects with an exception.
         */
        public SkuDetailsParams a() {
            return new SkuDetailsParams(skus, type);
        }
    }
}
