/*
 * Wraps a licence that is never null and answers status, granted edition and visitor queries from
 * it.
 */
package app.utils;

import java.util.function.Function;

import t3.common.license.DisplayInfoProvider;

/**
 * The edition in force, read from a licence: the licence's status, the product it grants (the
 * free edition while the licence is not valid), and a visitor hook for describing the licence.
 */
public final class ActiveEdition {

    private final DisplayInfoProvider license;

    public ActiveEdition(DisplayInfoProvider license) {
        // A null licence becomes DisplayInfoProvider.NONE, so the getters never call through null.
        this.license = license == null ? DisplayInfoProvider.NONE : license;
    }

    public DisplayInfoProvider.Status getStatus() {
        return license.getStatus();
    }

    /**
     * The edition whose features are granted.
     */
    public Edition getProduct() {
        // An invalid licence grants FREE, whatever edition it names.
        return license.isValid() ? license.getEdition() : Edition.FREE;
    }

    /**
     * Hands the licence to the visitor and returns its answer.
     */
    public Object accept(Function<? super DisplayInfoProvider, ?> visitor) {
        return visitor.apply(license);
    }
}
