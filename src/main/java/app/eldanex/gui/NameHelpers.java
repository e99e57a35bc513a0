/*
 * Static helpers for naming and lookups: a validator that checks new names against existing ones
 * and NamingRules, a generator for a free "copy of" name, listing the index names of a collection
 * or the child names of a view, and checks whether a collection exists. Failures in the database
 * lookups are turned into defaults through SafeCall, except in the public collectionExists
 * overload.
 */
package app.eldanex.gui;

import com.mongodb.client.MongoDatabase;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bson.Document;

import t3.eldanex.gui.helpers.SafeCall;
import app.utils.NamingRules;
import app.utils.connman.Connection;
import t3.utils.tree.CollectionTarget;

public final class NameHelpers {

  private NameHelpers() {
  }

  /**
   * Validator where an empty result means the text is acceptable. A taken name yields only the
   * duplicate message. Otherwise the messages from NamingRules.convert are joined
   * one per line.
   */
  static Function<String, Optional<String>> uniqueNameValidator(
      List<String> names, Set<String> taken) {
    return text -> {
      // Duplicates are tested before NamingRules, so a taken name reports only the duplicate
      // message; matching is exact, by equals.
      if (names.contains(text) || taken.contains(text)) {
        return Optional.of("This name already exists.");
      }
      List<String> errors = NamingRules.convert(text);
      return errors.isEmpty() ? Optional.empty() : Optional.of(String.join("\n", errors));
    };
  }

  static String copyName(String name, Collection<String> tableNames, Collection<String> allNames) {
    String candidate = "";
    // The first candidate found in neither collection is returned; if every one were taken, the
    // last candidate tried would come back.
    for (int i = 0; i < Integer.MAX_VALUE; i++) {
      // Example for "orders": i = 0 gives "Copy_of_orders"; if taken, i = 1 gives
      // "Copy(1)_of_orders", then "Copy(2)_of_orders", and so on.
      candidate = i == 0 ? "Copy_of_" + name : String.format("Copy(%d)_of_%s", i, name);
      boolean inTables = tableNames.contains(candidate);
      boolean inAll = allNames.contains(candidate);
      if (!inTables && !inAll) {
        break;
      }
    }
    return candidate;
  }

  static List listIndexNames(CollectionTarget collection) {
    // For a real collection the index documents are read from the server into a HashSet, so the
    // returned names follow no fixed order; for a view the names of the tree children are used
    // instead.
    if (!collection.isView()) {
      Set<Document> indexes = new HashSet<>();
      collection.getConnection().getClient()
          .getDatabase(collection.getDatabaseName())
          .getCollection(collection.getName())
          .listIndexes()
          .into(indexes);
      return indexes
          .stream()
          .map(idx -> idx.getString("name"))
          .collect(Collectors.toList());
    }
    return collection.getChildren().stream().map(item -> item.getName()).collect(Collectors.toList());
  }

  static boolean collectionExists(CollectionTarget collection) {
    MongoDatabase database = collection.getConnection().getDatabase(collection.getDatabaseName());
    String name = collection.getName();
    // Any failure while looking up the collection yields an empty Optional, so this overload
    // answers false instead of throwing.
    Optional<?> coll = (Optional<?>) SafeCall.callOrDefault(
        () -> SafeCall.findCollection(database, name), Optional.empty());
    return coll.isPresent();
  }

  /** The call's result, or the default when it fails. */
  public static <T> T callSafely(Callable<T> call, T defaultValue) {
    return SafeCall.callOrDefault(call, defaultValue);
  }

  /** Whether the database of the connection holds a collection (or view) of that name. */
  public static boolean collectionExists(Connection connection, String databaseName, String name) {
    MongoDatabase database = connection.getDatabase(databaseName);
    // No SafeCall guard here, so errors from findCollection reach the caller.
    return SafeCall.findCollection(database, name).isPresent();
  }
}
