package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import t3.eldanex.gui.sidebar.SidebarComposite;

/** Issue 4: the main window's sidebar collapses and expands (as the session restore asks it to). */
class SidebarTest {

    @BeforeAll
    static void tempHome() throws Exception {
        StandInWindow.useTempHome();
    }

    @Test
    void sidebarCollapsesAndExpandsAsAsked() {
        try (StandInWindow w = StandInWindow.open()) {
            SidebarComposite sidebar = w.window.getLayout();
            sidebar.collapse();
            w.pump();
            assertTrue(sidebar.isCollapsed(), "collapse() leaves the sidebar collapsed");
            sidebar.expand();
            w.pump();
            assertFalse(sidebar.isCollapsed(), "expand() leaves it expanded");
            sidebar.toggleCollapsed();
            assertTrue(sidebar.isCollapsed(), "the collapse button toggles it");
        }
    }
}
