/*
 * Generic reference that casts its cached object to T, retrying the library lookup on access when
 * the cache is empty but an id is set.
 */
package com.peltedor.lr.gdb;

public class GDBObjectRefTyped<T extends GDBObject> extends GDBObjectRef {

    public GDBObjectRefTyped() {

    }

    public GDBObjectRefTyped(int id) {
        super(id);
    }


    public GDBObjectRefTyped(GDBObject object) {
        super(object);
    }

    public void copyFrom(GDBObjectRefTyped<T> other)
    {
        this.object = other.object;
        this.m_gdbObjectId= other.m_gdbObjectId;
    }

    public T getTypedObject() {
        if (object == null && m_gdbObjectId != 0) {
            object = GDBLibrary.instance.getObjectById(m_gdbObjectId);
        }
        return (T) object;
    }

    public GDBObjectRefTyped<T> copy()
    {
        // The copy takes its id from the cached object, so an unresolved source copies as id 0.
        return new GDBObjectRefTyped<T>(getObject());
    }


}
