/*
 * Shows a quickstart tab as an HTML page in an embedded browser and keeps its content in step with
 * the license, achievement progress and recent connections. The constructor builds the browser and
 * loads the bundled HTML with the styles and jQuery substituted in. After that, every change is
 * made by generating JavaScript calls to functions in that page and running them on the display
 * thread through runScript. closeAllTabs is the refresh entry point: once the page has text, it
 * rebuilds the title, subtitle, license, highlights, recent connections and achievements. Clicks
 * in the page come back through QuickstartLocationListener as handleAction or handleLicenseAction
 * calls.
 */
package t3.eldanex.gui.quickstart;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Month;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.text.StringSubstitutor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.pmw.tinylog.Logger;

import t3.common.account.AccountDetailsHolder;
import t3.common.account.AccountDetails;
import t3.common.license.DisplayInfoProvider;
import t3.common.license.model.LicenseDetails;
import app.eldanex.gui.AppWindow;
import t3.eldanex.mongodb.app.AppConnections;
import app.utils.AppRuntime;
import app.utils.BrowserFactory;
import app.utils.Edition;
import app.utils.Platform;
import t3.utils.achievements.AchievementTracker;
import app.utils.connman.ConnectionConfig;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.license.LicenseDialog;
import t3.utils.gui.account.session.provider.InfoProviderRegistry;
import t3.utils.gui.settings.tree.LicenseDialogFeature;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.Theme2;
import t3.utils.settings.AppSettings;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.TabDescriptorBase;
import t3.utils.telemetry.Telemetry;
import t3.utils.text.Escapers;

/**
 * Renders the commercial Quickstart tab.
 */
public final class QuickstartPage extends WebTab
{
	/**
	 * Browser holding the page. Scripts, reads and focus go through it, and each of these is
	 * skipped once it is disposed.
	 */
	private final Browser browser;
	/**
	 * Starts true, is cleared by releaseTabs and set again by activate. Its value is sent as the
	 * first argument of updateRecentConnection.
	 */
	private boolean shown;

	/**
	 * Create an instance of the QuickstartPage outside the serialized-object
	 * deserialization pattern.
	 *
	 * @param parent container
	 * @return controlling reference
	 */
	public static QuickstartPage create(Composite parent)
	{
		final QuickstartPage newInstance;

		// Construction already builds the browser and loads the page, and initialize is called
		// only after the constructor has returned.
		newInstance = new QuickstartPage(parent);
		newInstance.initialize();

		return newInstance;
	}

	private QuickstartPage(Composite parent)
	{
		super(parent, SWT.NONE);
		shown = true;

		setLayout(GridLayoutBuilder.create().build());

		// The system white is passed as the fallback for the themed quickstart background colour.
		setBackground(Theme.getColor("quickstart-background",
			getDisplay().getSystemColor(SWT.COLOR_WHITE)));

		// The browser must be assigned before loadPage, which writes the page into it.
		browser = createBrowser();
		loadPage();
	}

	/**
	 * Builds the browser and attaches all of its listeners here, before loadPage sets any text, so
	 * the first navigation and load progress are already observed.
	 */
	@NotNull
	private Browser createBrowser()
	{
		Browser rv = BrowserFactory.create(this);

		// Stays hidden until the first script has run, see runScript
		if (Theme2.CURRENT.isBrowserHiddenUntilLoaded())
			rv.setVisible(false);

		if (Platform.isWindows())
		{
			addControlListener(new WindowResizeListener(this, rv));
			rv.addControlListener(new BrowserResizeListener(this, rv));
		}

		rv.setLayoutData(GridDataBuilder.create().grab(true, true).build());
		rv.setJavascriptEnabled(true);
		// Cancelling menu detection suppresses the browser's own context menu.
		rv.addMenuDetectListener(e -> e.doit = false);
		rv.addProgressListener(new PageProgressListener(this));
		// Link clicks in the page are intercepted here and turned into connection or license
		// actions.
		rv.addLocationListener(new QuickstartLocationListener(this));
		return rv;
	}

	/**
	 * Opens the link target with the system's default program, logging any failure.
	 *
	 * @param linkTarget name of the link target
	 */
	final void openExternalLink(String linkTarget)
	{
		try
		{
			// Program.launch hands the target to the operating system's default handler. A failure
			// is logged and otherwise ignored.
			Program.launch(linkTarget);
		}
		catch (Exception e)
		{
			Logger.error(e, "Failed to open a link from the quickstart page.");
		}
	}

