package de.eltatra.zeiterfassung.callable;

/**
 * Receives the result of a server request, or the error that stopped it.
 */
public interface Callable<T> {
    void call(T object);

    void error(Exception ex);
}
