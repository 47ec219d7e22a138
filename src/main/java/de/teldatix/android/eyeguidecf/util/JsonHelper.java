/*
 * Static helpers for reading values out of org.json objects. They parse a timestamp string into a
 * Date, pick a localized string by language-key prefix, read a string that may be absent or JSON
 * null, and find an entry of a top-level "included" array by type and id. The methods share no
 * state.
 */
package de.teldatix.android.eyeguidecf.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.content.ContentLoader;

public class JsonHelper {
    public static Date parseDate(String dateString) 
    {
    	// A new formatter is made on each call because SimpleDateFormat is not thread-safe, and
    	// Locale.ROOT keeps parsing independent of the device locale.
    	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.ROOT);
    	
    	Date d = null;
    	
    	try {
    		d = df.parse(dateString);
    	} catch(Exception e)
    	{
    		// Parse failures, including a null input, are only logged, so callers get null instead
    		// of an exception.
    		AppLogger.logException(e);
    	}

        return d;
    }
    
    // find localized field: current language first, then "en", then "de"
    public static String getLocalizedString(JSONObject object, String key) throws JSONException 
    {
    	String lang = ContentLoader.getContentLanguage();
        String result = null;
        JSONObject j = object.optJSONObject("localized");
        
        if(j != null)
        {
            Iterator<String> l = j.keys();
            
            while(l.hasNext())
            {
                String k = l.next();              
                if(k == null) break;
                        
                JSONObject o = j.getJSONObject(k);
                            
                // A key starting with the current language returns at once, an "en" key overwrites
                // any earlier fallback, and "de" only fills an empty fallback; with language "fr"
                // and keys "de" then "en", the en value wins.
                if(k.startsWith(lang)) return o.optString(key);
                else if(k.startsWith("en"))	result = o.optString(key);
                else if( (k.startsWith("de")) && (result == null)) result = o.optString(key);
            }
        }
        
        return result;
    }
    
    // get an optional string field
    public static String getOptionalString(JSONObject o, String key)
    {
    	// An explicit JSON null gives null here rather than a coerced string.
    	if(o.has(key) && !o.isNull(key))
    		return o.optString(key);
    	else
    		return null;
    }
    
    // find a specific element from included array
    public static JSONObject findIncluded(JSONObject top, String type, String id) throws JSONException
    {
        // getJSONArray throws if "included" is missing, and getString throws for an entry without
        // type or id; the first entry matching both is returned.
        JSONArray includedArray = top.getJSONArray("included");
        
        for(int i = 0; i < includedArray.length(); i++)
        {
            JSONObject includedObject = includedArray.getJSONObject(i);
            
            String t = includedObject.getString("type");
            
            if((t != null) && (t.equals(type)))
            {
                t = includedObject.getString("id");
                
                if((t != null) && (t.equals(id)))
                    return includedObject;
            }
        }

        return null;
    }
}