	/**
	 * Creates the page for the given tab descriptor, using the "parent" entry of the parameters as container.
	 */
	QuickstartPage(QuickstartTabDescriptor tabDescriptor, ComponentParams params)
	{
		// The container must be stored in params under "parent". A value of another type fails the
		// cast with ClassCastException.
		this((Composite) params.get("parent"));
	}

	public AppConnections getConnections()
	{
		// Looks up the connection model on every call instead of caching it.
		// appendRecentConnections checks the result for null before using it.
		return AppWindow.getInstance().getMongoApp();
	}

	private void loadPage()
	{
		// getResourceAsStream returns null for a missing resource, so IOUtils.toString throws.
		// That exception is caught below and only logged, and the browser then has no text, so
		// hasPageText stays false and closeAllTabs never refreshes.
		try (InputStream is = QuickstartPage.class.getResourceAsStream(QUICKSTART_HTML))
		{
			final String htmlPage = IOUtils.toString(is, StandardCharsets.UTF_8);
			final Map<String, String> vars = new HashMap<>();

			// See the html file for the variables present in the markup.
			vars.put("STYLING", Theme2.CURRENT.getQuickstartStyling());
			vars.put("OS_STYLING", readOsStyles());
			vars.put("JQUERY", readJQuery());

			// Placeholders are written as {{NAME}} in the markup, e.g. {{JQUERY}} is replaced by
			// the full script text. Names missing from vars are left as they are.
			final String resolvedPage = StringSubstitutor.replace(htmlPage, vars, "{{", "}}");

			if (!SwtUtils.isDisposed(browser))
				browser.setText(resolvedPage);
		}
		catch (Exception e)
		{
			Logger.error(e, "Unable to initialize quickstart page.");
		}
	}

	private String readJQuery() throws IOException
	{
		try (InputStream inputStream = QuickstartPage.class.getResourceAsStream(JQUERY_JS))
		{
			return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
		}
	}

	private String readOsStyles() throws IOException
	{
		// When the theme turns OS styling off, this returns an empty string, so {{OS_STYLING}}
		// resolves to nothing.
		if (Theme2.CURRENT.isOsStylingEnabled())
		{
			// Mac gets its own stylesheet, and every other platform shares the default one.
			final String resource = Platform.isMac()
				? OS_STYLING_MAC
				: OS_STYLING_DEFAULT;

			try (InputStream inputStream = QuickstartPage.class.getResourceAsStream(resource))
			{
				return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
			}
		}

		return "";
	}

	/**
	 * Reports whether the browser already holds page text and serves as the readiness check before
	 * a refresh. syncExec blocks the caller until the display thread has run the check, and the
	 * AtomicBoolean carries the answer out of the lambda. Disposal or an exception leaves it
	 * false.
	 */
	final boolean hasPageText()
	{
		if (isDisposed())
			return false;

		Display display = getDisplay();
		if (display.isDisposed())
			return false;

		final AtomicBoolean readyToRun = new AtomicBoolean(false);
		display.syncExec(() ->
		{
			try
			{
				if (SwtUtils.isDisposed(browser))
					return;

				if (StringUtils.isNotEmpty(browser.getText()))
					readyToRun.set(true);
			}
			catch (Exception e)
			{
				reportBrowserError(e);
			}
		});

		return readyToRun.get();
	}

	/**
	 * Runs the specified script in the browser control asynchronously on the display thread.
	 * Failures are reported through {@link #reportBrowserError(Throwable)}.
	 *
	 * @param script to run in the control
	 */
	final void runScript(String script)
	{
		// Returns silently when this composite or its display is gone, so a script requested after
		// the tab closes is dropped.
		if (isDisposed())
			return;

		Display display = getDisplay();
		if (display.isDisposed())
			return;

		display.asyncExec(() ->
		{
			try
			{
				// Checked again inside the lambda because the browser can be disposed between
				// queueing and running.
				if (SwtUtils.isDisposed(browser))
					return;

				// A JavaScript error raised by evaluate surfaces as an exception and is passed to
				// reportBrowserError.
				browser.evaluate(script);

				// The browser was hidden on creation for this theme setting, show it now
				if (Theme2.CURRENT.isBrowserHiddenUntilLoaded())
					browser.setVisible(true);
			}
			catch (Exception e)
			{
				reportBrowserError(e);
			}
		});
	}

