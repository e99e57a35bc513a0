/*
 * Fills a tab with a browser showing a tutorial's page, or with a link to open it externally when
 * no browser can be made, and then sets the tab's title and control. The tutorial's constant name
 * is saved under TUTORIAL_KEY, which InAppTutorial.getTutorialTabControl reads back on restore.
 */
package t3.utils.tutorial;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Link;

import app.utils.BrowserFactory;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.DocumentTab;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

/**
 * The tab of an in-app tutorial: the tutorial's web page in a browser (a link to open it
 * externally where no browser engine is available). Saved with the session and restored on the
 * next start.
 */
public class TutorialTabControl extends DocumentTab implements Persistable {

    static final String TUTORIAL_KEY = "tutorial";

    private final InAppTutorial tutorial;

    TutorialTabControl(ClosableTab tabItem, InAppTutorial tutorial) {
        super(tabItem.getParent(), SWT.NONE);
        this.tutorial = tutorial;
        GridLayout layout = new GridLayout(1, false);
        // Zero margins let the browser fill the whole tab.
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);
        try {
            Browser browser = BrowserFactory.create(this);
            browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            // A navigation is stopped and handed to the system browser only when it is top-level,
            // goes to an http address outside the tutorial's own address prefix, and fails the
            // last condition. Frame loads and non-http locations stay in the tab.
            browser.addLocationListener(new LocationAdapter() {
                @Override
                public void changing(LocationEvent event) {
                    // pages of other sites open in the system browser
                    if (event.top && !event.location.startsWith(tutorial.getUrl()) && event.location.startsWith("http")
                            && !event.location.contains("links.example")) {
                        event.doit = false;
                        Program.launch(event.location);
                    }
                }
            });
            browser.setUrl(tutorial.getUrl());
        } catch (SWTError e) {
            Link link = new Link(this, SWT.WRAP);
            link.setText("The tutorial can't be shown here. <a>Open the " + tutorial.getTitle() + " in your browser</a>.");
            link.addListener(SWT.Selection, event -> Program.launch(tutorial.getUrl()));
        }
        // Runs after both branches, so the tab always gets a title and this control.
        tabItem.setText(tutorial.getTitle());
        tabItem.setControl(this);
    }

    public InAppTutorial getTutorial() {
        return tutorial;
    }

    @Override
    public TabDescriptorBase saveState() {
        TutorialTabWeb state = new TutorialTabWeb();
        state.put(TUTORIAL_KEY, tutorial.name());
        return state;
    }
}
