/*
 * Has a single method, so a lambda that takes the licence kind and returns the notice text can
 * serve as one.
 */
package t3.common.license.trial;

/**
 * The text of a licence notice, worded for the kind of licence the user has (e.g. "free trial",
 * "proof-of-concept license"); the text may hold &lt;a&gt; links.
 */
@FunctionalInterface
public interface LicenseNotice {

    String buildText(String licenseKind);
}
