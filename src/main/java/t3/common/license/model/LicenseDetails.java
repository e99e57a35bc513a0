package t3.common.license.model;

/** TODO */
public class LicenseDetails {
}
