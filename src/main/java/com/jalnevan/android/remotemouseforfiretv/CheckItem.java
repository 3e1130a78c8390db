/*
 * Holds the three texts of one troubleshooter row in package-visible fields, which the constructor
 * sets once.
 */
package com.jalnevan.android.remotemouseforfiretv;

/**
 * One row of the troubleshooter: what is checked, its result text and its verdict.
 */
public class CheckItem {
	String title;
	String sub1;
	String sub2;

	public CheckItem(String title, String sub1, String sub2) {
		this.title = title;
		this.sub1 = sub1;
		this.sub2 = sub2;
	}
}
