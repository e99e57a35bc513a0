/*
 * A single-instance tab that shows a Team Sharing intro page in its browser. The page is built
 * from a bundled HTML template whose placeholders are filled with a theme stylesheet, jQuery and
 * the configured online content URL. getInstance creates and initializes the tab on first use, and
 * disposal clears the instance so the next call builds a fresh one.
 */
package t3.eldanex.gui.elderex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.text.StringSubstitutor;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.OwnerWindow;
import app.utils.AppConfig;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.TabDescriptorBase;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.gui.theming.Theme2;

public class EldeRexTab extends OwnerWindow {

    /**
     * An existing tab is returned as is, and the parent passed on later calls is ignored.
     */
    public static EldeRexTab getInstance(Composite parent) throws SWTError {
        if (instance == null) {
            instance = new EldeRexTab(parent);
            instance.initialize();
        }
        return instance;
    }


    /**
     * Takes the parent from the "parent" entry of the params and records the new tab as the
     * instance.
     */
    private EldeRexTab(ComponentParams params) throws SWTError {
        this((Composite)params.getParam("parent"));
        instance = this;
    }


    private static EldeRexTab instance;

    public static  ClosableTab getModel() {
        if (instance == null) {
            return null;
        }
        return instance.getTabModel();
    }


    private EldeRexTab(Composite parent) throws SWTError {
        super(parent);
        // Clearing the instance on dispose makes getInstance build a new tab and getModel return
        // null.
        addDisposeListener(ev -> instance = null);
        // The progress listener is registered before the intro HTML is set, so it is in place when
        // that load completes.
        browser.addProgressListener(new BrowserProgressListener(this));
        loadIntroPage();
        browser.addLocationListener(new BrowserLocationListener(this));
    }


    private static final String TAB_NAME = "EldeRexTab";

    private void loadIntroPage() {

        try (InputStream inputStream = EldeRexTab.class.getResourceAsStream(
                "/t3/eldanex/ts-my-resources/index.html")) {


            // Placeholders use double braces: for example {{JQUERY}} becomes the contents of
            // jquery.js, and a placeholder with no entry in the map is left as written.
            String htmlStr = IOUtils.toString(inputStream, StandardCharsets.UTF_8);


            Map<String, String> values = new HashMap<>();
            values.put("STYLING", loadStyleSheet());
            values.put("JQUERY", loadJQuery());
            values.put("ONLINE_CONTENT_URL", AppConfig.onlineSettings.getOnlineContentUrl());
            String finalHTML = StringSubstitutor.replace(htmlStr, values, "{{", "}}");


            if (!SwtUtils.isDisposed(browser)) {
                browser.setText(finalHTML);
            }
        } catch (Exception e) {
            // Any failure while reading or substituting, including a missing resource, is logged,
            // and the browser is then never given the intro page.
            Logger.error(e, "Unable to initialize Team Sharing intro page.");
        }

    }


    private String loadStyleSheet() throws IOException {
        // The dark stylesheet is used only when the dark theme is active; every other theme gets
        // the native one.
        String theme = Theme2.INSTANCE.isDarkTheme() ?
                "/t3/eldanex/ts-my-resources/styles/dark-theme.css" :
                "/t3/eldanex/ts-my-resources/styles/native-theme.css";

        try (InputStream inputStream = EldeRexTab.class.getResourceAsStream(theme)) {
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        }
    }

    /**
     * jQuery (the Quickstart page's copy), inserted into the page for {{JQUERY}}.
     */
    private String loadJQuery() throws IOException {
        try (InputStream inputStream = EldeRexTab.class.getResourceAsStream(
                "/t3/eldanex/quickstart/scripts/jquery.js")) {
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        }
    }

    public EldeRexModel createPageModel() {
        return new EldeRexModel();
    }


    @Override
    public TabDescriptorBase getSavedState() {
        return createPageModel();
    }
}
