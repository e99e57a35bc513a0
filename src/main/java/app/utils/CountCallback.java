/*
 * Single-method callback, so a lambda can take a count's outcome; the untyped Object parameters
 * leave casting to the receiver.
 */
package app.utils;

/**
 * Receives the outcome of a document count: the request that counted, the count (or null) and
 * the error (or null).
 */
@FunctionalInterface
public interface CountCallback
{
	void onCount(Object request, Object count, Object error);
}
