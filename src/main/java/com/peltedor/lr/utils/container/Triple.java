/*
 * Mutable holder of three values, compared and hashed by content, with a chainable set so one
 * instance can be reused.
 */
package com.peltedor.lr.utils.container;

import java.util.Objects;

public class Triple<T1, T2, T3> {

    private T1 first;
    private T2 second;
    private T3 third;


    public Triple() {
    }

    public Triple(T1 first, T2 second, T3 third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }


    /**
     * Overwrites all three fields and returns this, so a reused instance can be refilled and
     * passed on in one expression.
     */
    public Triple<T1, T2, T3> set(T1 first, T2 second, T3 third) {
        this.first = first;
        this.second = second;
        this.third = third;
        return this;
    }


    public T1 getFirst() {
        return first;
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

    public T3 getThird() {
        return third;
    }

    public void setThird(T3 third) {
        this.third = third;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares element-wise with Objects.equals, so nulls match nulls; generic types are not
        // checked at runtime.
        if (obj instanceof Triple) {
            Triple<T1, T2, T3> pair = (Triple<T1, T2, T3>) obj;
            return Objects.equals(first, pair.first) && Objects.equals(second, pair.second) && Objects.equals(third, pair.third);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // XOR of the element hashes, with null counting as 0, so (a, b, c) and (b, a, c) hash
        // alike and two equal elements cancel out.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode()) ^ (third == null ? 0 : third.hashCode());
    }

    @Override
    public String toString() {
        return "[" + first + " & " + second + " & " + third + "]";
    }
}
