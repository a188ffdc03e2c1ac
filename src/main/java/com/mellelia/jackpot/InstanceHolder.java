package com.mellelia.jackpot;

/**
 * Keeps objects by key for the life of the activity that implements it.
 */
public interface InstanceHolder {
    void set(String keyName, Object obj);

    /**
     * Returns what was set under the key, typed as Object.
     */
    Object get(String keyName);

    void remove(String keyName);
}
