package app.utils.document;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.pmw.tinylog.Logger;

import app.utils.Localizer;
import app.utils.ConnectionInfo;
import t3.utils.at.Annotation;
import t3.utils.bson.TextExtractor;

/**
 * Base class for all values in documents
 *
 * Field names are looked up by name in registerConverters.
 */
public class FieldNode {
    // path segment that stands for the root
    public final static String cqR = "$";

    // per-class extras, created lazily
    private Map cqS = null;

    /**
     * Keys come out in insertion order: type, name, value. The type is written as its description
     * and the value as-is, with no conversion.
     */
    public Map toMap() {
        Map map = new LinkedHashMap<>();
        map.put("type", type.getDescription());
        map.put("name", name);
        map.put("value", value);
        return map;
    }

    /**
     * Reads the three keys that toMap writes. The parent, root, flags, comment and extras stay at
     * their defaults. A non-String "type" or "name" entry throws ClassCastException.
     */
    public static FieldNode fromMap(Map map) {
        FieldType type = FieldType.fromString((String)map.get("type"));
        String name = (String)map.get("name");
        Object value = map.get("value");
        return new FieldNode(name, type, value);
    }


    protected String name;
    protected Object value;
    protected FieldType type;
    // document root
    protected DocumentField root = null;
    // parent node
    protected FieldNode parent = null;
    // flagged state
    protected boolean cqV = false;
    // dirty state
    protected boolean aac = false;
    // comment text
    protected String bEz = "";
    // schema
    protected ArrayField schema = null;
    // comparison state
    private SyncState cqX = SyncState.IDENTICAL;
    // annotation
    private Annotation cqY;
    // optional flag
    private boolean cqZ;
    // owner node
    private FieldNode cra;


    public FieldNode(String name, FieldType type) {
        this.name = name;
        this.type = type;
    }

    public FieldNode(String name, FieldType type, Object value) {
        this(name, type);
        this.value = value;
    }

    public FieldNode(FieldNode parent, String name, FieldType type) {
        this.parent = parent;
        this.root = parent == null ? null : parent.root;
        this.name = name;
        this.type = type;
    }

