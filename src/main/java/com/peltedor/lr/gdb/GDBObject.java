/*
 * Abstract base for database entries: an id read from data, a display name assigned after load,
 * and an onFinishLoad hook that GDBLibrary calls once references are resolved. Equality requires
 * the same runtime class and id, and the hash uses only the id.
 */
package com.peltedor.lr.gdb;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public abstract class GDBObject implements Json.Serializable {
    @Serialize
    private int m_id;

    private String name;

    public void reset() {
        name = null;
        m_id = 0;
    }

    @Override
    public void read(Json docser, JsonValue data) {
        docser.readFields(this, data);
    }

    @Override
    public void write(Json json) {
        json.writeFields(this);
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return m_id;
    }

    @Override
    public String toString() {
        // Returns null until a name is set, for example when no name list was supplied at load.
        return name;
    }

    public void onFinishLoad(boolean isLaunchLoad) {
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        GDBObject other = (GDBObject) obj;

        return m_id == other.m_id;
    }

    @Override
    public int hashCode() {
        return Integer.valueOf(m_id).hashCode();
    }


}
