/*
 * Settings holding a min–max range, a BarValue list, value visibility (hidden by default) and a
 * shadow flag.
 */
package com.norlafen.jira.jdbc.multibar;

import java.util.ArrayList;
import java.util.List;

public class MultiBarConfig {
	public long min = 0;
	public long max;
	public String multiBarValueVisibility="hidden";
	public boolean shadow=false;
	public List<BarValue> multiBarValue = new ArrayList<BarValue>();

}
