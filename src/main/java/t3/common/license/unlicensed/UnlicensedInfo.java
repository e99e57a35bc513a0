package t3.common.license.unlicensed;

public class UnlicensedInfo {
}
