/*
 * Holds an index as two BSON documents, fields for the key pattern and options for everything
 * else, so toIndexSpec only has to join them. fromIndex splits a listIndexes entry into the two.
 * The typed getters and setters each read or write one option key through put, which removes the
 * key instead of storing null. getFields, getOptions and their setters convert whole documents to
 * and from DocumentField trees through CommandBuilder.
 */
package t3.eldanex.gui.index.model;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import app.utils.document.ObjectField;
import t3.utils.command.CommandBuilder;

/**
 * The definition of one index as the index editor edits it: the key fields (e.g. {"name": 1, "bio": "text"})
 * and the options (name, unique, sparse, hidden, TTL, partial filter, collation, text and geo options), kept
 * in the shape of the createIndexes command.
 */
public class IndexDefinitionModel {

    /** Entries of a listIndexes answer that are not options of a new index. */
    private static final List<String> NOT_OPTIONS = List.of("key", "v", "ns");

    /**
     * The key pattern; getKeys hands out this same document, so changes to it change the model.
     */
    private Document fields;
    /**
     * Holds only options that are set; a missing key means the default.
     */
    private Document options;

    public IndexDefinitionModel() {
        this(new Document(), new Document());
    }

    private IndexDefinitionModel(Document fields, Document options) {
        this.fields = fields;
        this.options = options;
    }

    /** The model of an existing index, from its entry in listIndexes. */
    public static IndexDefinitionModel fromIndex(Document index) {
        Document key = index.get("key", Document.class);
        // The name stays among the options, so an edited copy of an existing index keeps its name.
        Document options = new Document(index);
        NOT_OPTIONS.forEach(options::remove);
        return new IndexDefinitionModel(key == null ? new Document() : copyOf(key), copyOf(options));
    }

    private static Document copyOf(Document document) {
        // Round-trips through JSON so the copy shares no nested documents with the source.
        return Document.parse(document.toJson());
    }

    public IndexDefinitionModel copy() {
        return new IndexDefinitionModel(copyOf(fields), copyOf(options));
    }

    /** The spec of the index for createIndexes: {key: ..., name: ..., options...}. */
    public Document toIndexSpec() {
        // Both parts are copied, so later edits to the model don't change a spec already built;
        // key comes first, then the options in their stored order.
        Document spec = new Document("key", copyOf(fields));
        spec.putAll(copyOf(options));
        return spec;
    }

    // ------------------------------------------------------------------ fields and options as documents

    public DocumentField getFields() {
        return CommandBuilder.fromDocument(fields);
    }

    public void setFields(DocumentField fields) {
        // null resets to an empty key pattern rather than storing null.
        this.fields = fields == null ? new Document() : CommandBuilder.toDocument(fields);
    }

    /** The key fields with their index types (1, -1, "text", "2dsphere", "hashed"...). */
    public Document getKeys() {
        return fields;
    }

    public void setKeys(Document keys) {
        this.fields = keys == null ? new Document() : keys;
    }

    public DocumentField getOptions() {
        return CommandBuilder.fromDocument(options);
    }

    public void setOptions(DocumentField options) {
        this.options = options == null ? new Document() : CommandBuilder.toDocument(options);
    }

    // ------------------------------------------------------------------ options

    private void put(String key, Object value) {
        // Removing on null keeps unset options out of the spec entirely.
        if (value == null) {
            options.remove(key);
        } else {
            options.put(key, value);
        }
    }

    private Number number(String key) {
        // A value of any other type reads as unset.
        return options.get(key) instanceof Number n ? n : null;
    }

    private void putFlag(String key, boolean value) {
        // false removes the flag instead of storing false, so isUnique and the others read false
        // the same way as for an index that never had it.
        put(key, value ? Boolean.TRUE : null);
    }

    /** The index name; null lets the server name it after its keys. */
    public String getName() {
        return options.getString("name");
    }

    public void setName(String name) {
        // Blank names are dropped so the server picks the name; others are trimmed, e.g. " by_age
        // " is stored as "by_age".
        put("name", name == null || name.isBlank() ? null : name.trim());
    }

    public boolean isUnique() {
        return Boolean.TRUE.equals(options.get("unique"));
    }

    public void setUnique(boolean unique) {
        putFlag("unique", unique);
    }

    public boolean isSparse() {
        return Boolean.TRUE.equals(options.get("sparse"));
    }

