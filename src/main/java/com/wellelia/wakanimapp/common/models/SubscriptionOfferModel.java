package com.wellelia.wakanimapp.common.models;

/**
 * A subscription offer, with its Play Store product.
 */
public class SubscriptionOfferModel {
    public int subscriptionType;
    public SubscriptionProviderOfferModel linkedSubscriptionProviderOffer;
}
