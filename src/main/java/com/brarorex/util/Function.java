/*
 * Declares a one-argument function returning a value, used by LoadingMap as its loader.
 */
package com.brarorex.util;

public interface Function<T, V> {

    V apply(T t);

}