	/**
	 * Joins several generated calls into one script so they run in a single evaluate.
	 * appendLicense comes after appendTitle, so for community licenses its page-title update
	 * replaces the title written first.
	 */
	private void refreshAll()
	{
		StringBuilder builder = new StringBuilder();
		appendTitle(builder);
		appendSubtitle(builder);
		appendLicense(builder);
		appendHighlights(builder);

		runScript(builder.toString());
	}

	/**
	 * Rebuilds only the recent connections list, and is used right after the list is cleared.
	 */
	private void refreshRecentConnections()
	{
		StringBuilder builder = new StringBuilder();
		appendRecentConnections(builder);

		runScript(builder.toString());
	}

	/**
	 * The subtitle is regenerated together with the achievements because both show the same
	 * completed count.
	 */
	private void refreshAchievements()
	{
		StringBuilder builder = new StringBuilder();
		appendAchievements(builder);
		appendSubtitle(builder);
		runScript(builder.toString());
	}

	/**
	 * Append highlights (cards linking to videos, announcements, and so on).
	 *
	 * @param builder string builder to write script to
	 */
	final void appendHighlights(StringBuilder builder)
	{
		// Writes one updateHighlights call whose array always starts with the getting-started
		// video card and the knowledge-base card. Every entry ends with a comma, including the
		// last one, before the array is closed.
		StringBuilder hsb = new StringBuilder();
		hsb
			.append("updateHighlights(true,[")

			// Video 1
			.append("{ type: \"video\", ")
			.append("thumbnail: \"https://links.example/quickstart-video-starthere-vimeo-thumbnail\", ")
			.append("url: \"https://links.example/quickstart-video-starthere-vimeo\", ")
			.append("text: \"Getting Started\" },")

			// Knowledge Base
			.append("{ type: \"action\", ")
			.append("url: \"https://vendor.example/knowledge-base/?utm_medium=quickstarttab&utm_campaign=inapp\", ")
			.append("text: \"Browse our Knowledge Base\" },");

		// The survey card is added only before a fixed cutoff date. After that date the array
		// holds just the first two cards.
		if (LocalDate.now().isBefore(LocalDate.of(2024, Month.SEPTEMBER, 1)))
		{
			AccountDetails accountDetails = InfoProviderRegistry.getAccountDetails();
			DisplayInfoProvider displayInfoProvider = AppRuntime.getLicenseInfo();

			// The survey link carries the account email, or NA when there is no account, and
			// either Trial or the edition's display name.
			String surveyUrl = "https://surveys.example/to/SURVEY_FORM_ID" +
				"#email=" + (accountDetails != null ? accountDetails.getEmail() : "NA") +
				"&edition=" + (displayInfoProvider.isTrial() ? "Trial" : displayInfoProvider.getEdition()
				.displayString());

			hsb.append("{ type: \"announcement\", ")
				.append("url: \"")
				.append(surveyUrl)
				.append("\", ")
				.append("text: \"Take our Acme Navigator Customer Survey for a chance to win earbud headphones\" },");
		}

		hsb.append("]);");

		builder.append(hsb);
	}

	/**
	 * Builds the welcome heading. For a trial it reads "Welcome to <name>  - Full Product Trial"
	 * with two spaces, one after the name and one starting the suffix. Any edition other than FREE
	 * gets its display string after two spaces, and FREE adds nothing. A licensee is appended
	 * after a comma and escaped for the single-quoted script string.
	 */
	final void appendTitle(StringBuilder builder)
	{
		StringBuilder tsb = new StringBuilder();
		tsb.append("updatePageText('page-title', true, 'Welcome to ");
		tsb.append(AppRuntime.getDisplayName()).append(" ");

		if (AppRuntime.getLicenseInfo().isTrial())
			tsb.append(" - Full Product Trial");
		else if (AppRuntime.getLicenseInfo().getEdition() != Edition.FREE)
			tsb.append(" ").append(AppRuntime.getLicenseInfo().getEdition().displayString());

		DisplayInfoProvider info = AppRuntime.getLicenseInfo();
		if (info instanceof LicenseDetails)
		{
			LicenseDetails details = (LicenseDetails) info;
			if (details.getLicensee() != null)
				tsb.append(", ").append(StringEscapeUtils.escapeEcmaScript(details.getLicensee()));
		}

		tsb.append("');");
		builder.append(tsb);
	}

