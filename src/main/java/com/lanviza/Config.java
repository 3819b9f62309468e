/*
 * Fixed strings: log tag, build identifier, HTTP user agent, and SDK version key.
 */
package com.lanviza;

public class Config {

	public final static String TAG = "TESTFAIRYSDK";
	public final static String BUILD = "20151103-ff7322fb";
	public final static String HTTP_USER_AGENT = "LanviZa-Agent-20151103-ff7322fb";
	public final static String SDK_VERSION = "SDK_VERSION";

}
