/*
 * Serializable pointer to a database object that stores only the id and caches the object it
 * names. Both the Json and Externalizable reads call resolve, which looks the id up at once if the
 * library is loaded and otherwise queues the reference for GDBLibrary.finishLoad to fill in.
 * setObjectId and setObject keep the id and the cached object in step, with id 0 meaning empty.
 */
package com.peltedor.lr.gdb;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class GDBObjectRef implements Json.Serializable, Externalizable {
    @Serialize
    protected int m_gdbObjectId;
    protected GDBObject object;

    public GDBObjectRef() {

    }

    public GDBObjectRef(int id) {
        setObjectId(id);
    }


    public GDBObjectRef(GDBObject object) {
        setObject(object);
    }

    private void resolve() {
        // Id 0 or an already cached object needs no lookup; GDBLibrary.instance must exist before
        // a nonzero reference is read.
        if (m_gdbObjectId != 0 && object == null) {
            if (GDBLibrary.instance.isLoaded()) {
                object = GDBLibrary.instance.getObjectById(m_gdbObjectId);
            } else {
                GDBLibrary.instance.addPendingRef(this);
            }
        }
    }

    public GDBObject getObject() {
        return this.object;
    }



    public void setObjectId(int id) {
        m_gdbObjectId = id;
        if (m_gdbObjectId == 0) {
            object = null;
        } else {
            // Looks the id up immediately without queueing, so an id set before the library is
            // loaded caches null.
            object = GDBLibrary.instance.getObjectById(m_gdbObjectId);
        }

    }

    @Override
    public void read(Json docser, JsonValue data) {
        docser.readFields(this, data);
        resolve();
    }

    @Override
    public void write(Json json) {
        json.writeFields(this);
    }

    public void setObject(GDBObject object) {
        this.object = object;
        if (object == null) {
            m_gdbObjectId = 0;
        } else {
            m_gdbObjectId = object.getId();
        }
    }



    /**
     * Returns false for a nonzero id whose lookup returned null.
     */
    public boolean isResolved() {
        return m_gdbObjectId != 0 && object != null;
    }

    public boolean hasObjectId()
    {
        return m_gdbObjectId != 0;
    }

    public int getObjectId()
    {
        return m_gdbObjectId;
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException {
        this.m_gdbObjectId = objectInput.readInt();
        resolve();
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeInt(this.m_gdbObjectId);
    }
}
