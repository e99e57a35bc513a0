/*
 * Base for saved resources. It holds a name that can change, a creation time that can't, and a
 * type wrapped from a type id string. Subclasses give the type id at construction and can change
 * it later through setResourceType, which replaces the ResourceType object rather than altering
 * it.
 */
package t3.model.resource;

import java.time.Instant;

/**
 * A stored resource (saved query, script, folder): its name, when it was created and its type.
 */
public abstract class StoredResource {

    private String name;
    private Instant createdOn;
    private ResourceType resourceType;

    /**
     * No argument is checked, so a null name, type id or time is stored as given.
     */
    protected StoredResource(String name, String typeId, Instant createdOn) {
        this.name = name;
        this.resourceType = new ResourceType(typeId);
        this.createdOn = createdOn;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Instant getCreatedOn() {
        return createdOn;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    protected void setResourceType(String typeId) {
        this.resourceType = new ResourceType(typeId);
    }

    /**
     * The type of a resource, identified by its type id (for example "collection-query").
     */
    public static final class ResourceType {

        private final String typeId;

        /**
         * Wraps the id as given; equals is not overridden, so two ResourceType objects with the
         * same id are still different objects.
         */
        public ResourceType(String typeId) {
            this.typeId = typeId;
        }

        public String getTypeId() {
            return typeId;
        }

        @Override
        public String toString() {
            return typeId;
        }
    }
}
