package t3.common.account;

public class AccountDetails {
}
