package com.fenlerel.config;

/**
 * Build constants of the product.
 */
public class ProductInfo {
    /** The product's id with the licence server and in the registration records. */
    public static final int PRODUCT_ID = 1;
}
