package com.fenlerel.billing;

/**
 * A stand-in for the billing library's price of one product (not served): the store's sku,
 * the price as shown, its amount in millionths and its currency.
 */
public class ProductPrice {
    private final String sku;
    private final String priceText;
    private final long priceMicros;
    private final String currencyCode;

    public ProductPrice(String sku, String priceText, long priceMicros, String currencyCode) {
        this.sku = sku;
        this.priceText = priceText;
        this.priceMicros = priceMicros;
        this.currencyCode = currencyCode;
    }

    public String getSku() {
        return sku;
    }

    public String getPriceText() {
        return priceText;
    }

    public long getPriceMicros() {
        return priceMicros;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
