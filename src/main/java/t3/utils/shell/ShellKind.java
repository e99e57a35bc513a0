/*
 * Lists the bundled shells, each with the name users see and the version text it carries, and
 * fixes mongosh as the default choice.
 */
package t3.utils.shell;

/**
 * The mongo shells bundled with the application: the current mongosh and the legacy mongo shell.
 */
public enum ShellKind
{
	VSH("mongosh", "2.12.0"),
	V50("mongo", "5.0.28");

	/**
	 * The shell used unless the user picks another.
	 */
	public static final ShellKind DEFAULT = VSH;

	/**
	 * Name shown to users and, per its getter, the folder of the bundled shell.
	 */
	private final String userString;
	/**
	 * Version text held as given; nothing here parses it.
	 */
	private final String versionString;

	ShellKind(String userString, String versionString)
	{
		this.userString = userString;
		this.versionString = versionString;
	}

	/**
	 * The shell's name as users know it; also the folder the bundled shell lives in.
	 */
	public String getUserString()
	{
		return userString;
	}

	public String getVersionString()
	{
		return versionString;
	}
}
