// Stand-in for the store's in-app billing service: one purchase with its receipt and signature.
package com.taltato.likemeter.utils.billing;

public class Purchase {
    private final String sku;
    private final String developerPayload;
    private final String receipt;
    private final String signature;

    public Purchase(String sku, String developerPayload, String receipt, String signature) {
        this.sku = sku;
        this.developerPayload = developerPayload;
        this.receipt = receipt;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getSignature() {
        return signature;
    }
}
