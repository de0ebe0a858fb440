package com.ixralix.peacockgallery.util;

/**
 * Fixed-length array of Object slots sized by the constructor argument, all null at creation.
 */
public final class ObjectBuffer<T> {

    public Object[] slots;

    public ObjectBuffer(int size) {
        this.slots = new Object[size];
    }

}