    public void setSparse(boolean sparse) {
        putFlag("sparse", sparse);
    }

    public boolean isHidden() {
        return Boolean.TRUE.equals(options.get("hidden"));
    }

    public void setHidden(boolean hidden) {
        putFlag("hidden", hidden);
    }

    /** Seconds after which a document expires (TTL index), null when the index has no TTL. */
    public Long getExpireAfterSeconds() {
        Number value = number("expireAfterSeconds");
        // Any numeric type is read, e.g. an Integer 3600 comes back as 3600L.
        return value == null ? null : value.longValue();
    }

    public void setExpireAfterSeconds(Long seconds) {
        put("expireAfterSeconds", seconds);
    }

    public ObjectField getPartialFilterExpression() {
        Document filter = options.get("partialFilterExpression", Document.class);
        return filter == null ? null : CommandBuilder.fromDocument(filter);
    }

    public void setPartialFilterExpression(ObjectField filter) {
        put("partialFilterExpression", filter == null ? null : CommandBuilder.toDocument(filter));
    }

    public ObjectField getCollation() {
        Document collation = options.get("collation", Document.class);
        return collation == null ? null : CommandBuilder.fromDocument(collation);
    }

    public void setCollation(Document collation) {
        // An empty collation counts as none and is removed.
        put("collation", collation == null || collation.isEmpty() ? null : collation);
    }

    // ------------------------------------------------------------------ text options

    /** The field weights of a text index, in order, as integer field nodes. */
    public List<FieldNode> getWeights() {
        List<FieldNode> weights = new ArrayList<>();
        Document document = options.get("weights", Document.class);
        if (document != null) {
            // Keeps the stored order; numeric weights become int, e.g. 10.0 gives 10, while a
            // non-number is kept as it is.
            document.forEach((name, weight) -> weights.add(new FieldNode(name, FieldType.NUMBER_INT,
                    weight instanceof Number n ? n.intValue() : weight)));
        }
        return weights;
    }

    public void setWeights(List<FieldNode> weights) {
        Document document = new Document();
        if (weights != null) {
            for (FieldNode weight : weights) {
                // A name that appears twice keeps its last weight, in the place of its first.
                document.put(weight.getName(), weight.getValue());
            }
        }
        // An empty list removes the option.
        put("weights", document.isEmpty() ? null : document);
    }

    public String getDefaultLanguage() {
        return options.getString("default_language");
    }

    public void setDefaultLanguage(String language) {
        put("default_language", language);
    }

    public String getLanguageOverride() {
        return options.getString("language_override");
    }

    public void setLanguageOverride(String field) {
        // Same rule as setName: blank removes the option, and other values are trimmed.
        put("language_override", field == null || field.isBlank() ? null : field.trim());
    }

    public Integer getTextIndexVersion() {
        Number value = number("textIndexVersion");
        return value == null ? null : value.intValue();
    }

    /** A version of 0 or less (the "(default)" choice) removes the option. */
    public void setTextIndexVersion(int version) {
        put("textIndexVersion", version > 0 ? version : null);
    }

    // ------------------------------------------------------------------ geo options

    /** The lower bound of a 2d index ("min"). */
    public Double getLowerBound() {
        Number value = number("min");
        return value == null ? null : value.doubleValue();
    }

    public void setLowerBound(Double bound) {
        put("min", bound);
    }

    /** The upper bound of a 2d index ("max"). */
    public Double getUpperBound() {
        Number value = number("max");
        return value == null ? null : value.doubleValue();
    }

    public void setUpperBound(Double bound) {
        put("max", bound);
    }

    /** The bit precision of a 2d index ("bits"). */
    public Integer getBitPrecision() {
        Number value = number("bits");
        return value == null ? null : value.intValue();
    }

    public void setBitPrecision(Integer bits) {
        put("bits", bits);
    }

    public Integer getSphereVersion() {
        Number value = number("2dsphereIndexVersion");
        return value == null ? null : value.intValue();
    }

    public void setSphereVersion(Integer version) {
        put("2dsphereIndexVersion", version);
    }

    /** The bucket size of a geoHaystack index. */
    public Double getBucketSize() {
        Number value = number("bucketSize");
        return value == null ? null : value.doubleValue();
    }

    public void setBucketSize(Double size) {
        put("bucketSize", size);
    }
}
