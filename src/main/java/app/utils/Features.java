/*
 * Static wrappers over the licence checks of AppRuntime, so documents views call them without
 * touching AppRuntime directly.
 */
package app.utils;

import org.eclipse.swt.widgets.Shell;

/**
 * Licence checks of the documents views: whether a feature is licensed, usable, or may be used
 * after telling the user.
 */
public final class Features
{
	private Features()
	{
	}

	/** True when the current licence includes the feature. */
	public static boolean hasFeature(Feature feature)
	{
		return AppRuntime.hasFeature(feature);
	}

	/** True when the feature is licensed or the user could still unlock it. */
	public static boolean isEnabled(Feature feature)
	{
		// Calls canUseFeature, a different AppRuntime check from hasFeature; the two may answer
		// differently for the same feature.
		return AppRuntime.canUseFeature(feature);
	}

	/** True when the feature may be used; otherwise the user is told it is unavailable. */
	public static boolean checkFeature(Shell shell, Feature feature)
	{
		return AppRuntime.checkFeature(shell, feature);
	}

	/** True when the feature is licensed; nothing is shown otherwise. */
	public static boolean checkFeatureQuietly(Shell shell, Feature feature)
	{
		// The shell is not used, and the result is the same as hasFeature.
		return AppRuntime.hasFeature(feature);
	}
}
