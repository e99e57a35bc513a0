package t3.eldanex.gui.quickstart;

import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.pmw.tinylog.Logger;

import app.utils.MongoAtlasIntegration;
import app.utils.Platform;
import t3.utils.telemetry.Telemetry;

class QuickstartLocationListener extends LocationAdapter
{
	final QuickstartPage page;

	QuickstartLocationListener(QuickstartPage page)
	{
		this.page = page;
	}

	/**
	 * Only about:blank is allowed to load. Every other location is cancelled first, and only the
	 * video branch below turns navigation back on.
	 */
	@Override
	public void changing(LocationEvent event)
	{
		// events are handled as desired, do not change location.
		if (!event.location.equals("about:blank"))
			event.doit = false;
		Logger.debug("Browser: location listener: {0}", event);

		if (event.location.startsWith("http://") || event.location.startsWith("https://"))
		{
			// Telemetry is recorded only when the target exactly matches the Atlas link URL, and
			// the link is still opened as usual.
			if (MongoAtlasIntegration.INSTANCE.getLinkUrl()
				.equals(event.location))
			{
				Telemetry.INSTANCE.logOpenedMongoAtlasLinkFromQuickstartPage();
			}

			if (Platform.isLinux())
				page.openExternalLink(event.location);
			else
			{
				// Off Linux, known video hosts load in the embedded browser so they play in place,
				// while any other web link goes to the system browser. On Linux every web link
				// goes to the system browser.
				if (event.location.contains("youtube")
					|| event.location.contains("vendor.example/videos/")
					|| event.location.contains("links.example/quickstart-video")
					|| event.location.contains("vimeo"))
					event.doit = true; // change it anyway
				else
					page.openExternalLink(event.location);
			}
		}

		if (event.location.startsWith("three://connect/"))
		{
			page.handleAction(event.location.substring("three://connect/".length()));
		}
		else if (event.location.startsWith("three://license/"))
		{
			page.handleLicenseAction(event.location.substring("three://license/".length()));
		}
	}
}
