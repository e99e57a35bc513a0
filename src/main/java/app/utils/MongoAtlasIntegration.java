/*
 * A single-instance holder for one fixed link string.
 */
package app.utils;

/**
 * The link the Quickstart page offers for creating a free MongoDB Atlas cluster.
 */
public enum MongoAtlasIntegration {
    INSTANCE;

    private static final String LINK_URL = "https://links.example/quickstart-mongodb-atlas";

    public String getLinkUrl() {
        return LINK_URL;
    }
}
