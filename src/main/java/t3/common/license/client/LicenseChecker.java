package t3.common.license.client;

public class LicenseChecker {
}
