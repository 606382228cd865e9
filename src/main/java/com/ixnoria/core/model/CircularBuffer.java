package com.ixnoria.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * represent a circular buffer containing objects.
 * 
 */
public final class CircularBuffer {

    /**
     * buffer to contain values.
     */
    private Object[] slots;

    /**
     * head pointer to the next index to write to.
     */
    private int head;

    /**
     * constructor used to create a buffer of fixed size. no expansion will
     * occur after that.
     * 
     * @param bufferSize
     *            size of expected buffer
     */
    public CircularBuffer(int bufferSize) {
        // bufferSize must be positive. Zero makes add and get fail with a modulo by zero, and a
        // negative size throws on allocation.
        slots = new Object[bufferSize];
        head = 0;
    }

    /**
     * get size of buffer.
     * 
     * @return the size of buffer
     */
    public final int capacity() {
        return slots.length;
    }

    /**
     * Add a value to the end of the buffer.
     * 
     * @param value
     *            value to add
     */
    public final void add(Object value) {
        slots[head] = value;
        // When full, the oldest slot is overwritten. With capacity 4 and head 3, the value goes to
        // slot 3 and head wraps to 0.
        head = (head + 1) % slots.length;
    }

    /**
     * Get value from a given index.
     * 
     * @param index
     *            given index
     * @return value from given index
     */
    public final Object get(int index) {
        // Wraps the index, so get(5) with capacity 4 reads slot 1. A negative index gives a
        // negative remainder and throws.
        index = index % slots.length;
        return slots[index];
    }

    /**
     * Get the pointer to the next available position.
     * 
     * @return pointer to the next index to write to
     */
    public final int getHead() {
        return this.head;
    }

    /**
     * Retrieve a range of values from the buffer. Values are copied to a new
     * list.
     * 
     * @param start
     *            from
     * @param end
     *            to
     * @return a range of values from the buffer
     */
    public final List getRange(int start, int end) {
        ArrayList list = new ArrayList<Object>();

        // An end before start is read as a wrap: capacity 4, start 3, end 1 yields slots 3 and 0.
        // start == end yields an empty list.
        if (end < start) {
            end += slots.length;
        }

        for (int i = start; i < end; i++) {
            list.add(get(i));
        }
        return list;
    }

    /**
     * clear contents of buffer.
     */
    public final void reset() {
        // Capacity is kept, and all old references are dropped.
        slots = new Object[slots.length];
        head = 0;
    }

    @Override
    public final String toString() {
        return "CircularBuffer(size=" + slots.length + ", head=" + head + ")";
    }
}
