package com.belnonex.iflow.common;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/* <pre>
 * Title			: UdaNameSanitizer.java
 * Description		: This class contains a set of generic name sanitizer functions for register uda-names in iFlow
 * </pre>
 */
public class UdaNameSanitizer {
	
	/**
	 * This method is used to sanitize values so they only contain alphanumeric and underscore characters
	 * @param s - String to sanitize
	 * @return - valid string
	 */
	public static String getSanitizedString(String s) { 
		StringBuffer sOut = null;

		if (s == null)
			return null;
		if (s.length() == 0)
			return "";

		int ilen = s.length();
		sOut = new StringBuffer(ilen);

		for (int i = 0; i < ilen; i++) {
			char c = s.charAt(i);
			// Keeps only ASCII letters, digits and underscore. For example, "Order No.1" becomes
			// "OrderNo1". A name made only of other characters becomes "".
			if (	(c == '_') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (( c >= '0') && ( c <= '9'))
				)
			sOut.append(c);
		}
		return sOut.toString();
	} 

	/**
	 * Checks array of string names and provides reverse lookup item
	 * @param names - array of string names
	 * @return - a hashtable containing a mapping of valid identifier to actual string name
	 */
	public static Hashtable getReverseLookup(String[] names) {  
		// Null entries are skipped. Keys are sanitized identifiers and values are the original
		// names.
		if (names == null)
			return null;
		int numNames = names.length;
		Hashtable revLookup = new Hashtable(numNames);
		Random r = new Random();
		for (int i = 0; i < numNames; i++) {
			if (names[i] != null) {
				String identifier = UdaNameSanitizer.getSanitizedString(names[i]); 
				// On a collision, random digits are appended until the key is unused. For example,
				// "a b" then "ab" gives "ab" and, say, "ab7". The suffixes differ between calls.
				while(revLookup.containsKey(identifier)) {
					identifier = identifier + (char)('0' + r.nextInt(10)); 
				}
				revLookup.put(identifier, names[i]);
			}
		}
		return revLookup;
	} 
	

	/**
	 * Checks array of string names and provides reverse lookup item
	 * @param names - array of string names
	 * @return - a hashtable containing a mapping of valid identifier to actual string name
	 */
	public static Hashtable getReverseLookup_old(String[] names) {  
		if (names == null)
			return null;
		int numNames = names.length;
		Hashtable revLookup = new Hashtable(numNames);
		Random r = new Random();
		for (int i = 0; i < numNames; i++) {
			if (names[i] != null) {
				String identifier = UdaNameSanitizer.getSanitizedString_old(names[i]);
				while(revLookup.containsKey(identifier)) {
					identifier = identifier + (char)('0' + r.nextInt(10));
				}
				revLookup.put(identifier, names[i]);
			}
		}
		return revLookup;
	}	

	/*
	 * This method is used to sanitize values so they only contain alphanumeric values
	 * and characters above 127
	 * return valid String
	 */
	public static String getSanitizedString_old(String s) { 
		// Unlike getSanitizedString, this keeps characters above 127 and drops underscore.
		StringBuffer sOut = null;

		if (s == null)
			return null;
		if (s.length() == 0)
			return "";

		int ilen = s.length();
		sOut = new StringBuffer(ilen);

		for (int i = 0; i < ilen; i++) {
			char c = s.charAt(i);
			if (	(c > 127) ||  (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (( c >= '0') && ( c <= '9'))
				)
				sOut.append(c);
		}
		return sOut.toString();
	} 

	
	/**
	 * Checks array of string names and provides forward lookup
	 * @param names - array of string names
	 * @return - a hashtable containing a mapping of actual string names to valid identifiers
	 */
	public static Hashtable getForwardLookup(String[] names) {
			if (names == null)
				return null;
			int numNames = names.length; 
			Random r = new Random();
			Hashtable lookup = new Hashtable(numNames);
			for (int i = 0; i < numNames; i++) {
				if (names[i] != null) {
					String identifier = UdaNameSanitizer.getSanitizedString(names[i]);
					// This is a linear scan over the values, so the map keeps every identifier
					// unique. Suffixes are random digits, as in getReverseLookup.
					while(lookup.containsValue(identifier)) { //already identifier exists
						identifier = identifier + (char)('0' + r.nextInt(10)); //add random number then 
					}
					// A name repeated in the array overwrites its earlier entry with a new
					// identifier.
					lookup.put(names[i],identifier);//save it
				}
			}
			return lookup;
	}
	
	/**
	 * Checks array of string names for repeats
	 * @param names - array of string names
	 * @return - an array of names which after sanitizing, already included in the input array
	 */
	public static String[] getRepeatIdentifiers(String[] names) { 
			if (names == null)
				return null;
			int numNames = names.length; 
			Vector<String> likeNames = new Vector<String>();
			Hashtable validIdentifiers = new Hashtable(numNames);
			// The first name to produce an identifier is kept. Later names that sanitize to the
			// same identifier are returned. An exact repeat of a name is also returned.
			for (int i = 0; i < numNames; i++) {
				if (names[i] != null) {
					String newName = UdaNameSanitizer.getSanitizedString(names[i]);
					if(validIdentifiers.containsValue(newName)) { //check already saved identifiers includes newName
						likeNames.add(names[i]);
					} else {
						validIdentifiers.put(names[i], newName);
					}
				}
			}
			
			// Returns an empty array when there are no repeats.
			String[] invalidNames = new String[likeNames.size()];
			likeNames.copyInto(invalidNames);
			return invalidNames;
	}


}
