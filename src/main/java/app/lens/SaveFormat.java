package app.lens;

/**
 * The format of the source file of a 3T Lens import task.
 */
public enum SaveFormat {

	 /**
	  * The JSON file.
	  */
	 JSON,

	 /**
	  * The CSV file.
	  */
	 CSV,

	 /**
	  * The BSON archive.
	  */
	 BSON
}
