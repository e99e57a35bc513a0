package sharing.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.google.gson.JsonObject;

import app.eldanex.gui.StandInWindow;
import sharing.SharedEntity;
import standin.sharing.TeamSharingStandIn;
import t3.access.SessionManager;
import t3.common.auth.model.AuthToken;
import t3.sharing.Invitation;
import t3.sharing.ShareEntry;
import t3.sharing.TreeSectionBuilder;

/** Issue 28, job 1: a folder shared with a connection and a query, and the invited member accepting. */
class TeamSharingTest {

    private static TeamSharingStandIn sharing;

    @BeforeAll
    static void start() throws Exception {
        StandInWindow.useTempHome();
        sharing = TeamSharingStandIn.start(0);
        System.setProperty("3t.teamSharing.api_url", sharing.getApiUrl());
        System.setProperty("3t.teamSharing.notification_url", sharing.getNotificationUrl());
    }

    /** Signs in as the user, as a sign-in would leave the session (sign-in itself stays refused). */
    private static void session(String email) {
        String jwt = JWT.create().withSubject(email).withClaim("email", email)
                .withExpiresAt(Instant.now().plusSeconds(3600)).sign(Algorithm.HMAC256("test-session"));
        sharing.sessions().register(jwt, email, email);
        SessionManager.getInstance().setToken(new AuthToken(jwt, "refresh", 3600));
    }

    @Test
    void folderSharedWithAConnectionAndAQueryIsAcceptedByTheInvitedMember() {
        try {
            session("ada@example.org");
            SharedEntity folder = FolderRepository.createFolder("Team",
                    List.of(new ShareEntry("bob@example.org", TreeSectionBuilder.READONLY)));
            assertNotNull(folder, "folder created");
            String folderId = folder.getId().toHexString();
            JsonObject connection = new JsonObject();
            connection.addProperty("uri", "mongodb://127.0.0.1:27017");
            JsonObject query = new JsonObject();
            query.addProperty("query", "{\"a\": 1}");
            assertNotNull(FolderRepository.addResource(folderId, "connection", "Local", connection));
            assertNotNull(FolderRepository.addResource(folderId, "query", "Orders by a", query));

            TeamSharingStandIn.Folder held = sharing.getFolders().get(0);
            assertEquals("Team", held.getName());
            assertEquals(List.of("Local", "Orders by a"),
                    held.getResources().stream().map(TeamSharingStandIn.Resource::getName).toList());

            session("bob@example.org");
            List<Invitation> invitations = FolderRepository.getInvitations();
            assertEquals(1, invitations.size());
            assertTrue(FolderRepository.acceptInvitation(invitations.get(0).getId()));
            assertEquals(List.of("Team"), FolderRepository.getSharedFolders().stream()
                    .map(f -> f.folder.getName()).toList());
            assertTrue(FolderRepository.getInvitations().isEmpty());
        } finally {
            SessionManager.getInstance().setToken(null);
        }
    }
}
