/*
 * Holds a version hash made from a random UUID and the current save slot, which PlayerManager
 * stores together.
 */
package com.peltedor.lr.player;

import com.peltedor.lr.utils.Globals;

import java.util.UUID;

public class CacheVersion {

    public int version;
    public int slot;

    /**
     * Hashes a fresh random UUID string into version, so each call gives a new value, and leaves
     * slot unchanged.
     */
    public int generateVersion() {
        String uuid = UUID.randomUUID().toString();
        version = Globals.hashString(uuid);
        return version;
    }

}
