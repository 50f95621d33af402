/*
 * Base class for playable audio resources; play() returns -1 unless a subclass overrides it.
 */
package com.peltedor.lr.resource;

public abstract class AudioResource extends Resource
{
    public long play()
    {
        return -1L;
    }
    
}
