/*
 * Lists the import formats a user can pick, each with a short title, a longer description and the
 * FeatureGate that controls it. Several descriptions embed the application name and contain
 * explicit line breaks. getAppFeature maps a format to its application Feature through that gate
 * instead of storing the feature on the enum.
 */
package t3.utils.export.importer;

import t3.task.feature.FeatureGate;
import app.utils.AppRuntime;
import app.utils.Feature;

public enum ImportType {

	/**
	 * The application name is read once, when the enum constants are initialized, so the texts
	 * keep whatever AppRuntime.getAppName returned at that moment.
	 */
	JSON("JSON - MongoDB Shell, " + AppRuntime.getAppName() + ", mongoexport",
		"Import collections from JSON formatted files created with " + AppRuntime.getAppName() + " or 'mongoexport' compatible tools.",
		FeatureGate.JSON_IMPORT),
	CSV("CSV",
		"Import a collection from a CSV formatted file created with " + AppRuntime.getAppName() + " or other applications like MS Excel. You will be able to preview\n" +
		"the imported data as well as configure the import process.",
		FeatureGate.CSV_IMPORT),
	SQL("SQL database",
		"Import data from a live SQL database.",
		FeatureGate.SQL_IMPORT),
	BSON_FOLDER("BSON - mongodump folder",
		"Import databases and collections from a mongodump folder created with " + AppRuntime.getAppName() + " or MongoDB's 'mongodump' command-line\n" +
		"tool using the 'mongorestore' executable. It expects a dump root folder with a subfolder for each database containing two files per\n" +
		"collection: 'collection.bson' and 'collection.metadata.json', or 'collection.bson.gz' and 'collection.metadata.json.gz' if compression\n" +
		"was used. Additionally, an 'option.bson' file generated with 'oplog.bson' can exist in the root folder.",
		FeatureGate.BSON_FOLDER_IMPORT),
	BSON_ARCHIVE("BSON - mongodump archive",
		"Import databases and collections from a mongodump archive file created with " + AppRuntime.getAppName() + " or MongoDB's 'mongodump --archive'\n" +
		"command line tool using the 'mongorestore' executable. Please note that the content of a mongodump archive cannot be browsed.\n" +
		"It is still possible to select any single database or collection (if available).",
		FeatureGate.BSON_ARCHIVE_IMPORT),
	COLLECTION("Another collection",
		"Import data from another collection, allowing you to specify how duplicates are handled.",
		FeatureGate.COLLECTION_IMPORT);

	private final String           descriptionTitle;
	private final String           descriptionExtra;
	/**
	 * Holds the FeatureGate given as the third constructor argument; getTaskType returns it
	 * unchanged.
	 */
	private final FeatureGate taskType;


	ImportType(String title, String extra, FeatureGate type) {

		descriptionTitle = title;
		descriptionExtra = extra;
		taskType = type;
	}


	public String getDescriptionTitle() {
		return descriptionTitle;
	}


	public String getDescriptionExtra() {
		return descriptionExtra;
	}


	/**
	 * Delegates to the gate, so every format's feature follows whatever its FeatureGate reports.
	 */
	public Feature getAppFeature() {
		return taskType.getAppFeature();
	}


	public FeatureGate getTaskType() {
		return taskType;
	}

}
