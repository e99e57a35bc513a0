/*
 * Extends RestoreOptions with typed reads of the namespace flags. Instances are built either from
 * a ready option list or from a source and target namespace. The target comes from --db and
 * --collection; getSelections keeps only the flags that choose what is restored, in their original
 * order.
 */
package t3.utils.export.formatoptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import t3.flags.Flags;

/**
 * The mongorestore options of a BSON import (a dump folder or an archive): the namespaces it
 * selects and where they go.
 */
public class FormatOptions extends RestoreOptions {

    /**
     * The four flags that select namespaces. getSelections filters on exactly these.
     */
    private static final Set<String> SELECTION_FLAGS = Set.of(Flags.DB.getFlag(), Flags.COLLECTION.getFlag(),
            Flags.NS_INCLUDE.getFlag(), Flags.NS_EXCLUDE.getFlag());

    public FormatOptions(List<Option> options) {
        super(options);
    }

    /**
     * One collection of a dump folder restored to the given target; a different target name is
     * mapped with --nsFrom/--nsTo.
     */
    public FormatOptions(String sourceDatabase, String sourceCollection, String targetDatabase, String targetCollection) {
        super(collectionOptions(sourceDatabase, sourceCollection, targetDatabase, targetCollection));
    }

    private static List<Option> collectionOptions(String sourceDatabase, String sourceCollection,
            String targetDatabase, String targetCollection) {
        List<Option> options = new ArrayList<>();
        // --db and --collection always name the target. The source appears only through --nsFrom
        // when the names differ.
        options.add(new Option(Flags.DB.getFlag(), targetDatabase));
        options.add(new Option(Flags.COLLECTION.getFlag(), targetCollection));
        String from = sourceDatabase + "." + sourceCollection;
        String to = targetDatabase + "." + targetCollection;
        // For example, shop.orders to shop.orders gives only --db shop --collection orders, while
        // shop.orders to shop.orders2 also adds --nsFrom shop.orders --nsTo shop.orders2.
        if (!Objects.equals(from, to)) {
            options.add(new Option(Flags.NS_FROM.getFlag(), from));
            options.add(new Option(Flags.NS_TO.getFlag(), to));
        }
        return options;
    }

    /** The target database (--db). */
    public String getDatabase() {
        return valueOf(Flags.DB.getFlag());
    }

    /** The target collection (--collection). */
    public String getCollection() {
        return valueOf(Flags.COLLECTION.getFlag());
    }

    /** The options that select what is restored (--db, --collection, --nsInclude, --nsExclude). */
    public List<Option> getSelections() {
        // The result keeps the options' order and, coming from Stream.toList, cannot be modified.
        return allOptions().stream().filter(o -> SELECTION_FLAGS.contains(o.flag())).toList();
    }

    /** True when an archive file is restored (--archive). */
    public boolean isArchive() {
        // Only the presence of the flag counts, whatever its value.
        return findOption(Flags.ARCHIVE.getFlag()).isPresent();
    }
}
