package app.utils.document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import app.utils.DefaultValueMap;

/**
 * The purpose of the FieldTreeBuilder is to build a tree of the fields provided
 * from a Mongo query on a document using dot notation for fields to
 * show sub-documents and sub-arrays, when included, and still require that it
 * is a valid tree structure with all desired fields and nothing else.
 */

public class FieldTreeBuilder {

  // CAPTURE GROUPS:
  // 1. FIRST SEGMENT
  // 2. REST OF PATH INCL. OTHER SEGMENTS AND DELIMITERS
  private static final Pattern firstSegmentPattern = Pattern.compile("^([^.]+)[.](.+)$");

  // EXACT PATTERN:
  // "^([^.$][^.]*([.]([0-9]+))*)?$"
  private static final Pattern validNamePattern = Pattern.compile(
      "^"
      + "([^.$]" // cannot start with a period or a dollar sign
      +     "[^.]*" // cannot contain periods
      + "(" // optional group in the case of an array of array
      +   "[.]([0-9]+)" // a list of arrays
      + ")*"
      + ")?$"
  );// Dot-separated path made up only of integers
  /**
   * Matches only digit segments joined by single dots: "0" and "3.12" match, while "0.a" and "1."
   * do not.
   */
  private static final Pattern numericPathPattern =
      Pattern.compile("^[0-9]+([.]([0-9]+))*$");

  // EXACT PATTERN:
  // ^([^.$][^.]*([.]([^.$][^.]*))*)?$
  private static final Pattern validPathPattern = Pattern.compile("^"
      + "([^.$]" // cannot start with a period or a dollar sign
      +     "[^.]*" // cannot contain periods
      + "(" // optional group of further segments
      +   "[.]([^.$][^.]*)" // each segment cannot start with a dollar sign
      + ")*"
      + ")?$"
  );

  // -- FIELD NAME VALIDATION --

  /**
   * Set of compiled options for methods in {@link FieldTreeBuilder}
   */
  protected final ArrayOptionsProvider options;
  /**
   * Should array segments of the form `.0.1` be detected?
   */
  protected final boolean detectArrays;
  public FieldTreeBuilder(final ArrayOptionsProvider options) {
    this.options = options;
    // Only DO_NOT_DETECT turns off recognition of numeric segments; every other mode detects
    // arrays.
    this.detectArrays = options.getArrayMode() != ArrayMode.DO_NOT_DETECT;
  }

  public ArrayOptionsProvider getOptions() {
    return options;
  }
  private static boolean isNumericPath(final String path) {
    // The pattern is anchored at both ends, so find() requires the whole path to match.
    return numericPathPattern.matcher(path).find();
  }

  /**
   * Returns a set containing all the distinct delimited proper prefixes of
   * the argument.
   *
   * For example, passing {@code "foo.bar.baz"} to this method will return
   * the set {@code {"foo", "foo.bar"}}.
   *
   * @param path delimited path for segment based queries
   * @return all distinct proper prefixes of the path
   */
  static Set<String> prefixesOf(final String path) {
    // "a.b.c" gives {"a", "a.b"}. A name with no dot gives an empty set, since firstSegmentPattern
    // needs text on both sides of a dot.
    final Set<String> prefixes = new HashSet<>();
    String prefix = "";
    String remaining = path;
    Matcher m;

    map_dot_notation:
    while (remaining != null) {
      // Group 1 is the first segment and group 2 the rest. "a." does not match, so a trailing dot
      // ends the loop.
      m = firstSegmentPattern.matcher(remaining);
      if (m.find()) {
        final String segment = m.group(1);
        remaining = m.group(2);
        prefix += (prefix.isEmpty() ? segment : "." + segment);
        prefixes.add(prefix);
      } else {
        break map_dot_notation;
      }
    }
    return prefixes;
  }

  /**
   * Finds all collisions of distinct prefixes amongst field names
   * in dot notation.
   *
   * @param fieldNames
   *    designed to be able to take a stream of `unwind` paths or field names
   * @param checkPrefixes
   *    whether this method should check for collisions with prefixes.
   *    when true, this method is checking for possibly re-typed objects.
   *    when false, this method is only checking for duplicate field names
   * @return
   *    a set containing all the colliding field names
   */
  static Set<String> findCollisions(final Stream<String> fieldNames, final boolean checkPrefixes) {
    final Set<String> banned = new HashSet<>();
    final Set<String> forbidden = new HashSet<>();
    // use linked to preserve the order of the inserted keys
    final LinkedHashSet<String> collisions = new LinkedHashSet<>();
    // Reverse order puts "a.b" ahead of "a", so "a" is already in forbidden when it arrives. For
    // ["x", "a", "x", "a.b"] the result is {"x", "a"}, in that order.
    fieldNames.sorted(Comparator.reverseOrder())
        .forEach(field -> {
          // A second copy of any name is a collision, whatever checkPrefixes says.
          if (banned.contains(field) || forbidden.contains(field)) {
            collisions.add(field);
          } else {
            banned.add(field);
            // check for type collisions down the tree
            if (checkPrefixes) {
              final Set<String> prefixes = prefixesOf(field);
              if (prefixes.stream().anyMatch(banned::contains)) {
                collisions.add(field);
              } else {
                // Prefixes of an accepted name may not appear as field names of their own.
                forbidden.addAll(prefixes);
              }
            }
          }
        });
    return collisions;
  }