	/**
	 * Free-tier users get both subtitle elements hidden. Otherwise the count is the tracker's
	 * progress limited to the edition's set: with 5 recorded achievements, 2 of them outside a
	 * 10-entry set, the text reads 3 out of 10. An edition without a case gets an empty set, so it
	 * reads 0 out of 0.
	 */
	final void appendSubtitle(StringBuilder builder)
	{
		StringBuilder ssb = new StringBuilder();
		if (isFreeTier())
		{
			ssb.append("updatePageText('page-subtitle', false, '');");
			ssb.append("updatePageText('page-subtitle-learnmore', false, 'Learn more');");
			builder.append(ssb);
			return;
		}

		// Copied because retainAll below changes the set, and the tracker's own set must stay
		// unchanged.
		Set<AchievementType> completed = new HashSet<>(AchievementTracker.INSTANCE.getProgress());
		Set<AchievementType> allAchievements;

		if (AppRuntime.getLicenseInfo().isTrial()) // Trial edition - all are required
			allAchievements = AchievementSets.TRIAL;
		else
		{
			switch (AppRuntime.getLicenseInfo().getEdition())
			{
				case BASIC:
					allAchievements = AchievementSets.CORE;
					break;

				case PRO:
				case ULTIMATE:
					allAchievements = AchievementSets.PRO;
					break;

				case ENTERPRISE:
					allAchievements = AchievementSets.ENTERPRISE;
					break;

				default:
					allAchievements = new HashSet<>();
			}
		}

		completed.retainAll(allAchievements);
		int completedCount = completed.size();
		int allCount = allAchievements.size();

		ssb.append("updatePageText('page-subtitle', true, 'You have explored <strong>")
			.append(completedCount)
			.append(" essential features out of ")
			.append(allCount)
			.append(".</strong>');");
		ssb.append("updatePageText('page-subtitle-learnmore', true, 'Learn more');");
		ssb.append("updatePageText('achievements-title', true, 'Discover the most useful Acme Navigator features');");
		ssb.append("updatePageText('achievements-description', true, 'You have explored <strong>")
			.append(completedCount)
			.append(" essential features out of ")
			.append(allCount)
			.append(".</strong>")
			.append(" Keep using Acme Navigator to become an expert.');");
		builder.append(ssb);
	}

	/**
	 * Writes the primary card list from the edition's required set. For BASIC, PRO and ULTIMATE it
	 * also writes a secondary list from the next set up, while trials, ENTERPRISE and other
	 * editions get the secondary list hidden. Free tier hides both lists and the progress bar.
	 * updatePageProgress is appended after both lists so countCompleteAchievementsPercentage runs
	 * once they are in place.
	 */
	final void appendAchievements(StringBuilder builder)
	{
		StringBuilder asb = new StringBuilder();
		if (isFreeTier())
		{
			asb.append("updateAchievements( false,'achievements-primary',[] );");
			asb.append("updateAchievements( false,'achievements-other',[] );");
			asb.append("updatePageProgress(false, countCompleteAchievementsPercentage());");
			builder.append(asb);
			return;
		}

		Set<AchievementType> required = new HashSet<>();
		// null means no secondary list, and only the BASIC, PRO and ULTIMATE cases set it.
		Set<AchievementType> optional = null;

		if (AppRuntime.getLicenseInfo().isTrial()) // Trial edition - all are required
		{
			required = AchievementSets.TRIAL;
		}
		else
		{
			switch (AppRuntime.getLicenseInfo().getEdition())
			{
				case BASIC:
					required = AchievementSets.CORE;
					optional = AchievementSets.PRO;
					break;
				case PRO:
				case ULTIMATE:
					required = AchievementSets.PRO;
					optional = AchievementSets.ENTERPRISE;
					break;
				case ENTERPRISE:
					required = AchievementSets.ENTERPRISE;
					break;
				default:
					break;
			}
		}

		// Used without copying, since it is only queried with contains.
		Set<AchievementType> completed = AchievementTracker.INSTANCE.getProgress();

		// Primary achievements
		asb.append("updateAchievements( true,'achievements-primary',[");
		// The set's iteration order decides the card order, and each entry keeps a trailing comma.
		for (AchievementType type : required)
		{
			asb
				.append("{ title:\"")
				.append(type.getTitle())
				.append("\", description: \"")
				.append(type.getDescription())
				.append("\", complete: ")
				.append(completed.contains(type))
				.append(" },");
		}
		asb.append("] );");

		if (optional != null)
			appendOtherAchievements(required, optional, asb, completed);
		else
			asb.append("updateAchievements( false,'achievements-other',[] );");

		builder.append(asb);
		builder.append("updatePageProgress(true, countCompleteAchievementsPercentage());");
	}

