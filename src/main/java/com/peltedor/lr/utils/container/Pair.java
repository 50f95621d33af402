package com.peltedor.lr.utils.container;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

import java.util.Objects;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

/**
 * A mutable pair.
 */
@Transient
public class Pair<T1, T2> implements Json.Serializable {

    @Serialize private T1 first;
    @Serialize private T2 second;

    /**
     * No-argument constructor for serialization.
     */
    public Pair() {
    }

    /**
     *
     * @param first left element
     * @param second right element
     */
    public Pair(T1 first, T2 second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Sets state for both elements and returns this
     * @param first the value for the first item
     * @param second the value of the second item
     * @return this object
     */
    public Pair<T1, T2> set(T1 first, T2 second) {
        // Returns this, so one instance can be reused and the calls chained.
        this.first = first;
        this.second = second;
        return this;
    }

    public T1 getFirst() {
        return first;
    }

    @Override
    public void read(Json json, JsonValue jsonData) {
        json.readFields(this, jsonData);
    }

    @Override
    public void write(Json json) {
        json.writeFields(this);
    }

    public void setFirst(T1 first) {
        this.first = first;
    }

    public T2 getSecond() {
        return second;
    }

    public void setSecond(T2 second) {
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Pair) {
            Pair<T1, T2> pair = (Pair<T1, T2>) obj;
            return Objects.equals(first, pair.first) && Objects.equals(second, pair.second);
        }
        // A non-Pair argument falls back to identity comparison.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Null elements hash as 0. Example: element hashes 1 and 2 give 1 * 31 + 2 = 33. Swapping
        // the elements changes the hash.
        int result = (first != null ? first.hashCode() : 0);
        result = (result * 31) + (second != null ? second.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "[" + first + " & " + second + "]";
    }
}
