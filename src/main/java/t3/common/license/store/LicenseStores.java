/*
 * Builds, for one edition, the list of stores that licence values are read from: the file store
 * first, then the Windows registry store when running on Windows.
 */
package t3.common.license.store;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;

import app.utils.Edition;
import t3.common.license.store.windows.WindowsRegistryStore;

/**
 * The places an edition keeps its licence values, in reading order: the app data folder, and on
 * Windows also the registry.
 */
public final class LicenseStores {

    private LicenseStores() {
    }

    public static List<LicenseStore> forEdition(Edition edition) {
        List<LicenseStore> stores = new ArrayList<>();
        stores.add(new FileLicenseStore(edition));
        if (SystemUtils.IS_OS_WINDOWS) {
            stores.add(new WindowsRegistryStore());
        }
        // A new mutable list on every call, so callers may change it without affecting others.
        return stores;
    }
}
