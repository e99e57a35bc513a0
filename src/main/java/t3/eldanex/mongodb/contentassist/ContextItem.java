package t3.eldanex.mongodb.contentassist;

/**
 * Base of the completion processors that work on one completion session.
 */
public abstract class ContextItem {
}
