/*
 * Two support levels; by declaration order, STANDARD comes before PRIORITY in ordinal comparisons.
 */
package t3.common.license.support;

/**
 * The level of support a licence includes.
 */
public enum SupportTier {
    STANDARD,
    PRIORITY
}
