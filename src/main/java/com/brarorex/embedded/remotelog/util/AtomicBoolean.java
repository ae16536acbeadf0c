/*
 * Holds a boolean behind this object's monitor, so get, set and compareAndSet each see one
 * consistent value. compareAndSet writes and returns true only when the current value equals the
 * expected one.
 */
package com.brarorex.embedded.remotelog.util;

public class AtomicBoolean {

    private boolean _value;


    public AtomicBoolean(boolean value) {
        _value = value;
    }

    public synchronized boolean get() {
        return _value;
    }

    public synchronized void set(boolean value) {
        _value = value;
    }

    public synchronized boolean compareAndSet(boolean expectedValue, boolean setValue) {
        if (_value == expectedValue) {
            _value = setValue;
            return true;
        }
        return false;
    }

    public synchronized String toString() {
        return String.valueOf(_value);
    }
}
