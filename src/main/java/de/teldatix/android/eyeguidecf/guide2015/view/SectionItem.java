/*
 * One index entry: a short label drawn in the strip and an optional detail shown instead in the
 * large overlay when the detail is non-empty.
 */
package de.teldatix.android.eyeguidecf.guide2015.view;

import android.text.TextUtils;

public final class SectionItem {
	String label;
	String detail;
	
	public SectionItem(String label, String detail) {
		this.label = label;
		this.detail = detail;
	}
	
	public SectionItem(String label) {
		this(label,null);
	}
	
	/**
	 * A null array gives null; each string becomes an item with no detail.
	 */
	public static SectionItem[] fromLabels(String[] stringArray) {
		if (stringArray == null) return null;
		SectionItem []result = new SectionItem[stringArray.length];
		for (int i = 0; i < stringArray.length; i++)
			result[i] = new SectionItem(stringArray[i]);
		return result;
	}
	
	public String getDisplayText() {
		return TextUtils.isEmpty(detail) ? label : detail;
	}
	
	public String getLabel() {
		return label;
	}
}
