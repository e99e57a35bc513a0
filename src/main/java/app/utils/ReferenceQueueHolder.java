/*
 * Wraps a single reference queue, created together with the holder, in a final package-private
 * field.
 */
package app.utils;

import java.lang.ref.ReferenceQueue;

/**
 * Owns the reference queue on which cleared {@link WeakKeyReference}s are enqueued.
 */
class ReferenceQueueHolder
{
	final ReferenceQueue<Object> queue = new ReferenceQueue<>();
}
