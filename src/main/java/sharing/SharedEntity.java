/*
 * Holds a shared folder's id, name, permission, creator and item id list, with Gson names for each
 * mapped field. Where Gson honours @Expose, only the name is written out, while id, permission and
 * creator are only read in. Equality and hashing use the id alone.
 */
package sharing;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import org.bson.types.ObjectId;
import t3.sharing.TreeSectionBuilder;

public class SharedEntity implements t3.sharing.SharedFolder {
    @Expose(serialize = false)
    @SerializedName("id")
    private ObjectId id;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose(serialize = false)
    @SerializedName("permission")
    private TreeSectionBuilder permission;

    @Expose(serialize = false)
    @SerializedName("creator")
    private User creator;

    /**
     * Carries no Gson annotation. Its own monitor guards access in forEachItem.
     */
    private final List<String> items = new ArrayList<>();

    public ObjectId getId() {
        return id;
    }

    public UUID getUuid() {
        // Builds a name-based UUID from the ObjectId bytes, so equal ids always give the same
        // UUID. A null id gives null.
        return id == null ? null : UUID.nameUUIDFromBytes(getId().toByteArray());
    }

    public void setId(ObjectId id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TreeSectionBuilder getPermission() {
        return permission;
    }

    public void setPermission(TreeSectionBuilder permission) {
        this.permission = permission;
    }

    public User getCreator() {
        return creator;
    }

    public void setCreator(User creator) {
        this.creator = creator;
    }

    public List getItems() {
        // Returns a copy, so changes made by the caller do not reach the entity.
        return new ArrayList<>(items);
    }

    // Hands the live item list to the consumer while holding its lock
    public void forEachItem(Consumer<List<String>> consumer) {
        synchronized (items) {
            consumer.accept(items);
        }
    }

    /**
     * Two entities that both have a null id are equal, because Objects.equals(null, null) is true.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SharedEntity that = (SharedEntity) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    public boolean isWritable() {
        // A null permission counts as writable. Only a value equal to READONLY makes the entity
        // read-only.
        return !Objects.equals(permission, TreeSectionBuilder.READONLY);
    }
}
