package com.lanviza.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class CryptoUtils {
	
	/**
	 * A simple salted one-way hash that produces a 40 character HEX string
	 * @param clear string
	 * @param salt to use
	 * @return hashed string
	 */
	public static String hashString(String clear, String salt) {
		try {
	        MessageDigest mDigest = MessageDigest.getInstance("SHA1");
	        // The salt is prepended to the clear text, and the bytes use the platform default
	        // charset.
	        String salted = salt + clear;
	        byte[] result = mDigest.digest(salted.getBytes());
	        return StringUtils.toHexString(result);			
		} catch (NoSuchAlgorithmException nsae) {
			return null;
		}
	}
	
	/**
	 * Entries whose hash is null are dropped, so the result can be shorter than the input and
	 * indices may not line up.
	 */
	public static List<String> hashStrings(List<String> clear, String salt) {
		ArrayList<String> out = new ArrayList<String>(clear.size());
		for (String c : clear) {
			String hash = hashString(c, salt);
			if (hash != null) {
				out.add(hash);
			}
		}
		return out;
	}
}
