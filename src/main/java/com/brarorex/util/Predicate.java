/*
 * Declares a one-argument test returning true or false, usable as a lambda target.
 */
package com.brarorex.util;

public interface Predicate<T> {

    boolean test(T t);

}
