/*
 * A weak reference to a key, registered with the owner's queue so that it is enqueued once the key
 * is collected. hashCode is the key's identity hash, taken at creation and kept after clearing.
 * equals compares the referents by identity.
 */
package app.utils;

import java.lang.ref.WeakReference;

class WeakKeyReference extends WeakReference {
	int hash;

    final ReferenceQueueHolder owner;

	WeakKeyReference(ReferenceQueueHolder owner, Object key) {
		super(key, owner.queue);
        this.owner = owner;
		// The hash is taken now because it can't be computed once the referent is cleared.
		hash = System.identityHashCode(key);
	}

	@Override
	public int hashCode() {
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		WeakKeyReference wr = (WeakKeyReference) object;
		if (get() == wr.get()) // note: will also return true if both are cleared
			return true;
		return false;
	}
}
