/*
 * Holds one shared Guava URL path-segment escaper. The class shares its simple name with Guava's
 * Escapers, so imports must pick the intended one.
 */
package t3.utils.text;

import com.google.common.escape.Escaper;
import com.google.common.net.UrlEscapers;

/**
 * Escapers for text put into URLs and web pages.
 */
public final class Escapers {

    /** Escapes a value for a URL's path segment (spaces become %20, quotes and '&lt;' are escaped). */
    public static final Escaper URL_ESCAPER = UrlEscapers.urlPathSegmentEscaper();

    private Escapers() {
    }
}
