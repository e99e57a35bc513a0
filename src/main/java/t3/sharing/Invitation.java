/*
 * A Gson-mapped invitation record with no setters, filled either by deserialisation through the
 * no-argument constructor or by the full constructor. Identity rests on the id alone. Two
 * invitations with the same id are therefore equal whatever their folder, inviter or permission,
 * and list removal and hash-based collections match them that way.
 */
package t3.sharing;

import java.util.Objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import sharing.User;

/**
 * An invitation to join a shared folder: which folder, who invited and with which permission.
 */
public class Invitation {

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("folderId")
    private String folderId;

    @Expose
    @SerializedName("folderName")
    private String folderName;

    @Expose
    @SerializedName("inviter")
    private User inviter;

    @Expose
    @SerializedName("permission")
    private TreeSectionBuilder permission;

    public Invitation() {
    }

    public Invitation(String id, String folderId, String folderName, User inviter, TreeSectionBuilder permission) {
        this.id = id;
        this.folderId = folderId;
        this.folderName = folderName;
        this.inviter = inviter;
        this.permission = permission;
    }

    public String getId() {
        return id;
    }

    public String getFolderId() {
        return folderId;
    }

    public String getFolderName() {
        return folderName;
    }

    public User getInviter() {
        return inviter;
    }

    public TreeSectionBuilder getPermission() {
        return permission;
    }

    @Override
    public boolean equals(Object o) {
        // Pattern-matching instanceof rejects null and other types. Two invitations whose ids are
        // both null count as equal.
        return o instanceof Invitation other && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: only the id is hashed, and a null id hashes to 0.
        return Objects.hashCode(id);
    }

    /** e.g. "Reports (from Ann Lee)". */
    @Override
    public String toString() {
        // The inviter suffix is left out entirely when no inviter is set.
        return folderName + (inviter == null ? "" : " (from " + inviter.getName() + ")");
    }
}
