/*
 * A concrete licence class whose status stays at the interface default, NONE, unless a subclass
 * overrides getStatus. It also carries a settable tampered flag.
 */
package t3.common.license;

/**
 * Base of the licences kept on this machine (no licence, a trial). Without a subclass it is "no
 * licence"; it also records whether a stored licence was found damaged.
 */
public class LicenseBase implements DisplayInfoProvider {

    private boolean tampered;

    /**
     * True when a stored licence could not be read back (damaged or altered).
     */
    public boolean isTampered() {
        return tampered;
    }

    public void setTampered(boolean tampered) {
        this.tampered = tampered;
    }

    @Override
    public String getDisplayInfoString() {
        // The shared NONE instance prints as "License: none". A subclass with another status gets
        // the interface's generic text.
        return getStatus() == Status.NONE ? "License: none" : DisplayInfoProvider.super.getDisplayInfoString();
    }

    @Override
    public String toString() {
        return getStatus() == Status.NONE ? "NONE" : getDisplayInfoString();
    }
}
