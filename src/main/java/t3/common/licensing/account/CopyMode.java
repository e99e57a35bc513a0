/*
 * Reports whether the signed-in account has a verified e-mail address, through one static method
 * on a class that can't be instantiated.
 */
package t3.common.licensing.account;

import t3.common.account.model.Account;
import t3.common.account.model.AccountManager;
import t3.common.account.model.VerificationState;

/**
 * Account checks for features that need a verified email address (team sharing).
 */
public final class CopyMode
{
	private CopyMode()
	{
	}

	/**
	 * True when a user is signed in and the email address of the account has been verified.
	 */
	public static boolean isEmailVerified()
	{
		Account account = AccountManager.getInstance().getCurrentAccount();
		// Having no signed-in account counts as not verified, and any state other than VERIFIED
		// also gives false.
		return account != null && account.getVerificationStatus() == VerificationState.VERIFIED;
	}
}
