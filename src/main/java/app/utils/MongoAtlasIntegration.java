package app.utils;

public class MongoAtlasIntegration {
}
