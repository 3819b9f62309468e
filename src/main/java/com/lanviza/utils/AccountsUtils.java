package com.lanviza.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import com.lanviza.Config;

import java.util.ArrayList;
import java.util.List;

public class AccountsUtils {
	public static final String COULD_NOT_READ_ACCOUNTS = "Could not read accounts";

	/**
	 * Returns an empty list instead of throwing when the account service cannot be obtained.
	 */
	public static List<String> getAccounts(Context context) {
		try {
			AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
            return getAccounts(accountManager);
		} catch (Exception e) {
			Log.e(Config.TAG, COULD_NOT_READ_ACCOUNTS, e);
			return new ArrayList<String>(0);
		}
	}

	/**
	 * Returns distinct e-mail-like account names in the manager's order. A failure stops the scan
	 * and returns what was collected so far.
	 */
	public static List<String> getAccounts(AccountManager accountManager) {
		ArrayList<String> out = new ArrayList<String>();

		try {
			Account[] accounts = accountManager.getAccounts();
			for (Account account : accounts) {
				if (acceptAccount(account) && !out.contains(account.name)) {
					out.add(account.name);
				}
			}
		} catch (Throwable t) {
			Log.e(Config.TAG, "Could not access accounts", t);
		}

		return out;
	}

    /**
     * Check if this user has at least one e-mail-like account.
     */
    public static boolean hasAccounts(AccountManager accountManager) {
        return getAccounts(accountManager).size() >= 1;
    }
	
	private static boolean acceptAccount(Account account) {
		
		if (account == null || account.name == null) {
			return false;
		}
		
		// disregard non-emails
		
		int firstAt = account.name.indexOf("@");
		if (firstAt < 0 || account.name.indexOf(".", firstAt + 1) < 0) {
			return false;
		}
		
		return true;
	}
}
