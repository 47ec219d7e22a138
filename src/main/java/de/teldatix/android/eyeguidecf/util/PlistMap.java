/*
 * Parses an XML property list into a String-keyed map and exposes it through the Map interface
 * plus typed getters. load parses the text into a DOM, descends through the plist element to the
 * first dict, and merges that dict's entries into the backing HashMap. readValue, parseDict and
 * parseArray recurse into nested values, producing HashMaps and arrays. The typed accessors return
 * a value only when its stored type matches; otherwise they return a default or null.
 */
package de.teldatix.android.eyeguidecf.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class PlistMap implements Map<String,Object>{

    /**
     * Backing store for every Map method. Entries from separate load calls accumulate unless
     * clearData is set.
     */
    private final HashMap<String,Object> map = new HashMap<>();
    
    /**
     * Maps one plist value element to a Java object by its tag name; an unknown tag gives null.
     */
    private Object readValue (Node contentNode) throws Exception {
        Object value;
        String tagName = contentNode.getNodeName();
        if (tagName.compareTo("string") == 0)
        {
            value = contentNode.getTextContent();
        }
        else if(tagName.compareTo("integer") == 0)
        {
            long longValue = Long.parseLong(contentNode.getTextContent());
            // Values that fit in an int become Integer and larger ones become Long. For example,
            // "42" gives Integer 42, while "3000000000" gives Long because the int cast changes
            // its value. optInt accepts only Integer, so a Long entry yields its default.
            value = (longValue == (int) longValue) ? (Object) Integer.valueOf((int) longValue) : (Object) Long.valueOf(longValue);
        }
        else if(tagName.compareTo("real") == 0)
        {
            value = Double.parseDouble(contentNode.getTextContent());
        }
        else if(tagName.compareTo("false") == 0)
        {
            value = Boolean.FALSE;
        }
        else if(tagName.compareTo("true") == 0)
        {
            value = Boolean.TRUE;
        }
        else if(tagName.compareTo("array") == 0)
        {
            value = parseArray(contentNode.getChildNodes());
        }
        else if(tagName.compareTo("dict") == 0)
        {
            value = parseDict(contentNode.getChildNodes());
        }
        else if(tagName.compareTo("date") == 0)
        {
            value = CommonUtils.parseUtcDate(contentNode.getTextContent());
        }
        else
        {
            value = null;
        }
        return value;
    }
    
    /**
     * Expects key and value elements to alternate; whitespace text nodes are skipped by the
     * element check. A value element where a key is expected throws. Null values from unknown tags
     * are dropped, a repeated key keeps its last value, and a trailing key with no value is
     * discarded.
     */
    private Map<String, Object> parseDict (NodeList dictData) throws Exception {
        Node currentNode;
        Object value;
        HashMap<String,Object> map = new HashMap<>();
        String key = null;
        for (int i = 0; i < dictData.getLength(); i++)
        {
            currentNode = dictData.item(i);
            if (currentNode.getNodeType() == Node.ELEMENT_NODE)
            {
                if (key == null)
                {
                    if (currentNode.getNodeName().compareTo("key") == 0)
                    {
                        key = currentNode.getTextContent();
                    }
                    else
                        throw new Exception("Invalid plist Data, key Tag awaited but not found");
                }
                else
                {
                    value = readValue(currentNode);
                    if (value != null)
                        map.put(key, value);
                    key = null;
                }
            }
        }
        return map;
    }

    private Document parseXml (String xmlData) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();   
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(xmlData));
        return documentBuilder.parse(is);    
    }

    /**
     * Only HashMap instances count, which matches what parseDict produces for nested dicts; any
     * other value gives null.
     */
    private Map getMap (String key) {
        Object value = get(key);
        if (value == null || !(value instanceof HashMap))
            return null;
        return (Map) value;
    }

    /**
     * Returns -1 when the key is missing or holds no Integer, so a stored -1 cannot be told apart
     * from absence.
     */
    public int getInt (String key) {
        return optInt(key, -1);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public boolean containsKey(Object cs) {
        return map.containsKey(cs);
    }

    @Override
    public boolean containsValue(Object o) {
        return map.containsValue(o);
    }

    public Map<String, Integer> getIntegerMap (String key) {
        return (Map<String, Integer>) getMap(key);
    }

    public String getString (String key) {
        Object value = get(key);
        if (value == null || !(value instanceof String))
            return null;
        return (String) value;
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return map.entrySet();
    }

    public Map<String, String> getStringMap (String key) {
        return (Map<String, String>) getMap(key);
    }

    @Override
    public Object get(Object o) {
        return map.get(o);
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public Set<String> keySet() {
        return map.keySet();
    }

    @Override
    public void putAll(Map<? extends String, ? extends Object> map) {
        this.map.putAll(map);
    }

    @Override
    public Object remove(Object o) {
        return map.remove(o);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public Collection<Object> values() {
        return map.values();
    }

    /**
     * With clearData, the map is emptied only after the XML text has parsed, so malformed XML
     * leaves the old entries in place. If no dict is found, nothing is added.
     */
    public void load(String xmlData, boolean clearData) throws Exception {
        Document document = parseXml(xmlData);
        if (clearData)
            clear();
        NodeList plistNodeList = document.getChildNodes();
        Node dataNode;
        // descend into <plist> and stop at the first <dict>; give up if none is found
        for (int i = 0; i < plistNodeList.getLength(); i++) {
            // Finding plist replaces the list with its children and sets i to -1, so after the
            // increment the loop restarts at index 0 of the plist content. Finding dict keeps that
            // element's children for parseDict and ends the loop.
            if (((dataNode = plistNodeList.item(i)).getNodeType() == Node.ELEMENT_NODE)) {
                if (dataNode.getNodeName().compareTo("plist") == 0) {
                    plistNodeList = dataNode.getChildNodes();
                    i = -1;
                    continue;
                } else if (dataNode.getNodeName().compareTo("dict") == 0) {
                    plistNodeList = dataNode.getChildNodes();
                    break;
                }
            }
            // Reached only for nodes that are neither plist nor dict. At the last node nothing has
            // matched, so the method returns without adding entries.
            if (i == plistNodeList.getLength() - 1)
                return;
        }
        this.map.putAll(parseDict(plistNodeList));
    }

    /**
     * Unlike parseDict, this keeps null values from unknown tags as null elements.
     */
    private Object[] parseArray (NodeList arrayData) throws Exception {
        Object value;
        ArrayList<Object> array = new ArrayList<>();
        for (int i = 0; i < arrayData.getLength(); i++)
        {
            Node parentDict;
            if ((parentDict = arrayData.item(i)).getNodeType() == Node.ELEMENT_NODE)
            {
                value = readValue(parentDict);
                array.add(value);
            }
        }
        // Stays true only when every element is non-null and of the same class as the first. A
        // single element passes trivially, and an empty list sets it false.
        boolean isStringArray = true;
        if (array.size() > 0) {
        	Object baseObj = array.get(0);
        	for (int i = 1; i < array.size(); i++) {
        		Object obj = array.get(i);
        		if (baseObj == null || obj == null || baseObj.getClass() != obj.getClass()) {
        			isStringArray = false;
        			break;
        		}
        	}
        } else {
        	isStringArray = false;
        }
        
        // For example, two strings give String[2], while a string and an Integer give Object[2]. A
        // String[] is still an Object[], so optArray returns either kind.
        if (isStringArray && (array.get(0) instanceof String)) {
        	String[] strArray = array.toArray(new String[array.size()]);
        	return strArray;
        } else {
        	return array.toArray();
        }
    }

    public boolean getBoolean (String key) {
        return optBoolean(key, false);
    }

    /**
     * Copies the stored array into the supplied array's type via toArray. The (T) cast is erased
     * at runtime, so a mismatched element shows up as ArrayStoreException during toArray. In that
     * case null is returned, as it is for a missing or non-array key.
     */
    @SuppressWarnings("unchecked")
    public <T> T[] getTypedArray (String key, T[] array) {
        Object[] arr = optArray(key, null);
        if (arr != null) {
            ArrayList<T> list = new ArrayList<>();
            try {
                for (Object object : arr) {
                    list.add((T) object);
                }
                return list.toArray(array);
            } catch (ClassCastException | ArrayStoreException e) {
                return null;
            }
        } else
            return null;
    }

    @Override
    public Object put(String key, Object value) {
        return map.put(key, value);
    }

    /**
     * Unlike the typed opt methods, this returns the stored value whatever its type. Because
     * containsKey decides, it also returns a stored null.
     */
    public Object optValue (String key, Object opt) {
        if (containsKey(key))
            return get(key);
        else
            return opt;
    }

    public String optString (String key, String opt) {
        String value = getString(key);
        if (value == null)
            return opt;
        else
            return value;
    }

    public int optInt (String key, int opt) {
        Object value = get(key);
        if (value == null || !(value instanceof Integer))
            return opt;
        else
            return (Integer) value;
    }

    /**
     * Accepts Integer, widened to double, or Double. A Long from a large plist integer is not
     * accepted and gives opt.
     */
    public double optDouble (String key, double opt) {
        Object value = get(key);
        if (value != null && value instanceof Integer)
            return (Integer) value;
        else if (value != null && value instanceof Double)
            return (Double) value;
        else
            return opt;
    }
    
    public boolean optBoolean (String key, boolean opt) {
        Object value = get(key);
        if (value == null || !(value instanceof Boolean))
            return opt;
        else
            return (Boolean) value;
    }
    
    public Object[] optArray (String key, Object[] opt) {
        Object value = get(key);
        if (value == null || !(value instanceof Object[]))
            return opt;
        else
            return (Object[]) value;
    }
    
    public Object[] getArray (String key) {
        return optArray(key, null);
    }
}