  /**
   * Ensure that each field name is a valid field name for MongoDB, based
   * on the options provided to this {@code FieldTreeBuilder}.
   *
   * @param fieldNames field names to be validated
   * @throws InvalidFieldNamesException if provided field names are invalid.
   */
  public void validateNames(final Collection<String> fieldNames)
  throws InvalidFieldNamesException
  {
    // Works on a copy so removeAll does not touch the caller's collection. removeAll also drops
    // every duplicate of a rejected name.
    final Collection<String> fields = new ArrayList<>(fieldNames);
    final boolean allowSubs = this.options.isIncludeSubs();
    final List<String> invalidDollaredFields =
        fields.stream().filter(field -> field.startsWith("$")).collect(Collectors.toList());
    fields.removeAll(invalidDollaredFields);

    List<String> invalidDottedFields = Collections.emptyList();
    List<String> invalidPathFields = Collections.emptyList();
    // Without sub-documents but with array detection, only numeric segments may follow the first
    // one: "tags.0.1" passes and "a.b" fails.
    if (this.detectArrays && !allowSubs) {
      invalidPathFields = fields.stream()
                                .filter(field -> !validNamePattern.matcher(field).find())
                                .collect(Collectors.toList());
      fields.removeAll(invalidPathFields);
    } else if (!allowSubs) {
      invalidDottedFields =
          fields.stream().filter(field -> field.contains(".")).collect(Collectors.toList());
      fields.removeAll(invalidDottedFields);
    } else {
      // With sub-documents, every segment must be non-empty and must not start with '$'. Failures
      // are reported under the '$' message.
      fields.stream().filter(field -> !validPathPattern.matcher(field).find())
            .forEach(invalidDollaredFields::add);
      fields.removeAll(invalidDollaredFields);
    }

    // Only names that passed the checks above are tested. Prefix clashes count only when
    // sub-documents are included or arrays are detected.
    final Set<String> collisions =
        findCollisions(fields.stream(), this.options.isIncludeSubs() || this.detectArrays);
    fields.removeAll(collisions);
    if (!Stream.of(invalidDollaredFields, invalidPathFields, invalidDottedFields, collisions)
               .allMatch(Collection::isEmpty)) {
      // Argument order follows the constructor: dollar, dotted, path, collisions.
      throw new InvalidFieldNamesException(invalidDollaredFields, invalidDottedFields,
          invalidPathFields, collisions);
    }
  }

  // -- TREE BUILDER LOGIC --

  /**
   * Builds a DocumentField as a root field from the given fields, nesting
   * them by dot notation when sub-documents or arrays are detected.
   * @param fields list of fields to be placed in the document
   */
  public DocumentField buildDocument(final List<FieldNode> fields) {
    // A NoSuchElementException from buildTree drops to the flat copy below; other exceptions
    // propagate.
    if (this.options.isIncludeSubs() || this.detectArrays) {
      try {
        // build a multi-level tree for the fields provided
        final DocumentField doc = new DocumentField();
        ((List<FieldNode>) buildTree(fields).getChildren()).forEach(doc::addChild);
        return doc;
      } catch (final NoSuchElementException e) {
        // fall back to the flat copy below
      }
    }

    // if sub docs or arrays are not being detected, or the tree could not
    // be built, do a single level, flat copy
    final DocumentField root = new DocumentField();
    fields.forEach(root::addChild);
    return root;
  }