	/**
	 * Shows achievements from the larger set that are not already required, with a description
	 * line only when any remain. The loop decrements optCount before testing it, so it stops on
	 * the third entry and writes at most two cards: with five candidates, two appear.
	 */
	private static void appendOtherAchievements(Set<AchievementType> required,
		Set<AchievementType> allAchievements, StringBuilder ssb, Set<AchievementType> completed)
	{
		Set<AchievementType> optional = allAchievements.stream().filter(n -> !required.contains(n))
			.collect(Collectors.toSet());

		if (!optional.isEmpty())
			ssb.append("updatePageText('achievements-other-description',true,'Explore all the Acme Navigator essential features and unlock new ways to become an expert:');");
		else
			ssb.append("updatePageText('achievements-other-description',false,'');");

		// Other achievements
		ssb.append("updateAchievements( true,'achievements-other',[");
		int optCount = 3;
		for (AchievementType type : optional)
		{
			if (--optCount == 0)
				break;

			ssb
				.append("{ title:\"")
				.append(type.getTitle())
				.append("\", description: \"")
				.append(type.getDescription())
				.append("\", complete: ")
				.append(completed.contains(type))
				.append(" },");
		}
		ssb.append("] );");
	}

	/**
	 * A trial never counts as free tier even when its license reports free, while a community
	 * license always does. E.g. free plus trial gives false, and community gives true whatever the
	 * other flags are.
	 */
	private static boolean isFreeTier()
	{
		return (AppRuntime.getLicenseInfo().isFree()
			&& !AppRuntime.getLicenseInfo().isTrial())
			|| AppRuntime.getLicenseInfo().isCommunity();
	}

	/**
	 * Append entries for "Recent connections".
	 *
	 * @param builder string builder to append script to
	 */
	final void appendRecentConnections(StringBuilder builder)
	{
		Collection<ConnectionConfig> history = null;
		// When no connection model is available, nothing is written at all, not even an empty
		// list.
		if (getConnections() != null)
			history = getConnections().getRecentConnections();
		else
			return; // we cannot append anything

		StringBuilder csb = new StringBuilder();
		csb.append("updateRecentConnection(");
		csb.append(shown).append(",[");

		if (history != null)
		{
			for (ConnectionConfig conn : history)
			{
				// Escape the values before embedding them in the page
				String encodedDescription = Escapers.URL_ESCAPER.escape(conn.getDescription());
				String encodedLastConnected = Escapers.URL_ESCAPER.escape(conn.getLastConnected());

				// The URL-escaped text is additionally HTML-entity-encoded before it goes into the
				// single-quoted fields of the entry.
				String displayableDescription = StringEscapeUtils.escapeHtml4(encodedDescription);
				String displayableLastConnected = StringEscapeUtils.escapeHtml4(encodedLastConnected);

				final Color fontColor = conn.getColorSettings().getColor();
				// A connection without a font colour sends 'default'. Otherwise it sends an RGB
				// triple, e.g. pure red becomes rgb(255,0,0).
				final String colorValue = (fontColor == null)
					? "default"
					: "rgb(" + fontColor.getRed() + "," + fontColor.getGreen() + "," + fontColor.getBlue() + ")";

				// readonly is formatted with %s and quoted, so the page receives the strings
				// 'true' or 'false' rather than booleans.
				csb.append(String.format("{guid:'%s', description:'%s', color: '%s', date: '%s', readonly: '%s'},",
					conn.getId().toString(), displayableDescription, colorValue, displayableLastConnected,
					conn.isReadOnly()));
			}

			// Drops the comma after the last entry. An empty history leaves the array as [].
			if (!history.isEmpty())
				csb.setLength(csb.length() - 1);
		}

		csb.append("]);");

		builder.append(csb);
	}

