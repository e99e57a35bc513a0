/*
 * Editions in ascending order, each with a display name and a numeric id; hasFeature compares
 * editions by declaration order, so the order of the constants is what ranks them.
 */
package app.utils;

/**
 * Editions of the product, from the free Community edition up to Enterprise. Each feature names
 * the lowest edition that includes it; a higher edition includes everything a lower one does.
 */
public enum Edition {
    FREE("Community", 1),
    BASIC("Basic", 2),
    PRO("Pro", 3),
    ULTIMATE("Ultimate", 4),
    ENTERPRISE("Enterprise", 5);

    private final String displayName;
    private final int softwareId;

    Edition(String displayName, int softwareId) {
        this.displayName = displayName;
        this.softwareId = softwareId;
    }

    /**
     * The short name of the edition, e.g. "Pro".
     */
    public String displayString() {
        return displayName;
    }

    /**
     * Product name and edition, e.g. the program's name, then "Pro".
     */
    public String getFullAppDisplayString() {
        return AppRuntime.getName() + " " + displayName;
    }

    /**
     * The product's full name with the edition, e.g. the program's name, then "Pro", as used in ids.
     */
    public String getFullAppName() {
        // Returns exactly the text of getFullAppDisplayString.
        return getFullAppDisplayString();
    }

    /**
     * Numeric product id of the edition, used to keep the stores of each edition apart.
     */
    public int getSoftwareId() {
        return softwareId;
    }

    /**
     * True when this edition includes the feature, i.e. is at least the feature's minimum edition.
     */
    public boolean hasFeature(Feature feature) {
        // compareTo follows declaration order: PRO against DATA_MASKING, whose minimum is
        // ULTIMATE, compares below and gives false, while ENTERPRISE ranks above every minimum and
        // has every feature. A null feature gives false.
        return feature != null && compareTo(feature.minimumEnablingEdition()) >= 0;
    }
}
