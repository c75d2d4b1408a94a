/*
 * Plain data holder for one value with its background colour, title and visibility, visible by
 * default.
 */
package com.norlafen.jira.jdbc.multibar;

public class BarValue {
	public String visibility = "visible";
	public long val;
	public String bgColor;
	public String title;
}
