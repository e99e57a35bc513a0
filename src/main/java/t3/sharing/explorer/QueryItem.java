/*
 * Interface exposing only a query's ObjectId, by which the sharing service refers to it.
 */
package t3.sharing.explorer;

import org.bson.types.ObjectId;

/**
 * A query resource as the team-sharing service identifies it: by its object id.
 */
public interface QueryItem {

    ObjectId getId();
}
