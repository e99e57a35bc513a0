/*
 * Each instance wraps one link string: a web page under one of two base sites, or a bare e-mail
 * address. Shared constants hold the program's help, tutorial, licensing and contact links.
 * Callers chain the with* methods to add tracking query parameters; each call returns a new
 * instance and leaves the receiver as it was. getUrl, toUrl, toString and getValue all return the
 * same stored string. Equality and hashing use only that string, so two constants built from the
 * same text are equal.
 */
package app.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A link the program opens or shows: web pages (help, licensing, tutorials) and e-mail
 * addresses. A link is immutable; the with* methods return a copy with one more query parameter.
 */
public final class AppConfig {

    private static final String SITE = "https://vendor.example";
    private static final String LINKS = "https://links.example";

    // Help menu and support
    public static final AppConfig SUPPORT_URL = new AppConfig(SITE + "/support/ticket/");
    public static final AppConfig CONTACT_SUPPORT = new AppConfig(SITE + "/support/");
    public static final AppConfig FEATURE_REQUEST = new AppConfig(SITE + "/feature-request/");
    public static final AppConfig FEEDBACK = new AppConfig(SITE + "/feedback/");
    public static final AppConfig KNOWLEDGE_BASE = new AppConfig(SITE + "/knowledge-base/");
    public static final AppConfig LICENSE_SETUP = new AppConfig(SITE + "/knowledge-base/license-setup/");
    public static final AppConfig GETTING_STARTED = new AppConfig(SITE + "/knowledge-base/getting-started/");
    public static final AppConfig QUERY_WITH_SQL = new AppConfig(SITE + "/knowledge-base/sql-query/");
    public static final AppConfig MIGRATION_FROM_SQL = new AppConfig(SITE + "/knowledge-base/sql-to-mongodb-migration/");
    public static final AppConfig RELEASE_NOTES = new AppConfig(SITE + "/release-notes/");
    public static final AppConfig SHELL_UPDATE_DOCS = new AppConfig(SITE + "/knowledge-base/intellishell-mongosh/");
    public static final AppConfig ACTIVATION_TROUBLESHOOTING_URL = new AppConfig(SITE + "/knowledge-base/activation-troubleshooting/");

    // Tutorial videos
    public static final AppConfig SQL_TUTORIAL = new AppConfig(LINKS + "/tutorial-sql-query");
    public static final AppConfig COLLECTION_TUTORIAL = new AppConfig(LINKS + "/tutorial-collection-tab");
    public static final AppConfig AGGREGATION_TUTORIAL = new AppConfig(LINKS + "/tutorial-aggregation-editor");
    /**
     * Private; the only way out is getIntelliShellTourUrl.
     */
    private static final AppConfig INTELLISHELL_TUTORIAL = new AppConfig(LINKS + "/tutorial-intellishell");

    // Licensing and purchase
    public static final AppConfig COMMERCIAL_LICENSE_URL = new AppConfig(SITE + "/buy/");
    /**
     * These names refer to the same object as COMMERCIAL_LICENSE_URL, so they carry the same link
     * and compare equal.
     */
    public static final AppConfig PURCHASE_URL = COMMERCIAL_LICENSE_URL;
    public static final AppConfig purchaseUrl = COMMERCIAL_LICENSE_URL;
    public static final AppConfig supportUrl = CONTACT_SUPPORT;
    public static final AppConfig communityEditionUrl = new AppConfig(SITE + "/community-edition/");
    public static final AppConfig licenseManagerUrl = new AppConfig(SITE + "/license-manager/");
    /**
     * Both names are the same object as licenseManagerUrl.
     */
    public static final AppConfig licenseManagerLink = licenseManagerUrl;
    public static final AppConfig licenseManagerLinks = licenseManagerUrl;
    public static final AppConfig freeTrialLinks = new AppConfig(SITE + "/free-trial/");
    public static final AppConfig expiredLicenseLinks = new AppConfig(SITE + "/renew/");
    public static final AppConfig privacyPolicy = new AppConfig(SITE + "/privacy-policy/");

    // E-mail addresses (the value is the bare address)
    public static final AppConfig supportEmail = new AppConfig("support@vendor.example");
    /**
     * The e-mail entries hold bare addresses with no mailto: prefix, so getAddress returns them
     * unchanged.
     */
    public static final AppConfig contactEmail = new AppConfig("contact@vendor.example");
    public static final AppConfig salesContact = new AppConfig("sales@vendor.example");
    public static final AppConfig renewalEmail = new AppConfig("renewals@vendor.example");

    // Home page and online content
    public static final AppConfig INSTANCE = new AppConfig(SITE + "/");
    public static final AppConfig onlineSettings = new AppConfig(SITE + "/online-content/");

    /**
     * Display names of connection types, keyed by their technical label.
     */
    public static final Map<String, String> LABELS = Map.of(
            "DNS Seedlist (mongo+srv connections)", "DNS seedlist (SRV)");

    private final String url;

    public AppConfig(String url) {
        this.url = url;
    }

    /**
     * A copy with the query parameter appended (key and value URL-encoded).
     */
    public AppConfig withParam(String key, String value) {
        // Picks the joiner: with no "?" yet it is "?"; after a trailing "?" or "&" it is nothing;
        // otherwise it is "&". Example: withSource("a b") on a link with no query adds
        // "?utm_source=a+b", and a following withPage("c") adds "&utm_medium=c".
        final String separator = url.contains("?") ? (url.endsWith("?") || url.endsWith("&") ? "" : "&") : "?";
        // Keys are not checked for duplicates, so a parameter added twice appears twice.
        return new AppConfig(url + separator + encode(key) + "=" + encode(value));
    }

    /** Tracking tag: the part of the program the link is shown in. */
    public AppConfig withSection(String section) {
        return withParam("utm_content", section);
    }

    /** Tracking tag: the kind of place (dialog, page) the link is shown in. */
    public AppConfig withPage(String page) {
        return withParam("utm_medium", page);
    }

    /** Tracking tag: where the visit comes from. */
    public AppConfig withSource(String source) {
        return withParam("utm_source", source);
    }

    /** Tracking tag: the occasion the link was shown for. */
    public AppConfig withCampaign(String campaign) {
        return withParam("utm_campaign", campaign);
    }

    public String getUrl() {
        return url;
    }

    public String toUrl() {
        return url;
    }

    public String getValue() {
        return url;
    }

    /**
     * The e-mail address of an address entry.
     */
    public String getAddress() {
        // Removes a leading mailto: if there is one; otherwise returns the stored value as it is.
        return url.startsWith("mailto:") ? url.substring("mailto:".length()) : url;
    }

    /**
     * An SWT Link anchor to this URL with the given text.
     */
    public String toLink(String text) {
        // Builds an anchor for an SWT Link widget, which shows the text and reports the href when
        // the anchor is selected.
        return "<a href=\"" + url + "\">" + text + "</a>";
    }

    /**
     * Always returns the home constant, whichever instance it is called on.
     */
    public String getHomepageUrl() {
        return INSTANCE.url;
    }

    public String getIntelliShellTourUrl() {
        return INTELLISHELL_TUTORIAL.url;
    }

    public String getOnlineContentUrl() {
        return onlineSettings.url;
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        // The pattern match also rejects null, so equals(null) is false.
        return o instanceof AppConfig other && url.equals(other.url);
    }

    @Override
    public int hashCode() {
        // Matches equals, since both use only the stored string.
        return url.hashCode();
    }
}
