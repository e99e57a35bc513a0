/*
 * Opens a StandInWindow and builds the technical support URL. It checks that the query names the
 * installation's version and the operating system, and carries no e-mail parameter while no
 * account is set.
 */
package t3.utils.support;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.StandInWindow;
import app.utils.AppConfig;
import app.utils.AppRuntime;

/**
 * Issue 26, job 5: the support link (toolbar's Feedback, the activation wizard's troubleshooting
 * page) names the version and the system, also while no licence is set.
 */
class SupportUrlBuilderTest {

    @BeforeAll
    static void tempHome() throws Exception {
        StandInWindow.useTempHome();
    }

    @Test
    void supportUrlCarriesVersionAndSystemWithoutALicence() {
        try (StandInWindow w = StandInWindow.open()) {
            String url = SupportUrlBuilder.buildTechSupportUrl().getUrl();
            // The query must follow the configured support URL, with "?" directly after it.
            assertTrue(url.startsWith(AppConfig.SUPPORT_URL.getUrl() + "?"), url);
            assertTrue(url.contains("TICKET.studio_3t_version=" + AppRuntime.getInstallation().getVersion()), url);
            // Expects Linux, so this assertion passes only when the tests run on Linux.
            assertTrue(url.contains("TICKET.operating_system=Linux"), url);
            assertTrue(!url.contains("email="), "no contact details without an account: " + url);
        }
    }
}
