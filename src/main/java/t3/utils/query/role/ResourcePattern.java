/*
 * Describes what a privilege applies to: the whole cluster, any resource, or a database and
 * collection pair. The setters keep these forms apart. Turning on cluster or anyResource clears
 * the other flag and empties both names, and setting a non-empty database or collection clears
 * both flags. Instances come only from the three static factories.
 */
package t3.utils.query.role;

public class ResourcePattern implements Cloneable {

    protected boolean cluster;

    protected boolean anyResource;

    protected String database;

    protected String collection;

    public static ResourcePattern forCluster() {
        ResourcePattern result = new ResourcePattern();
        result.setCluster(true);
        return result;
    }

    public static ResourcePattern forAnyResource() {
        ResourcePattern result = new ResourcePattern();
        result.setAnyResource(true);
        return result;
    }

    public static ResourcePattern forCollection(String database, String collection) {
        ResourcePattern result = new ResourcePattern();
        result.setDatabase(database);
        result.setCollection(collection);
        return result;
    }

    /**
     * All factories start from both flags off and empty names, then apply a single setter.
     */
    private ResourcePattern() {
        this.cluster = false;
        this.anyResource = false;
        this.database = "";
        this.collection = "";
    }

    public boolean isCluster() {
        return this.cluster;
    }

    /**
     * setCluster(false) changes nothing else, which can leave both flags off with empty names.
     */
    public void setCluster(boolean value) {
        this.cluster = value;
        if(this.cluster) {
            this.anyResource = false;
            this.database = "";
            this.collection = "";
        }

    }

    public boolean isAnyResource() {
        return this.anyResource;
    }

    public void setAnyResource(boolean anyResource) {
        this.anyResource = anyResource;
        if(this.anyResource) {
            this.cluster = false;
            this.database = "";
            this.collection = "";
        }

    }

    public String getDatabase() {
        return this.database;
    }

    public void setDatabase(String value) {
        // Null is stored as "", so getDatabase never returns null; an empty value leaves the flags
        // as they are.
        this.database = value != null?value:"";
        if(this.database.length() > 0) {
            this.cluster = false;
            this.anyResource = false;
        }

    }

    public String getCollection() {
        return this.collection;
    }

    public void setCollection(String value) {
        this.collection = value != null?value:"";
        if(this.collection.length() > 0) {
            this.cluster = false;
            this.anyResource = false;
        }

    }

    public String toShortString() {
        // For example, database sales and collection orders give DB: "sales" Coll: "orders".
        return this.isCluster()?"Cluster":(this.isAnyResource()?"anyResource":String.format("DB: \"%s\" Coll: \"%s\"", new Object[]{this.database, this.collection}));
    }

    public Object clone() throws CloneNotSupportedException {
        // A shallow copy is enough because the fields are booleans and immutable strings.
        ResourcePattern result = (ResourcePattern)super.clone();
        return result;
    }
}
