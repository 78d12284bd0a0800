package com.wellelia.wakanimapp.common.models;

/**
 * A Play subscription purchase, sent to the server to activate it.
 */
public class SubscriptionPurchaseAndroidModel {
    public String clientId;
    public String token;
    public String packageName;
    public int selectedOfferId;
    public int selectedProviderOfferId;
    public int purchaseState;
    public String orderId;
    public String purchaseClientVersion;
}
