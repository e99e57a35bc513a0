/*
 * Gson fills the public fields by their serialized names; fields absent from the JSON keep their
 * defaults (null, or 0 for seq).
 */
package sharing.model;

import com.google.gson.annotations.SerializedName;

/**
 * The payload of one Team Sharing notification, as the notification service sends it (JSON): its
 * sequence number and kind, the folder and resource it is about, the kind of change, and for
 * file and item events the location, parent and owners.
 */
public class ModelContext {

    /** Increasing number of the event; the next poll asks for events after it. */
    @SerializedName("seq")
    public long seq;

    /** FOLDER, RESOURCE, RESET, OUTDATED, INVITATION, STATE, SYNC, ITEM or FILE. */
    @SerializedName("type")
    public String type;

    @SerializedName("id")
    public String id;

    @SerializedName("folderId")
    public String folderId;

    @SerializedName("resourceId")
    public String resourceId;

    /** NEW, CHANGED or DELETED. */
    @SerializedName("changeType")
    public String changeType;

    @SerializedName("location")
    public String location;

    @SerializedName("parentId")
    public String parentId;

    /**
     * Both owner fields map to sharing.User, so a blank display name falls back to its email.
     */
    @SerializedName("owner")
    public sharing.User owner;

    @SerializedName("fileOwner")
    public sharing.User fileOwner;

    /**
     * Used by Gson and by ModelBase for a missing payload.
     */
    public ModelContext() {
    }

    /**
     * Builds a synthetic event, as EventBus does for OUTDATED with only the type set; seq stays 0.
     */
    public ModelContext(String type, String folderId, String resourceId, String changeType) {
        this.type = type;
        this.folderId = folderId;
        this.resourceId = resourceId;
        this.changeType = changeType;
    }
}