    public FieldNode(FieldNode parent, String name, FieldType type, Object value) {
        this.parent = parent;
        this.root = parent == null ? null : parent.root;
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public void setParent(FieldNode parent) {
        this.parent = parent;
        this.root = parent == null ? root : parent.root;
    }

    /**
     * find an extra
     *
     * @param clazz extra class
     * @return extra value
     */
    public Optional findExtra(Class clazz) {
        // The extras map is created lazily, so a node that never stored an extra reports empty
        // without allocating one.
        Object val = null;
        if (cqS != null)
            val = cqS.get(clazz);
        return Optional.ofNullable(val);
    }

    /**
     * find recursively in ancestors
     *
     * @param clazz extra class
     * @return extra value
     */
    public Optional findInAncestors(Class clazz) {
        // The search starts at this node, so its own extra shadows any ancestor's and the nearest
        // match wins.
        FieldNode walker = this;
        while(walker != null) {
            Optional extra = walker.findExtra(clazz);
            if (extra.isPresent())
                return extra;
            walker = walker.getParent();
        }
        return Optional.empty();
    }

    /**
     * compute and cache
     *
     */
    public Object computeExtra(Class clazz, Supplier fn) {
        // ConcurrentHashMap runs fn at most once per key while the key is absent. If fn returns
        // null, nothing is cached and null is returned.
        ensureExtras();
        Object val = cqS.computeIfAbsent(clazz, (c) -> {
            return fn.get();
        });
        return val;
    }

    /**
     * store an extra
     *
     */
    public void putExtra(Class clazz, Object val) {
        // ConcurrentHashMap rejects null keys and values, so clazz and val must both be non-null.
        ensureExtras();
        cqS.put(clazz, val);
    }

    /**
     * Synchronized so that two threads creating the map at once cannot each install their own map
     * and lose the other's entries.
     */
    private synchronized void ensureExtras() {
        if (cqS == null)
            cqS = new ConcurrentHashMap();
    }

    public FieldType getFieldType() {
        return type;
    }

    public void setFieldType(FieldType type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public Object evaluate(ConnectionInfo from) {
        return from.resolveValue(this);
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FieldNode getParent() {
        return parent;
    }

    public FieldNode getTopAncestor() {
        FieldNode top = this;
        while(top != null && top.getParent() != null) {
            top = top.getParent();
        }
        return top;
    }

    /**
     * see if a field repeats
     *
     * @return true if repeating
     */
    public boolean isRepeating() {
        return false;
    }

    public boolean hasAncestor(FieldNode candidate) {
        // Starts at the parent, so a node is never its own ancestor. Nodes are compared by
        // identity, not by equals.
        FieldNode p = this.parent;
        while(p != null) {
            if (p == candidate)
                return true;
            p = p.parent;
        }
        return false;
    }

    public int getSize() {
        return 0;
    }

    public FieldNode getChild(String name) {
        return null;
    }

    /**
     * all fields that have the same parent as this (excluding this, but including arrays and objects)
     *
     * @return iterable set
     */
    public Collection getSiblings() {
        Collection nodes = new ArrayList();
        // Siblings come from the parent's getChildren, so a node with a base-class parent has
        // none. This node is excluded by identity.
        for (FieldNode f : (List<FieldNode>) parent.getChildren()) {
            if (f instanceof FieldNode && f != this)
                nodes.add(f);
        }
        return nodes;
    }

    public boolean isFlagged() {
        return cqV;
    }

    public void setFlagged(boolean flagged) {
        this.cqV = flagged;
    }

    public boolean isDirty() {
        return aac;
    }

    public void setDirty(boolean dirty) {
        this.aac = dirty;
    }

    public String getComment() {
        return bEz;
    }

    public void setComment(String comment) {
        this.bEz = comment;
    }

    public DocumentField getRootNode() {
        return root;
    }

    /**
     * Null when no root document is attached.
     */
    public Object getRootStart() {
        if (root != null)
            return root.getChild();
        return null;
    }

    public Object getRootEnd() {
        if (root != null)
            return root.getChildValue();
        return null;
    }


    public Object evaluateRoot(ConnectionInfo info) {
        DocumentField start = root;
        if(start != null)
            return start.resolve(info);
        return null;
    }

    /**
     * build a map based path
     *
     * @return absolute dotted path
     */
    public String getPath() {
        // Walks up until a DocumentField and leaves that node out. For example, "city" under
        // "address" under a document gives "address.city". A node without a parent yields just its
        // name.
        StringBuilder path = new StringBuilder(name);
        FieldNode f = parent;
        while(f != null && !(f instanceof DocumentField)) {
            path.insert(0, '.');
            path.insert(0, f.name);
            f = f.parent;
        }
        return path.toString();
    }

    /**
     * get all node names  (upto root)
     *
     * @return list of names (upto root)
     */
    public List getPathNames() {
        // Same walk as getPath, giving names in root-first order with this node's name last.
        ArrayList<String> path = new ArrayList();
        path.add(name);
        FieldNode f = parent;
        while(f != null && !(f instanceof DocumentField)) {
            path.add(0, f.name);
            f = f.parent;
        }
        return path;
    }

    /**
     * get all nodes (upto root)
     *
     * @return list of nodes
     */
    public List getPathNodes() {
        // Root-first order, ending with this node; the DocumentField itself is not included.
        ArrayList<FieldNode> path = new ArrayList();
        path.add(this);
        FieldNode f = parent;
        while(f != null && !(f instanceof DocumentField)) {
            path.add(0,f);
            f = f.parent;
        }
        return path;
    }

    public boolean isChildOfDocument() {
        return parent != null && parent.getFieldType() == FieldType.DOCUMENT;
    }

    public boolean isRootPath() {
        // False whenever no root is attached, whatever the path.
        String path = getPath();
        if (getRootNode() == null)
            return false;
        return path.equals(getRootNode().getKey());
    }

    public boolean isChildOfArray() {
        return parent != null && parent.getFieldType() == FieldType.ARRAY;
    }

    /**
     * The nearest array this field lies in, or null when no ancestor is an array.
     */
    public ArrayField getEnclosingArray() {
        for (FieldNode f = parent; f != null; f = f.parent) {
            if (f instanceof ArrayField)
                return (ArrayField)f;
        }
        return null;
    }

    public ArrayField getSchema() {
        return schema;
    }

    public SyncState getComparison() {
        return cqX;
    }

    public void setComparison2(SyncState comparison) {
        this.cqX = comparison;
    }

    public Annotation getAnnotation() {
        return cqY;
    }

    public void setAnnotation(Annotation an) {
        this.cqY = an;
    }

    public void setComparison(SyncState sc) {
        this.cqX = sc;
    }

    /**
     * Sets the comparison state; containers pass it on to their children.
     */
    public void setSyncState(SyncState sync) {
        setComparison(sync);
    }

    /**
     * Copy of this field and everything below it; leaves share their value with the original.
     */
    public FieldNode copy() {
        return copyShallow();
    }

    public FieldNode getOwner() {
        return cra;
    }

    public void setOwner(FieldNode owner) {
        this.cra = owner;
    }

    public boolean isOptional() {
        return cqZ;
    }

    public void setOptional(boolean optional) {
        this.cqZ = optional;
    }

    /**
     * resolve path by field names (from index to end)
     *
     * @param path given path (from this)
     * @param from start index
     * @return target or null
     */
    public FieldNode resolveFrom(List path, int from) {
        return resolvePath(path, from, path.size());
    }

    /**
     * resolve path by field names (from index to index)
     *
     * @param path given path (from this)
     * @param from start index
     * @param to   end index
     * @return target or null
     */
    public FieldNode resolvePath(List path, int from, int to) {
        // A null path yields this node. Compare resolve(String), which yields null for a null
        // path.
        if (path == null)
            return this;
        FieldNode node = this;
        // Clamped so that an end index past the list is harmless. If from >= to, this node comes
        // back unchanged.
        to = Math.min(path.size(), to);
        for (int i = from; i < to; i++) {
            FieldNode p = (FieldNode)path.get(i);
            // Each step matches the element's name, then its type. Array children are looked up by
            // treating the name as an index.
            if (node instanceof ObjectField)
                node = node.getChild(p.name);
            else if (node instanceof ArrayField)
                node = ((ArrayField)node).getByIndex(p.name);
            else
                node = null;
            // fail if not found
            if (node == null)
                break;
            // or not the same type
            if (node.getFieldType() != p.type) {
                // A node found by name but holding a different FieldType counts as not found.
                node = null;
                break;
            }
        }
        return node;
    }

    /**
     * bind path to docids given as list (root field will be included as $ in first position)
     *
     * @param path given path (from this)
     * @return target or null
     */
    public FieldNode resolveSegments(List path) {
        // An empty list yields this node. A "$" segment is skipped wherever it appears, not only
        // first. If the walk reaches a leaf before the last segment, the result is null.
        if (path.isEmpty())
            return this;
        FieldNode node = this;
        for (int i = 0; i < path.size(); i++) {
            String p = (String)path.get(i);
            // skip the root segment
            if (p.equals(FieldNode.cqR))
                continue;
            if (node instanceof ObjectField)
                node = node.getChild(p);
            else if (node instanceof ArrayField)
                node = ((ArrayField)node).getByIndex(p);
            else
                node = null;
            // fail if not found
            if (node == null)
                break;
        }
        return node;
    }

    /**
     * bind path to docids given as string
     *
     * @param path given path (from this)
     * @return target or null
     */
    public FieldNode resolve(String path) {
        if (path == null)
            return null;
        // Splits on a literal dot, so "$" alone resolves to this node and "$.a.0" to index "0" of
        // child "a". String.split drops trailing empty segments, so "a.b." acts like "a.b".
        return resolveSegments(Arrays.asList(path.split("\\.")));
    }

    /**
     * get value at a given dotted path
     *
     * @param path dotted path
     * @return value or null
     */
    public Object getValueAt(String path) {
        if (path == null)
            return null;
        // Returns null both for a missing node and for a node whose value is null, so callers
        // cannot tell the two apart.
        FieldNode node = resolveSegments(Arrays.asList(path.split("\\.")));
        if (node == null)
            return null;
        return node.getValue();
    }

    /**
     * find the one side root if any
     *
     * @return root node
     */
    public FieldNode getOneSideRoot() {
        // Only applies to states in ONE_SIDE_ONLY. It climbs while the parent has exactly the same
        // state and returns the highest node in that unbroken run. Any other state yields null.
        if (cqX != null && SyncState.ONE_SIDE_ONLY.contains(cqX)) {
            FieldNode walker = this;
            while(walker.parent != null && cqX.equals(walker.parent.cqX))
                walker = walker.parent;
            return walker;
        }
        return null;
    }

    /**
     * check if values are the same
     *
     * @param other other value to check
     * @return true if the values are equal
     */
    public boolean valueEquals(FieldNode other) {
        if (other == null)
            return false;

        // Pattern and byte[] do not define value equality, so patterns are compared by flags plus
        // source and arrays by content. Two null values are equal.
        if (value instanceof Pattern) {
            if (!(other.value instanceof Pattern))
                return false;
            Pattern p1 = (Pattern)value;
            Pattern p2 = (Pattern)other.value;
            return p1.flags() == p2.flags() && p1.pattern().equals(p2.pattern());
        } else if (value instanceof byte[]) {
            if (!(other.value instanceof byte[]))
                return false;
            return Arrays.equals((byte[])value, (byte[])other.value);
        }
        return Objects.equals(value, other.value);
    }

    public boolean isEmpty() {
        // Only null, the empty string, an empty Object[] and an empty Collection count as empty.
        // Zero, false and an empty primitive array such as byte[] count as having a value.
        if (value == null)
            return true;
        if (value instanceof String)
            return ((String)value).isEmpty();
        if (value instanceof Object[])
            return ((Object[])value).length == 0;
        if (value instanceof Collection)
            return ((Collection)value).isEmpty();
        return false;
    }

    /**
     * The value as display text; an unset value gives the empty string.
     */
    public String getStringValue() {
        return value == null ? "" : value.toString();
    }

    public final boolean hasValue() {
        return !isEmpty();
    }

    /**
     * Truthy the way the server's expressions read a value: anything but null, false and zero. An empty
     * document, array or string counts as true.
     */
    public boolean isTruthy() {
        if (value == null || Boolean.FALSE.equals(value))
            return false;
        if (value instanceof Number)
            return ((Number)value).doubleValue() != 0;
        return true;
    }

    @Override
    public String toString() {
        // Prints "null" rather than throwing when there is no value.
        if (value == null)
            return "null";
        return value.toString();
    }

    /**
     * override this to return linked children
     *
     * @return list of children
     */
    public List getChildren() {
        return Lists.newArrayList();
    }

    public List getDescendants() {
        // Pre-order: this node first, then each subtree in getChildren order.
        return Lists.newArrayList(new NodeTraverser(this).preOrderTraversal(this));
    }

    public List getLeaves() {
        List list = new ArrayList();
        // Containers recurse into their children, so a container with no children adds nothing.
        // Every type except DOCUMENT, ARRAY and OBJECT counts as a leaf.
        if (!isPrimitive()) {
            List<FieldNode> kids = getChildren();
            for (FieldNode f : kids) {
                list.addAll(f.getLeaves());
            }
        } else {
            list.add(this);
        }
        return list;
    }

    /**
     * see if self is the root
     *
     * @return test
     */
    public boolean isSelfRoot() {
        return getRootNode() == this;
    }

    public boolean isPrimitive() {
        return !getFieldType().equals(FieldType.DOCUMENT) && !getFieldType().equals(FieldType.ARRAY) && !getFieldType().equals(FieldType.OBJECT);
    }

    private String toText(boolean caseSen) {
        String text = new TextExtractor().extract(this);
        // Locale.ROOT keeps lowercasing independent of the default locale. The query is lowered
        // the same way, so both sides match.
        if (!caseSen)
            text = text.toLowerCase(Locale.ROOT);
        return text;
    }

    public Object applyToText(String query, boolean caseSen, TextFunction fn) {
        String target = query;
        if (!caseSen)
            target = target.toLowerCase(Locale.ROOT);
        return fn.apply(target, toText(caseSen));
    }

    public boolean containsText(String query, boolean caseSen) {
        try {
            // Any exception from text extraction or the comparison is reported as no match.
            return (boolean)applyToText(query, caseSen, (q, x) -> x.contains(q));
        } catch (Exception e) {
            return false;
        }
    }

    public List findTexts(String query, boolean caseSen) {
        List hits = new ArrayList();
        // A blank query returns an empty list without extracting any text.
        if (StringUtils.isBlank(query))
            return hits;
        try {
            return (List)applyToText(query, caseSen, (q, x) -> Localizer.findOccurrences(x, q));
        } catch (Exception e) {
            return hits;
        }
    }

    public List findMatches(String regex, boolean caseSen) {
        List hits = new ArrayList();
        if (StringUtils.isBlank(regex))
            return hits;
        Pattern pattern;
        // An invalid regex throws PatternSyntaxException here, outside the try.
        // UNICODE_CHARACTER_CLASS also turns on Unicode case folding for the insensitive variant.
        if (caseSen)
            pattern = Pattern.compile(regex, Pattern.UNICODE_CHARACTER_CLASS);
        else
            pattern = Pattern.compile(regex, Pattern.UNICODE_CHARACTER_CLASS | Pattern.CASE_INSENSITIVE);
        TextExtractor zer = new TextExtractor();
        try {
            Matcher m = pattern.matcher(zer.extract(this));
            while(m.find()) {
                // Offsets run from start inclusive to end exclusive, taken from the extracted text
                // in its original case. For example, "ab" in "xabx" gives (1, 3).
                hits.add(new Pair(m.start(), m.end()));
            }
        } catch (Exception e) {
            // keep the hits found so far
        }
        // If extraction or matching throws, the matches found up to that point are still returned.
        return hits;
    }

    /**
     * shallow copy for list generation
     *
     * @return copy
     */
    public FieldNode copyShallow() {
        // Only name, type and value are copied; the value is shared by reference. Parent, root,
        // flags, comment and extras start at their defaults.
        FieldNode copy = new FieldNode(name, type);
        copy.value = value;
        return copy;
    }

    public static void registerConverters(XStream xs) {
        // aliases for the serialized class and field names
        xs.aliasType("t3.utils.document.h", FieldNode.class);
        // Field names are looked up reflectively, so renaming a field makes registration throw.
        // The exception is logged and every alias after it is skipped.
        try {
            xs.aliasField("bgh",  FieldNode.class, FieldNode.class.getDeclaredField("cqR").getName());
            xs.aliasField("bgi",  FieldNode.class, FieldNode.class.getDeclaredField("cqS").getName());
            xs.aliasField("bgj",  FieldNode.class, FieldNode.class.getDeclaredField("root").getName());
            xs.aliasField("bgk",  FieldNode.class, FieldNode.class.getDeclaredField("parent").getName());
            xs.aliasField("bgl",  FieldNode.class, FieldNode.class.getDeclaredField("cqV").getName());
            xs.aliasField("wB", FieldNode.class, FieldNode.class.getDeclaredField("aac").getName());
            xs.aliasField("bgm",  FieldNode.class, FieldNode.class.getDeclaredField("bEz").getName());
            xs.aliasField("bgn",  FieldNode.class, FieldNode.class.getDeclaredField("schema").getName());
            xs.aliasField("bgo",  FieldNode.class, FieldNode.class.getDeclaredField("cqX").getName());
            xs.aliasField("bgp",  FieldNode.class, FieldNode.class.getDeclaredField("cqY").getName());
            xs.aliasField("bgq",  FieldNode.class, FieldNode.class.getDeclaredField("cqZ").getName());
            xs.aliasField("bgr",  FieldNode.class, FieldNode.class.getDeclaredField("cra").getName());
            xs.aliasField("bhj",  FieldNode.class, FieldNode.class.getDeclaredField("cqR").getName());
            xs.aliasField("bhk",  FieldNode.class, FieldNode.class.getDeclaredField("cqS").getName());
            xs.aliasField("bhl",  FieldNode.class, FieldNode.class.getDeclaredField("root").getName());
            xs.aliasField("bhm",  FieldNode.class, FieldNode.class.getDeclaredField("parent").getName());
            xs.aliasField("bhn",  FieldNode.class, FieldNode.class.getDeclaredField("cqV").getName());
            xs.aliasField("wQ", FieldNode.class, FieldNode.class.getDeclaredField("aac").getName());
            xs.aliasField("bho",  FieldNode.class, FieldNode.class.getDeclaredField("bEz").getName());
            xs.aliasField("bhp",  FieldNode.class, FieldNode.class.getDeclaredField("schema").getName());
            xs.aliasField("bhq",  FieldNode.class, FieldNode.class.getDeclaredField("cqX").getName());
            xs.aliasField("bhr",  FieldNode.class, FieldNode.class.getDeclaredField("cqY").getName());
            xs.aliasField("bhs",  FieldNode.class, FieldNode.class.getDeclaredField("cqZ").getName());
            xs.aliasField("bht",  FieldNode.class, FieldNode.class.getDeclaredField("cra").getName());
            xs.aliasField("bhL",  FieldNode.class, FieldNode.class.getDeclaredField("cqR").getName());
            xs.aliasField("bhM",  FieldNode.class, FieldNode.class.getDeclaredField("cqS").getName());
            xs.aliasField("bhN",  FieldNode.class, FieldNode.class.getDeclaredField("root").getName());
            xs.aliasField("bhO",  FieldNode.class, FieldNode.class.getDeclaredField("parent").getName());
            xs.aliasField("bhP",  FieldNode.class, FieldNode.class.getDeclaredField("cqV").getName());
            xs.aliasField("wR", FieldNode.class, FieldNode.class.getDeclaredField("aac").getName());
            xs.aliasField("bhQ",  FieldNode.class, FieldNode.class.getDeclaredField("bEz").getName());
            xs.aliasField("bhR",  FieldNode.class, FieldNode.class.getDeclaredField("schema").getName());
            xs.aliasField("bhS",  FieldNode.class, FieldNode.class.getDeclaredField("cqX").getName());
            xs.aliasField("bhT",  FieldNode.class, FieldNode.class.getDeclaredField("cqY").getName());
            xs.aliasField("bhU",  FieldNode.class, FieldNode.class.getDeclaredField("cqZ").getName());
            xs.aliasField("bhV",  FieldNode.class, FieldNode.class.getDeclaredField("cra").getName());
        } catch(NoSuchFieldException e) {
            Logger.error(e, "Field not found");
        }
    }
}
