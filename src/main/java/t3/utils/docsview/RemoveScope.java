package t3.utils.docsview;

/**
 * The documents a field removal applies to: those matching the filter within skip and limit.
 */
public record RemoveScope(String filter, int skip, int limit) {
}
