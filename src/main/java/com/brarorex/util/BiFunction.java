/*
 * Declares a two-argument function returning a value, usable as a lambda target.
 */
package com.brarorex.util;

public interface BiFunction<T, U, V> {

    V apply(T t, U u);

}
