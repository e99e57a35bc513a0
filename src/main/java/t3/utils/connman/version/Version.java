/*
 * Three-part version number that the other version classes here extend. Ordering compares major,
 * then minor, then patch, and compareTo and every comparison helper go through that one
 * comparator. equals also requires the same runtime class, so versions of different subclasses are
 * never equal even when their numbers match.
 */
package t3.utils.connman.version;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class Version implements Comparable  {

	private final int major;
	private final int minor;
	private final int patch;

	protected Version(int major, int minor, int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	/**
	 * Splits on dots; missing parts become 0 and extra parts are ignored, so "3.10" gives 3.10.0.
	 * A part that is not a number throws NumberFormatException.
	 */
	protected Version(String versionString) {
		String[] version = versionString.split("\\.");

		this.major = Integer.parseInt(version[0]);
		this.minor = (version.length >= 2) ? Integer.parseInt(version[1]) : 0;
		this.patch = (version.length >= 3) ? Integer.parseInt(version[2]) : 0;
	}

	public boolean isAtLeast(Version other) {
		return compareVersions(other) >= 0;
	}

	/**
	 * Compares against a plain Version, which works because the ordering ignores the runtime
	 * class.
	 */
	public boolean isAtLeastParts(int major, int minor, int patch) {
		return isAtLeast(new Version(major, minor, patch));
	}

	public boolean isAtMost(Version other) {
		return compareVersions(other) <= 0;
	}

	public boolean isBefore(Version other) {
		return compareVersions(other) < 0;
	}

	public boolean isAfter(Version other) {
		return compareVersions(other) > 0;
	}

	public List toIntList() {
		return new ArrayList<>(Arrays.asList(getMajor(), getMinor(), getPatch()));
	}

	public int compareVersions(Version other) {
		return COMPARATOR.compare(this, other);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		return compareVersions((Version) o) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(major, minor, patch);
	}

	@Override
	public String toString() {
		return toFullString();
	}

	public String toMajorMinorString() {
		return major + "." + minor;
	}

	public String toFullString() {
		return toMajorMinorString() + "." + patch;
	}

	private static final Comparator COMPARATOR =
			Comparator.comparingInt(Version::getMajor)
					.thenComparingInt(Version::getMinor)
					.thenComparingInt(Version::getPatch);

	protected int getMajor() {
		return major;
	}

	protected int getMinor() {
		return minor;
	}

	protected int getPatch() {
		return patch;
	}

	/**
	 * Throws ClassCastException when given something that is not a Version.
	 */
	@Override
	public int compareTo(Object object) {
		return compareVersions((Version) object);
	}
}
