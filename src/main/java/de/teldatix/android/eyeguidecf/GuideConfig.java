/*
 * Matches a mode name case-insensitively, mapping both "Auto" and "Booth" to BOOTH, so AUTO is
 * never returned, while null or unknown names give NONE.
 */
package de.teldatix.android.eyeguidecf;

public final class GuideConfig {

	public static String empty = "";
	
	public enum GuideMode
	{
		NONE
		, AUTO
		, MANUAL
		, BOOTH
	}
	
	public static GuideMode parseMode(String mode)
	{
		if ("Auto".equalsIgnoreCase(mode))
		{
			// Auto is handled as booth mode
			return GuideMode.BOOTH; 
		}
		if ("Manual".equalsIgnoreCase(mode))
		{
			return GuideMode.MANUAL;
		}
		if ("Booth".equalsIgnoreCase(mode))
		{
			return GuideMode.BOOTH;
		}
		return GuideMode.NONE;
	}

	public static String slideOutAnimation = "slideOut";
	public static String slideOutRightAnimation = "slideOutRight";

}
