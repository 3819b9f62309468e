/*
 * Holds one public, non-final static string, so any code may reassign it.
 */
package com.lanviza;

public class Constants {
	
	public static String CONSTANT = "Here's a constant";
	
}
