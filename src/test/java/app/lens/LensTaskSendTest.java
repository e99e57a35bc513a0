/*
 * Drives two export paths: sending a task to a TaskServerStandIn, and planning with ExportPlanner.
 * The send test registers a signed JWT with the server's sessions and puts the same token into the
 * SessionManager singleton. The LensTaskClient request therefore carries a token that the server
 * maps to an owner. The test then checks that the server holds exactly one task with that owner
 * and name. The planner test needs no server: planning a MongodumpExportTask must end in an
 * ExportError carrying the BSON message.
 */
package app.lens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import app.eldanex.gui.StandInWindow;
import standin.lens.TaskServerStandIn;
import t3.access.SessionManager;
import t3.common.auth.model.AuthToken;
import t3.utils.export.tasks.MongodumpExportTask;

/** Issue 28, job 3: sending an export task to the task server stand-in, and the planner's BSON rejection. */
class LensTaskSendTest {

    @BeforeAll
    static void tempHome() throws Exception {
        StandInWindow.useTempHome();
    }

    @Test
    void exportTaskIsSentWithTheSessionTokenAndHeldByTheServer() throws Exception {
        try (TaskServerStandIn lens = TaskServerStandIn.start(0)) {
            // the session a sign-in would leave (sign-in itself stays refused)
            String jwt = JWT.create().withSubject("ada").withClaim("email", "ada@example.org")
                    .withExpiresAt(Instant.now().plusSeconds(3600)).sign(Algorithm.HMAC256("test-session"));
            lens.sessions().register(jwt, "ada@example.org", "Ada");
            // The client reads the token from this singleton, so it must be set before send; the
            // 3600 seconds here match the JWT's own expiry.
            SessionManager.getInstance().setToken(new AuthToken(jwt, "refresh", 3600));
            try {
                CsvExportTask task = new CsvExportTask("Nightly orders", "orders to JSON", null,
                        "c0ffee00-0000-0000-0000-000000000001", "shop", "orders", TextFormat.JSON, "orders.json");
                SendResult result = new LensTaskClient().send(lens.getUrl(), task);

                // The result's string is the failure message, so an unexpected result shows its
                // content.
                assertInstanceOf(SendSuccess.class, result, String.valueOf(result));
                assertEquals(1, lens.getTasks().size());
                assertEquals("ada@example.org", lens.getTasks().get(0).owner());
                assertEquals("Nightly orders", lens.getTasks().get(0).body().get("name").getAsString());
            } finally {
                // Clearing the singleton token in finally keeps this session out of later tests,
                // even when an assertion fails.
                SessionManager.getInstance().setToken(null);
            }
        }
    }

    @Test
    void bsonExportIsRejectedByThePlanner() {
        // The id lookup always answers empty, and the result for the mongodump task must still be
        // an ExportError.
        ExportPlanResult result = new ExportPlanner(id -> Optional.empty())
                .plan(List.of(new MongodumpExportTask(null, null)), "dump");
        ExportError error = assertInstanceOf(ExportError.class, result);
        assertTrue(error.message().startsWith("BSON (mongodump) exports can't be saved"), error.message());
    }
}
