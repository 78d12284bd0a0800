package com.wellelia.wakanimapp.common.models;

/**
 * Status of an account registration, as the server names it.
 */
public enum RegisterResult {
    OK, Fail, CreationFailed
}
