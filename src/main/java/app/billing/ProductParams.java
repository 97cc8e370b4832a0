/*
 * Immutable holder for a product type string that can only be built through its nested Builder.
 * Builder collects the type, and build() rejects a null type before the holder copies it out
 * through the static accessor Builder.getProductType.
 */
package app.billing;

public final class ProductParams {
    private final String productType;

    /**
     * The marker argument is ignored and callers pass null. The type is read once at construction,
     * so later builder changes don't affect this instance.
     */
    ProductParams(Builder builder, ProductParamsConstructorMarker marker) {
        this.productType = Builder.getProductType(builder);
    }

    /**
     * Creates a new builder instance.
     *
     * @return the builder instance
     */
    public static Builder newBuilder() {
        // The builder starts with a null product type, so build() throws until setProductType is
        // given a non-null value.
        return new Builder(null);
    }

    /**
     * Returns the product type.
     */
    public final String getProductType() {
        return this.productType;
    }

    public static class Builder {
        private String productType;

        Builder(ProductParamsBuilderMarker marker) {
        }

        static String getProductType(Builder builder) {
            return builder.productType;
        }

        /** Sets the product type. */
        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public ProductParams build() {
            // Only null is rejected. An empty string passes and is stored as is.
            if (this.productType == null) {
                throw new IllegalArgumentException("Product type must be set");
            }
            return new ProductParams(this, null);
        }
    }
}
