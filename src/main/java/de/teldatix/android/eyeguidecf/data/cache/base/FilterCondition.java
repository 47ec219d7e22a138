/*
 * Describes one column filter that can render its SQL comparison, its match value and a JSON form.
 * toSql yields the qualified column with "=" or "like", while getSqlValue supplies the value
 * separately. toJson and fromJson use the same four keys.
 */
package de.teldatix.android.eyeguidecf.data.cache.base;

import org.json.JSONException;
import org.json.JSONObject;

import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public final class FilterCondition
{
	public enum CompareType {NONE,PRAFIX,SUFFIX,INNER}
	
	final String columnName;
	String value;
	final CompareType compareType;
	final String tableName;
	
	public FilterCondition(String pTableName, String pColumnName,String pValue,CompareType pCompareType)
	{
		columnName = pColumnName;
		value = pValue;
		compareType = pCompareType;
		tableName = pTableName;
	}
	
	public String getColumnName()
	{
		return columnName;
	}
	
	/**
	 * Wraps the value in "%%" by compare type: with "abc", PRAFIX gives "abc%%", SUFFIX gives
	 * "%%abc" and INNER gives "%%abc%%", while NONE returns "abc" unchanged.
	 */
	public String getSqlValue()
	{
		switch(compareType)
		{
			case PRAFIX:
				return value+"%%";
			
			case SUFFIX:
				return "%%"+value;
				
			case INNER:
				return "%%"+value+"%%";
				
			default:
				return value;
		}
	}
	
	public String toSql()
	{
		QueryBuilder builder = new QueryBuilder();
		builder.appendToken(
				CursorValues.qualify(tableName, columnName));
		builder.appendToken(
				compareType == CompareType.NONE ? "=" : "like");
		return builder.toString();
	}

	public String getTableName()
	{
		return tableName;
	}

	public String getValue()
	{
		return value;
	}

	public JSONObject toJson() throws JSONException
	{
		JSONObject obj = new JSONObject();
		
		obj.put("colName", columnName);
		obj.put("value", value);
		obj.put("tableName", tableName);
		obj.put("compareType", compareType.toString());
		
		return obj;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
	
	/**
	 * optString gives "" for missing keys, and CompareType.valueOf throws IllegalArgumentException
	 * when compareType is missing or names no constant.
	 */
	public static FilterCondition fromJson(JSONObject obj)
	{
		String name= obj.optString("colName");
		String value= obj.optString("value");
		String tableName= obj.optString("tableName"); 
		String ct = obj.optString("compareType");
		
		return new FilterCondition(tableName,name,value,
				CompareType.valueOf(ct));
	}
}
