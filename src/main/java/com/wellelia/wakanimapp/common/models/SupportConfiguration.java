package com.wellelia.wakanimapp.common.models;

/**
 * The support configuration of the server.
 */
public class SupportConfiguration {
}
