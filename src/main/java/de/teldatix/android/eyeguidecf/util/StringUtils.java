package de.teldatix.android.eyeguidecf.util;

import de.teldatix.android.eyeguidecf.AppLogger;

/**
 * Utilities for String manipulation.
 */
public final class StringUtils {

    /***
     * Computes the Levenshtein distance, counting a swap of two adjacent characters as one edit.
     *
     * @return the number of edits needed to turn src into dest
     */
    public static int levenshteinDistance(final String src, final String dest) {

    	// This is the array needed for the implementation
    	
    	int[][] distanceArray = new int[src.length() + 1][dest.length() + 1];

    	// Provide aliases to make the implementation easier on the eye

        char[] a = src.toCharArray();
        char[] b = dest.toCharArray();

        // defensive programming
        if (distanceArray == null) {
        	AppLogger.info("src.length() = " + src.length() + " dest.length() = " + dest.length());

    		if ((src.length() < 100) && (dest.length() < 100))
    			AppLogger.info("src = '" + src + "' dest = '" + dest + "'");
        }

        // Initialize the distance array.

        for (int i = 0; i <= a.length; ++i) {
            distanceArray[i][0] = i;
        }
        for (int j = 0; j <= b.length; ++j) {
            distanceArray[0][j] = j;
        }

        // Compute the distance.
        for (int i = 1; i <= a.length; ++i) {
            for (int j = 1; j <= b.length; ++j) {
                int cost = (a[ i - 1 ] == b[ j - 1 ]) ? 0 : 1;

                distanceArray[i][j] = Math.min(distanceArray[i - 1][j] + 1,
                		Math.min(distanceArray[ i ][ j - 1 ] + 1,
                				distanceArray[ i - 1 ][ j - 1 ] + cost));
                
                //transposition
                if ((i > 1) && (j > 1)){                      
                    if((a[i - 1] == b[j - 2]) && (a[i - 2] == b[j - 1])){
                    	distanceArray[i][j] = Math.min(distanceArray[i][j], distanceArray[i - 2][j - 2] + cost);
                    }
                }
            }
        }

        return distanceArray[ a.length ][ b.length ];
    }
    

    /**
     * Creates SQL-Strings by escaping special characters (e.g. ' = \')
     *
     * @param strToQuote SQL-String to quote
     * @return Quoted SQL-String
     */
    public static String quote(String strToQuote) {
        StringBuilder result = new StringBuilder();
        result.append('\'');

        result.append(strToQuote.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'").replaceAll("\n", "\\\\n"));

        result.append('\'');

        return result.toString();
    }

    
	public static boolean isNullOrEmpty(String strToQuote) {
		return ((strToQuote == null) || (strToQuote.length() == 0));
	}


	/**
	 * Replaces &,<,> by html entities, and newlines by <br />.
	 * 
	 * @param strToQuote The string to escape for html
	 * @return The escaped string
	 */
	public static String escapeHtml(String strToQuote) {
		String result = strToQuote; 

		result = result.replaceAll("&", "&amp;");
		result = result.replaceAll("<", "&lt;");
		result = result.replaceAll(">", "&gt;");
		result = result.replaceAll("\n", "<br />");

		return result;
	}
}
