package t3.common.license.registration;

/** TODO */
public class LicenseInfo {
}
