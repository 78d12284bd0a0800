package com.wellelia.wakanimapp.common.models;

/**
 * Told whether a Play subscription purchase went through.
 */
public interface GoogleBillingResultHandlerInterface {
    void Callback(boolean success);
}
