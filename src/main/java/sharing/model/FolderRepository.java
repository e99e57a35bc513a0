/*
 * Static methods only: each public call builds a path and JSON body, sends it through request (or
 * send directly in updatePermissions), checks for a 2xx answer with isOk and converts the body
 * with Gson or with toPayload and toResource. request turns exceptions and the missing-session
 * case into null and logs non-2xx answers, so callers only see empty or null results. toPayload
 * rebuilds each folder's item list from the resources it parses, keeping the two in step.
 */
package sharing.model;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.pmw.tinylog.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import sharing.FolderPayload;
import sharing.QueryResource;
import sharing.SharedEntity;
import t3.access.SessionManager;
import t3.common.auth.model.AuthToken;
import t3.common.cloud.http.HttpClient;
import t3.common.cloud.http.HttpResponse;
import t3.sharing.Contact;
import t3.sharing.Invitation;
import t3.sharing.ShareEntry;
import t3.sharing.ShareableResource;
import t3.sharing.SharedUserRecord;
import t3.utils.u.GsonFactory;

/**
 * The client of the Team Sharing API ({@code {api_url}{api_base_path}} of {@link EldeRexConfig}):
 * shared folders with their members and resources, contacts, invitations and quick shares. Every
 * request carries the bearer token of the signed-in session; without one nothing is asked and the
 * methods answer "nothing" (empty lists, null, false). Failures are logged.
 */
public final class FolderRepository {

    /**
     * Created by GsonFactory and used for the typed conversions (folders, members, contacts,
     * invitations); raw parsing uses JsonParser.
     */
    private static final Gson GSON = GsonFactory.createGson();
    /**
     * Applied to both the connect and the read timeout of every request.
     */
    private static final int TIMEOUT_MILLIS = 20_000;

    private FolderRepository() {
    }

    /** True when a session is signed in, so Team Sharing can be used. */
    public static boolean isAuthenticated() {
        return SessionManager.getInstance().isAuthenticated();
    }

    // ------------------------------------------------------------------ folders

    /** The folders the user is a member of, each with its resources (without content). */
    public static List<FolderPayload> getSharedFolders() {
        List<FolderPayload> folders = new ArrayList<>();
        // A null response (no session or an exception) and a non-2xx answer both leave the list
        // empty.
        HttpResponse response = request("GET", "/folders", null);
        if (isOk(response)) {
            // The body must be a top-level array; each element is converted with toPayload.
            for (JsonElement element : JsonParser.parseString(response.body()).getAsJsonArray()) {
                folders.add(toPayload(element.getAsJsonObject()));
            }
        }
        return folders;
    }

    /** The folder with its resources, or null when it doesn't exist or isn't shared with the user. */
    public static FolderPayload findFolder(String folderId) {
        HttpResponse response = request("GET", "/folders/" + encode(folderId), null);
        return isOk(response) ? toPayload(JsonParser.parseString(response.body()).getAsJsonObject()) : null;
    }

