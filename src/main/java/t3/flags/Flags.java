/*
 * Maps each restore option to its command line spelling; callers build the mongorestore arguments
 * through getFlag, so renaming a constant does not change the option it emits.
 */
package t3.flags;

/**
 * Command line options of mongorestore that the import of BSON dumps and archives sets.
 */
public enum Flags {
    ARCHIVE("--archive"),
    GZIP("--gzip"),
    DB("--db"),
    COLLECTION("--collection"),
    NS_INCLUDE("--nsInclude"),
    NS_EXCLUDE("--nsExclude"),
    NS_FROM("--nsFrom"),
    NS_TO("--nsTo"),
    DROP("--drop");

    private final String flag;

    Flags(String flag) {
        this.flag = flag;
    }

    /** The option as written on the command line, e.g. {@code --collection}. */
    public String getFlag() {
        return flag;
    }
}