	/**
	 * Chooses one of four license panels. A non-free, non-trial LicenseDetails lists its ID, email
	 * and expiry with a manage link. Other non-free, non-trial licenses either switch community
	 * users to a single column with highlights, license panel and progress hidden, or show a
	 * legacy-license note. Free and trial users get manage, compare and buy links.
	 */
	final void appendLicense(StringBuilder builder)
	{
		// May be null, and the email line is then left out.
		AccountDetails accountDetails = AccountDetailsHolder.INSTANCE.getAccountDetails();
		StringBuilder lsb = new StringBuilder();
		if (!AppRuntime.getLicenseInfo().isFree() && !AppRuntime.getLicenseInfo().isTrial())
		{
			DisplayInfoProvider info = AppRuntime.getLicenseInfo();

			if (info instanceof LicenseDetails)
			{
				LicenseDetails licenseDetails = (LicenseDetails) info;

				lsb.append("updatePageText('mylicense-description', true,'");
				// Each line is added only when its value is present, and text values are escaped
				// for the single-quoted script string. The expiry date is written in its toString
				// form.
				if (StringUtils.isNotEmpty(licenseDetails.getLicenseId()))
				{
					lsb.append("<p><strong>")
						.append("License ID: ")
						.append(StringEscapeUtils.escapeEcmaScript(licenseDetails.getLicenseId()))
						.append("</strong></p>");
				}

				if (accountDetails != null && StringUtils.isNotEmpty(accountDetails.getEmail()))
					lsb.append("<p>Email address: ")
						.append(StringEscapeUtils.escapeEcmaScript(accountDetails.getEmail()))
						.append("</p>");

				if (licenseDetails.getExpiryDate() != null)
					lsb.append("<p>Expiry date: ").append(licenseDetails.getExpiryDate()).append("</p>");

				lsb.append("');");

				lsb.append("updateMyLicense(")
					.append("true")
					.append(", [")
					.append(linkEntry("three://license/manager", "Manage my license"))
					.append("]);");
			}
			else
			{
				if (AppRuntime.getLicenseInfo().isCommunity())
				{
					lsb.append("setSingleColumn(true);")
						.append("updateHighlights(false);")
						.append("updateMyLicense(false);")
						.append("updatePageProgress(false);")
						.append("updatePageText('page-title', true, 'Welcome to <br> Acme Navigator Community Edition');")
						.append("updatePageText('page-subtitle', false);")
						.append("updatePageText('page-subtitle-learnmore', false);");
				}
				else
				{
					lsb.append("updatePageText('mylicense-description', true, 'Manage or renew your existing legacy license.');");
					lsb.append("updateMyLicense(").append("true").append(", [")
						.append(linkEntry("three://license/manager", "Manage my license"));

					lsb.append("]);");
				}
			}
		}
		else
		{
			lsb.append("updatePageText('mylicense-description', true, 'Manage your license, or upgrade to a commercial license to unlock the tools to get more done.');");
			lsb.append("updateMyLicense(").append("true").append(", [")
				.append(linkEntry("three://license/manager", "Manage my license"))
				.append(", ")
				.append(linkEntry("https://vendor.example/compare/?&utm_medium=quickstarttab&utm_campaign=inapp",
					"Compare editions"))
				.append(", ")
				.append(linkEntry("https://vendor.example/buy/?&utm_medium=quickstarttab&utm_campaign=inapp",
					"Buy a license"))
				.append("]);");
		}

		builder.append(lsb);
	}

	/**
	 * Values are inserted without escaping, so targets and texts must not contain single quotes.
	 * The callers here pass only fixed strings.
	 */
	private String linkEntry(String targetUrl, String displayText)
	{
		return "{ type: 'link', url: '" + targetUrl + "', text: '" + displayText + "' }";
	}