    /**
     * Creates a folder; the user becomes its administrator and the given members are invited with
     * their permissions.
     *
     * @return the new folder, or null when it couldn't be created
     */
    public static SharedEntity createFolder(String name, List<? extends SharedUserRecord> members) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.add("members", membersJson(members));
        HttpResponse response = request("POST", "/folders", body);
        // The answer may be the folder itself or an object wrapping it; toPayload reads both, and
        // only its folder part is returned.
        return isOk(response) ? toPayload(JsonParser.parseString(response.body()).getAsJsonObject()).folder : null;
    }

    /** @return the renamed folder, or null when renaming failed */
    public static SharedEntity renameFolder(String folderId, String name) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        HttpResponse response = request("PUT", "/folders/" + encode(folderId), body);
        return isOk(response) ? toPayload(JsonParser.parseString(response.body()).getAsJsonObject()).folder : null;
    }

    /** Deletes the folder for every member (administrators only). */
    public static boolean deleteFolder(String folderId) {
        // True only for a 2xx answer; a missing session or an unreachable service gives false.
        return isOk(request("DELETE", "/folders/" + encode(folderId), null));
    }

    /** Leaves the folder; refused for its last administrator. */
    public static boolean leaveFolder(String folderId) {
        // Posts an empty JSON object as body rather than none.
        return isOk(request("POST", "/folders/" + encode(folderId) + "/leave", new JsonObject()));
    }

    // ------------------------------------------------------------------ members

    /** The members of the folder, pending ones included. */
    public static List<ShareEntry> fetchSharedUsers(String folderId) {
        HttpResponse response = request("GET", "/folders/" + encode(folderId) + "/members", null);
        if (!isOk(response)) {
            return new ArrayList<>();
        }
        // Gson yields null for an empty body, hence the fallback to a new empty list; the result
        // is always a mutable list.
        List<ShareEntry> members = GSON.fromJson(response.body(), new TypeToken<List<ShareEntry>>() {
        }.getType());
        return members == null ? new ArrayList<>() : members;
    }

    /**
     * Same request and result as fetchSharedUsers.
     */
    public static List<ShareEntry> findMembers(String folderId) {
        return fetchSharedUsers(folderId);
    }

    /**
     * Replaces the members of the folder: new emails are invited, missing ones lose access, the
     * others get the given permission. The server refuses a folder without an administrator.
     *
     * @param onError told about a failure to reach the service
     * @return the answer of the service, or null when it couldn't be asked
     */
    public static HttpResponse updatePermissions(String folderId, List<? extends SharedUserRecord> members,
            Consumer<Exception> onError) {
        try {
            // Calls send instead of request, so a non-2xx answer is not logged here but returned
            // for the caller to inspect, and exceptions reach onError. Without a session send
            // returns null and onError is not called.
            return send("PUT", "/folders/" + encode(folderId) + "/members", membersJson(members));
        } catch (Exception e) {
            Logger.error(e, "Could not update the members of shared folder {}", folderId);
            if (onError != null) {
                onError.accept(e);
            }
            return null;
        }
    }

    /** The people the user shares folders with. */
    public static List<Contact> listContacts() {
        HttpResponse response = request("GET", "/contacts", null);
        if (!isOk(response)) {
            return new ArrayList<>();
        }
        List<Contact> contacts = GSON.fromJson(response.body(), new TypeToken<List<Contact>>() {
        }.getType());
        // Same empty-list rule as fetchSharedUsers when the body converts to null.
        return contacts == null ? new ArrayList<>() : contacts;
    }

    // ------------------------------------------------------------------ resources

    /** The resource with its content, or null. */
    public static QueryResource findResource(String folderId, String resourceId) {
        HttpResponse response = request("GET", "/folders/" + encode(folderId) + "/resources/" + encode(resourceId), null);
        // The folderId argument is passed as fallback for a resource JSON that carries no folderId
        // of its own.
        return isOk(response) ? toResource(JsonParser.parseString(response.body()).getAsJsonObject(), folderId) : null;
    }

    /**
     * Copies a resource into the folder.
     *
     * @param typeId the kind of resource (e.g. {@code connection}, a query type, {@code task})
     * @param content the resource as JSON
     * @return the new resource, or null when it couldn't be added
     */
    public static QueryResource addResource(String folderId, String typeId, String name, JsonObject content) {
        JsonObject body = new JsonObject();
        body.addProperty("typeId", typeId);
        body.addProperty("name", name);
        body.add("content", content);
        HttpResponse response = request("POST", "/folders/" + encode(folderId) + "/resources", body);
        return isOk(response) ? toResource(JsonParser.parseString(response.body()).getAsJsonObject(), folderId) : null;
    }

    /** Sets or removes the read-only lock of a shared resource. */
    public static boolean lockResource(String folderId, String resourceId, boolean lock) {
        JsonObject body = new JsonObject();
        body.addProperty("locked", lock);
        // Sends {"locked": true} or {"locked": false}; true only for a 2xx answer.
        return isOk(request("PUT", "/folders/" + encode(folderId) + "/resources/" + encode(resourceId) + "/lock", body));
    }

    /** Sends a copy of the resource to the recipients (email addresses). */
    public static boolean quickShare(ShareableResource resource, List<String> recipients) {
        JsonObject body = new JsonObject();
        body.addProperty("name", resource.getName());
        // A QueryResource contributes its resource type's id; any other ShareableResource is sent
        // with the literal type "resource".
        body.addProperty("typeId", resource instanceof QueryResource q ? q.getResourceType().getTypeId() : "resource");
        JsonArray to = new JsonArray();
        // Each recipient becomes one JSON string in the "recipients" array.
        recipients.forEach(to::add);
        body.add("recipients", to);
        return isOk(request("POST", "/quickshares", body));
    }

    // ------------------------------------------------------------------ invitations

    /** The pending invitations to shared folders. */
    public static List<Invitation> getInvitations() {
        HttpResponse response = request("GET", "/invitations", null);
        if (!isOk(response)) {
            return new ArrayList<>();
        }
        List<Invitation> invitations = GSON.fromJson(response.body(), new TypeToken<List<Invitation>>() {
        }.getType());
        return invitations == null ? new ArrayList<>() : invitations;
    }

    public static boolean acceptInvitation(String invitationId) {
        // Both invitation answers post an empty JSON object; accept and decline differ only in the
        // last path segment.
        return isOk(request("POST", "/invitations/" + encode(invitationId) + "/accept", new JsonObject()));
    }

    public static boolean declineInvitation(String invitationId) {
        return isOk(request("POST", "/invitations/" + encode(invitationId) + "/decline", new JsonObject()));
    }

    // ------------------------------------------------------------------ JSON

    private static JsonArray membersJson(List<? extends SharedUserRecord> members) {
        // A null member list yields an empty array, which updatePermissions sends as a member list
        // with nobody in it.
        JsonArray array = new JsonArray();
        if (members != null) {
            for (SharedUserRecord member : members) {
                JsonObject json = new JsonObject();
                json.addProperty("email", member.getEmail());
                // A missing permission is written as a JSON null; otherwise the text of the
                // permission's name().
                json.addProperty("permission", member.getPermission() == null ? null : member.getPermission().name());
                array.add(json);
            }
        }
        return array;
    }

    private static FolderPayload toPayload(JsonObject json) {
        // Accepts both shapes: {"folder": {...}, "resources": [...]} or the folder object itself,
        // whose own "resources" array is then read.
        JsonObject folderJson = json.has("folder") ? json.getAsJsonObject("folder") : json;
        SharedEntity folder = GSON.fromJson(folderJson, SharedEntity.class);
        // The folder's ObjectId as hex text becomes the fallback folder id of its resources;
        // without an id it stays null.
        String folderId = folder.getId() == null ? null : folder.getId().toHexString();
        List<QueryResource> resources = new ArrayList<>();
        if (json.has("resources") && json.get("resources").isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray("resources")) {
                resources.add(toResource(element.getAsJsonObject(), folderId));
            }
        }
        // Each item list handed over is cleared and refilled with the parsed resources' hex ids in
        // order, so two resources give exactly two ids and an answer without "resources" leaves it
        // empty.
        folder.forEachItem(items -> {
            items.clear();
            resources.forEach(r -> items.add(r.getId().toHexString()));
        });
        return new FolderPayload(folder, resources);
    }

    private static QueryResource toResource(JsonObject json, String folderId) {
        // The resource's own non-null "folderId" wins over the folder it was listed under.
        String folder = json.has("folderId") && !json.get("folderId").isJsonNull() ? json.get("folderId").getAsString() : folderId;
        // "id" must be present and hold ObjectId hex text; a null name or typeId passes through,
        // while a missing createdOn becomes the current time.
        QueryResource resource = new QueryResource(new ObjectId(json.get("id").getAsString()), folder,
                string(json, "name"), string(json, "typeId"), instant(json, "createdOn"));
        // Creator, lock, modification and content are set only when their keys hold values of the
        // expected shape; absent ones leave the resource untouched.
        JsonObject creator = json.has("creator") && json.get("creator").isJsonObject() ? json.getAsJsonObject("creator") : null;
        if (creator != null) {
            resource.setCreator(new QueryResource.Creator(string(creator, "name"), string(creator, "email")));
        }
        if (json.has("lockOwner") && !json.get("lockOwner").isJsonNull()) {
            resource.setLock(new QueryResource.Lock(json.get("lockOwner").getAsString()));
        }
        if (json.has("modifiedOn") && !json.get("modifiedOn").isJsonNull()) {
            resource.setModified(instant(json, "modifiedOn"), string(json, "modifiedBy"));
        }
        if (json.has("content") && json.get("content").isJsonObject()) {
            // The content goes through its JSON text into a BSON Document.
            resource.setContent(Document.parse(json.get("content").toString()));
        }
        return resource;
    }

    private static String string(JsonObject json, String key) {
        // Missing keys and JSON nulls both read as null; other values go through getAsString, so a
        // number such as 5 reads as "5".
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private static Instant instant(JsonObject json, String key) {
        String text = string(json, key);
        // No value means now; present text must be an ISO-8601 instant that Instant.parse accepts,
        // or it throws.
        return text == null ? Instant.now() : Instant.parse(text);
    }

    // ------------------------------------------------------------------ HTTP

    private static boolean isOk(HttpResponse response) {
        // Any 2xx counts as success; a null response counts as failure.
        return response != null && response.statusCode() >= 200 && response.statusCode() < 300;
    }

    /**
     * Sends the request; null (logged) when there is no session or the service can't be reached.
     */
    private static HttpResponse request(String method, String path, JsonElement body) {
        try {
            // A null from send means no session and is returned without a warning; only real
            // non-2xx answers are logged, with the server's message.
            HttpResponse response = send(method, path, body);
            if (response != null && !isOk(response)) {
                Logger.warn("Team Sharing answered HTTP {} to {} {}: {}", response.statusCode(), method, path,
                        errorMessage(response));
            }
            return response;
        } catch (Exception e) {
            Logger.error(e, "Team Sharing request {} {} failed", method, path);
            return null;
        }
    }

    private static String errorMessage(HttpResponse response) {
        try {
            // Prefers the message ApiException extracts; when it finds none, the whole body is
            // logged.
            ApiException error = ApiException.fromJson(response.body());
            return error == null ? response.body() : error.getMessage();
        } catch (RuntimeException e) {
            // If reading the body as an error fails, the first 200 characters of the body are
            // logged instead, the cut marked by abbreviate.
            return StringUtils.abbreviate(response.body(), 200);
        }
    }

    private static HttpResponse send(String method, String path, JsonElement body) throws IOException {
        // The token is looked up per request, so a sign-in or sign-out takes effect on the next
        // call.
        AuthToken token = SessionManager.getInstance().getToken();
        if (token == null) {
            Logger.debug("Not signed in; Team Sharing request {} {} not sent", method, path);
            return null;
        }
        URI uri = URI.create(baseUrl() + path);
        HttpClient client = HttpClient.createClient();
        // Only POST and PUT carry the body; DELETE ignores it and any other method falls back to
        // GET.
        client = switch (method) {
            case "POST" -> client.post(uri, body);
            case "PUT" -> client.put(uri, body);
            case "DELETE" -> client.delete(uri);
            default -> client.get(uri);
        };
        return client.bearerToken(token.getAccessToken())
                .connectTimeout(TIMEOUT_MILLIS)
                .readTimeout(TIMEOUT_MILLIS)
                .execute();
    }

    static String baseUrl() {
        // The two settings are concatenated as they are, with no slash added or removed between
        // them or before the path.
        return EldeRexConfig.INSTANCE.getEldeRexApiUrl() + EldeRexConfig.INSTANCE.getEldeRexApiBasePath();
    }

    private static String encode(String value) {
        // URLEncoder encodes spaces as "+", which a path segment would keep literally, so they
        // become "%20": "my folder" gives "my%20folder", while a literal plus is already "%2B".
        // Null encodes as empty text.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
