/*
 * Tags each recorded cache change as an update or deletion.
 */
package t3.n.cache;

public enum CacheChangeType {
	CHANGED, DELETED;
}
