/*
 * Implements LicenseStore with string values under one fixed key in HKEY_CURRENT_USER, using JNA's
 * Advapi32Util. Each method first checks the operating system: off Windows, read gives null, write
 * throws and delete does nothing. Native errors, including a JNA library that fails to load, are
 * logged and turned into null by read, and are wrapped in IOException by write and delete.
 */
package t3.common.license.store.windows;

import java.io.IOException;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

import org.apache.commons.lang3.SystemUtils;
import org.pmw.tinylog.Logger;

import t3.common.license.store.LicenseStore;

/**
 * Keeps licence values in the current user's Windows registry, under one key of the product.
 * Off Windows it holds nothing.
 */
public class WindowsRegistryStore implements LicenseStore {

    /**
     * The single registry key path under the current user's hive that holds every value; names
     * become value names inside it.
     */
    static final String KEY = "Software\\ExampleVendor\\ExampleApp";

    @Override
    public String read(String name) {
        if (!SystemUtils.IS_OS_WINDOWS) {
            return null;
        }
        try {
            // Checking that the value exists first lets a missing value read as null without
            // raising an error.
            if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, KEY, name)) {
                return Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, KEY, name);
            }
        } catch (Win32Exception | UnsatisfiedLinkError e) {
            Logger.warn(e, "Registry value {} can't be read", name);
        }
        return null;
    }

    @Override
    public void write(String name, String value) throws IOException {
        if (!SystemUtils.IS_OS_WINDOWS) {
            throw new IOException("The Windows registry is only available on Windows");
        }
        try {
            // Creating the key first lets the first write succeed on a machine where the key does
            // not exist yet.
            Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, KEY);
            Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, KEY, name, value);
        } catch (Win32Exception | UnsatisfiedLinkError e) {
            throw new IOException("Registry value " + name + " can't be written", e);
        }
    }

    @Override
    public void delete(String name) throws IOException {
        if (!SystemUtils.IS_OS_WINDOWS) {
            return;
        }
        try {
            // Deleting an absent value is not an error.
            if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, KEY, name)) {
                Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, KEY, name);
            }
        } catch (Win32Exception | UnsatisfiedLinkError e) {
            throw new IOException("Registry value " + name + " can't be deleted", e);
        }
    }

    @Override
    public String toString() {
        return "WindowsRegistryStore[HKCU\\" + KEY + "]";
    }
}
