/*
 * Holds the id, name, length, upload date and metadata of one GridFS file, built only through
 * fromGridFile from a driver GridFSFile. Metadata is converted with CommandBuilder.fromDocument.
 * If that conversion throws, the object is still returned, but it is flagged invalid and given an
 * error message. Callers should check isInvalid before relying on getMetadata, which stays null in
 * that case.
 */
package t3.utils.gridfs;

import com.google.common.base.Strings;
import com.mongodb.client.gridfs.model.GridFSFile;

import java.util.Date;

import t3.utils.command.CommandBuilder;
import app.utils.document.DocumentField;

public class GridFileInfo {

    private Object fileId;
    private String name;
    private long length;
    private Date uploadDate;
    private DocumentField metadata;
    /**
     * Set only when metadata conversion fails; errorMessage then holds the cause and otherwise
     * stays empty.
     */
    private boolean invalid = false;
    private String errorMessage = "";

    private GridFileInfo(Object oId, String name) {
        this.fileId = oId;
        this.name = name;
    }

    public static GridFileInfo fromGridFile(GridFSFile fsFile) {
        GridFileInfo gridFileInfo = new GridFileInfo(fsFile.getId(), fsFile.getFilename());
        gridFileInfo.setLength(fsFile.getLength());
        gridFileInfo.setUploadDate(fsFile.getUploadDate());
        try {
            // Any exception here is caught and recorded instead of propagating, so one bad
            // metadata document still yields a usable entry.
            gridFileInfo.setMetadata(CommandBuilder.fromDocument(fsFile.getMetadata()));
        }
        catch (Exception e) {
            // invalid metadata value/type
            gridFileInfo.setInvalid(true);
            gridFileInfo.setErrorMessage("Invalid meta data value/type: " + e.getMessage());
        }
        return gridFileInfo;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public Date getUploadDate() {
        return uploadDate;
    }

    private void setUploadDate(Date uploadDate) {
        this.uploadDate = uploadDate;
    }

    public String getName() {
        // Never returns null: a missing file name becomes an empty string, so callers such as
        // removeFilesNamed can call equals on it directly.
        return Strings.nullToEmpty(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getId() {
        return fileId;
    }

    public DocumentField getMetadata() {
        return metadata;
    }

    public void setMetadata(DocumentField metadata) {
        this.metadata = metadata;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    private void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
