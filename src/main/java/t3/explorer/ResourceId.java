/*
 * Pairs a resource's UUID with an optional ObjectId; equality, hash code and string form use only
 * the UUID.
 */
package t3.explorer;

import java.util.Objects;
import java.util.UUID;

import org.bson.types.ObjectId;

/**
 * Identifies a resource in the resource trees: its UUID and, for shared resources, the object id
 * the sharing service knows it by.
 */
public final class ResourceId {

    private final UUID id;
    private final ObjectId objectId;

    public ResourceId(UUID id, ObjectId objectId) {
        this.id = id;
        this.objectId = objectId;
    }

    public UUID getId() {
        return id;
    }

    public ObjectId getObjectId() {
        return objectId;
    }

    @Override
    public boolean equals(Object o) {
        // Two ids with the same UUID are equal even when their object ids differ or one of them is
        // null.
        return o instanceof ResourceId that && Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        // Gives "null" when there is no UUID.
        return String.valueOf(id);
    }
}
