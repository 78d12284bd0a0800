package com.wellelia.wakanimapp.common.models;

/**
 * The store side of a subscription offer: providerId is the Play product id.
 */
public class SubscriptionProviderOfferModel {
    public int id;
    public int subscriptionOfferId;
    public String providerId;
}