	/**
	 * Fallback for reporting browser errors to the user.
	 */
	private void reportBrowserError(Throwable t)
	{
		// Every failure is logged. On Mac nothing further happens, and elsewhere the user is asked
		// whether to stop showing the page at startup.
		Logger.error(t, "interaction with the browser component has failed.");

		if (Platform.isMac())
			return;

		final String title = "Quickstart Page Error";
		final String mainInstruction = "An error has been encountered in attempting to display "
			+ "the Quickstart Page."
			+ " If this error happens repeatedly, you may wish to disable the Quickstart Page "
			+ "by deselecting the \"Show 'Quickstart' page when "
			+ AppRuntime.getName()
			+ " starts\" option in the 'Online' tab in Preferences.\n"
			+ "\n"
			+ "Would you like to disable the \"Show 'Quickstart' page when "
			+ AppRuntime.getName()
			+ " starts\" option now?";

		// A yes turns the setting off and saves the settings at once, while a no leaves everything
		// as it was.
		if (MessageDialogs.confirmYesNo(getShell(), title, mainInstruction))
		{
			AppSettings appSettings = AppSettings.getInstance();
			appSettings.setShowQuickstartPage(false);
			appSettings.save();
		}
	}

	/**
	 * Handle a connection action requested by the embedded page.
	 *
	 * @param parameters the action name, or the id of the connection to open
	 */
	final void handleAction(String parameters)
	{
		// "manager" and "new" are handed to SwtUtils.asyncExec, while "clear" runs at once and
		// re-sends the emptied list. Any other value is treated as a connection id: a well-formed
		// UUID string connects, and anything else makes UUID.fromString throw
		// IllegalArgumentException, which is logged. The telemetry event is recorded before
		// parsing, so unparsable ids are counted too.
		switch (parameters)
		{
			case "manager":
				SwtUtils.asyncExec(this, (Runnable) () -> getConnections().openConnectionManager(true));
				break;
			case "new":
				SwtUtils.asyncExec(this, (Runnable) () -> getConnections().newConnection());
				break;
			case "clear":
				getConnections().clearRecentConnections();
				refreshRecentConnections();
				break;
			default:
				try
				{
					Telemetry.INSTANCE.logOpenedConnectionFromQuickstartPage();
					getConnections().connect(
						UUID.fromString(parameters),
						true
					);
				}
				catch (final IllegalArgumentException e)
				{
					Logger.error(e, "Failed to parse the connection target.");
				}
		}
	}

	final void handleLicenseAction(String parameters)
	{
		// Only "manager" is recognised, and any other license action is ignored.
		if (parameters.equals("manager"))
		{
			SwtUtils.asyncExec(this, (Runnable) () -> LicenseDialog.open(
				this.getShell(), LicenseDialogFeature.PROFILE_AND_LICENSE));
		}
	}


	@Override
	public void releaseTabs()
	{
		// Later recent-connection updates send false as their first argument until activate runs.
		shown = false;
	}

	@Override
	public void activate()
	{
		shown = true;
	}

	@Override
	public void closeAllTabs()
	{
		// Does nothing until the page has text, since the generated scripts call functions that
		// the loaded markup provides.
		if (!hasPageText())
			return;

		refreshAll();
		refreshRecentConnections();
		refreshAchievements();
	}

	@Override
	public boolean setFocus()
	{
		// Focus is passed on to the browser when it still exists, and true is returned whether or
		// not it took focus.
		super.setFocus();
		if (!SwtUtils.isDisposed(browser))
			browser.setFocus();
		return true;
	}

	public QuickstartTabDescriptor createDescriptor()
	{
		return new QuickstartTabDescriptor();
	}

	@Override
	public TabDescriptorBase getSavedState()
	{
		// Returns a fresh descriptor each time, with no page state stored in it.
		return createDescriptor();
	}

	//region Constants

	private static final String typeName = "WelcomeTabWeb";

	/**
	 * HTML markup for the quickstart page.
	 */
	private static final String QUICKSTART_HTML = "/t3/eldanex/quickstart/index.html";

	/**
	 * Script aiding DOM manipulation.
	 */
	private static final String JQUERY_JS = "/t3/eldanex/quickstart/scripts/jquery.js";

	/**
	 * Styling applied to Mac users.
	 */
	private static final String OS_STYLING_MAC = "/t3/eldanex/quickstart/styles/os-style-mac.css";

	/**
	 * Styling applied to non-Mac users.
	 */
	private static final String OS_STYLING_DEFAULT = "/t3/eldanex/quickstart/styles/os-style-default.css";

	//endregion
}
