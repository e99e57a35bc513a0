package t3.common.license.support;

public class SupportLicense {
}
