/*
 * Stand-in for the platform's Executable, which no registry serves; only what this library
 * calls.
 */
package com.hp.systinet.lang;

/**
 * A piece of work that returns a result.
 *
 * @param <T> result type
 */
public interface Executable<T> {

    /**
     * Runs the work.
     *
     * @return result
     */
    T execute();
}
