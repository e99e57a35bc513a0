/*
 * The three answers AccountManager gives about e-mail verification.
 */
package t3.common.account.model;

/**
 * Whether the email address of an account has been verified.
 */
public enum VerificationState {
    VERIFIED,
    UNVERIFIED,
    /** The account's sign-in doesn't say. */
    UNKNOWN
}