  /**
   * Builds a {@code CompositeField} from the provided fields, nesting dotted
   * names into objects or arrays according to the options.
   *
   * The result is an {@link ArrayField} when arrays are detected and every
   * key is a numeric path, otherwise an {@link ObjectField}.
   * @param fields fields to be arranged into a tree
   * @throws NoSuchElementException if the array mode cannot be handled
   */
  protected CompositeField buildTree(final List<FieldNode> fields)
  throws NoSuchElementException
  {
    // Insertion order keeps the output in input order. A later node with the same name replaces
    // the earlier one.
    final Map<String, FieldNode> objChildren = new LinkedHashMap<>(fields.size());
    // dot notation tree-based collision detection and configuring
    final Map<String, List<FieldNode>> dots =
        new DefaultValueMap<>(new LinkedHashMap<>(), key -> new ArrayList<>());
    for (FieldNode currChild : fields) {
      Matcher m = firstSegmentPattern.matcher(currChild.getName());
      if (m.find()) {
        final String first = m.group(1);
        final String rest = m.group(2);
        // nest when sub-documents are included, or when the rest is an
        // array path and arrays are detected
        if (this.options.isIncludeSubs() || ( detectArrays && isNumericPath(rest) )) {
          // Renames the node in place, so every path that rejects the subtree must put "key." back
          // in front.
          currChild.setName(rest);
          dots.get(first).add(currChild);
        } else {
          objChildren.put(currChild.getName(), currChild);
        }
      } else {
        // name has no sub-document as it has no periods
        objChildren.put(currChild.getName(), currChild);
      }
    }
    for(Map.Entry<String, List<FieldNode>> entry : dots.entrySet()) {
      final String key = entry.getKey();
      final List<FieldNode> value = entry.getValue();
      if (!options.isIncludeSubs() && !detectArrays) {
        // do not consider sub-trees
        value.forEach(field -> {
          field.setName(key + "." + field.getName());
          objChildren.put(field.getName(), field);
        });
        continue;
      }
      // now we know that we're considering a sub-tree
      CompositeField subBranchOrLeaf;
      try {
        // Recursion on the remainders. A NoSuchElementException from the nested level is caught
        // here, so only this key falls back to flat names.
        subBranchOrLeaf = buildTree(value);
        // nothing in the list contradicts expected usage
        if (detectArrays || !(subBranchOrLeaf instanceof ArrayField))
        {
          if (options.isIncludeSubs() || !(subBranchOrLeaf instanceof ObjectField))
          {
            subBranchOrLeaf.setName(key);
            // put this subtree directly into the main tree
            objChildren.put(key, subBranchOrLeaf);
            continue;
          }
        }
        throw new NoSuchElementException();
      } catch (NoSuchElementException e) {
        // we encountered paths that restrict us from making
        // a subtree under this path, so restore the flat names
        value.forEach(field -> {
          field.setName(key + "." + field.getName());
          objChildren.put(field.getName(), field);
        });
      }
    }
    // object names are ints if treating arrays
    // -- TYPE CONVERSION --
    if (detectArrays && objChildren.keySet().stream().allMatch(FieldTreeBuilder::isNumericPath)) {
      final Map<Integer, FieldNode> intKeyChildren = new HashMap<>();
      // Names that parse to the same int, such as "1" and "01", share one slot, and the later one
      // wins.
      try {
        objChildren.values().forEach(info -> intKeyChildren.put(Integer.parseInt(info.getName()), info));
      } catch (final NumberFormatException e) {
        // index outside int range, so this level cannot be an array
        throw new NoSuchElementException();
      }
      // all keys are numeric, so build an array
      final ArrayField arrField = new ArrayField("");
      switch (options.getArrayMode()) {
        case REMOVE_EMPTY:
          // Sorts by index, drops valueless nodes and closes gaps: indexes {0, 2, 5} with 2 empty
          // give two elements.
          intKeyChildren.entrySet()
                        .stream()
                        .sorted(Comparator.comparing(Map.Entry::getKey))
                        .map(Map.Entry::getValue)
                        .filter(FieldNode::hasValue)
                        .forEach(arrField::append);
          break;
        case SQUASH:
          // Sorts by index and closes gaps but keeps empty values: {0, 2, 5} gives three elements.
          switch (intKeyChildren.size()) {
            case 0:
              // nothing to add
              break;
            default:
              intKeyChildren.entrySet()
                            .stream()
                            .sorted(Comparator.comparing(Map.Entry::getKey))
                            .map(Map.Entry::getValue)
                            .forEach(arrField::append);
              break;
          }
          break;
        case EXACT:
          // Fills gaps with NULL nodes, so the array has highest index + 1 entries: {0, 2} gives
          // [f0, NULL, f2].
          int index = 0;
          while (!intKeyChildren.isEmpty()) {
            // The loop ends only once every index is consumed, so a large index creates that many
            // filler nodes.
            FieldNode field = intKeyChildren.remove(index++);
            if (field == null) {
              field = new FieldNode("", FieldType.NULL, null);
            }
            arrField.append(field);
          }
          break;
        default:
          // array mode that cannot be handled here
          throw new NoSuchElementException();
      }
      // Both results are unnamed; the caller sets the name from the parent key.
      return arrField;
    }
    final ObjectField objField = new ObjectField("");
    objChildren.values().forEach(objField::addChild);
    return objField;
  }
}
