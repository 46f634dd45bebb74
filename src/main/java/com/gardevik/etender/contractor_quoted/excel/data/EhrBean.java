/*
 * Keeps a bean's properties in a HashMap under upper-cased names, and each accessor upper-cases
 * its argument, so lookups ignore case. A map of form parameters can seed the bean, with each
 * entry copied under its upper-cased key. setPropertyValue only replaces keys that already exist,
 * while addPropertyValue inserts or replaces. Writers ignore null keys, and readers return null or
 * false for them.
 */
package com.gardevik.etender.contractor_quoted.excel.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 业务Bean的通用基类，其属性保存在Map中
 *
 */
public class EhrBean{
    protected Map<String,Object> properties = new HashMap<String,Object>();

    public EhrBean() {
    }

    /**
     * Does nothing beyond the field initializer, just like the no-argument constructor.
     */
    public EhrBean(boolean empty)
    {
    	
    }
	
	public EhrBean(Map formParameters) {
		this();
		if (formParameters == null) {
			return;
		}
        Iterator iter = formParameters.keySet().iterator();
        while (iter.hasNext()) {
        	String key = (String)iter.next(); 
        	// Null keys are skipped, and keys that differ only in case end up as one entry,
        	// holding the value of whichever key the map iterates last.
        	if (key==null) continue;
            try {
            	if (properties.containsKey(key.toUpperCase()))
            	{
            	  properties.remove(key);
            	}
              properties.put(key.toUpperCase(), formParameters.get(key));
            } catch (Exception e) {
              e.printStackTrace();
            }

        }
    }

    /**
     * 通过key设置属性值
     * @param key
     * @param value
     */
    public void setPropertyValue(String key, Object value) {
     	// Only updates a property that already exists; for example, setPropertyValue("name", x)
     	// does nothing unless NAME is present.
     	if (key==null) return;
      if (properties.containsKey(key.toUpperCase()))
        properties.put(key.toUpperCase(), value);
    }

    public void addPropertyValue(String key, Object value)
    {
    	    	// Unlike setPropertyValue, this inserts the key when it is absent and replaces it
    	    	// otherwise.
    	    	if (key==null) return;
    	  if (properties.containsKey(key.toUpperCase()))
    		{
    		  properties.remove(key.toUpperCase());
    		}
    	  properties.put(key.toUpperCase(),value);
    }
    
    public void addProperty(String key, Object value)
    {
    	addPropertyValue(key,value);
    }
    
    /**
     * 通过key获得属性值，未找到时返回null
     * @param key
     * @return
     */
    public Object getPropertyValue(String key) {
    	// Returns null both for an absent key and for a key stored with a null value.
    	if (key==null) return null;
      if (properties.containsKey(key.toUpperCase())) {
    	   if(properties.get(key.toUpperCase()) instanceof String 
    	   && properties.get(key.toUpperCase())==null){
    		  return "";
    	   }
          return properties.get(key.toUpperCase());
      }
      return null;
    }

    /**
     * 获得属性值，如果属性不存在，返回null
     * 与getPropertyValue方法相同
     * @param key
     * @return
     */
    public Object getProperty(String key)
    {
      return getPropertyValue(key);
    }
    
    public void removeProperty(String key)
    {
    	if (key==null) return;
    	  if (properties.containsKey(key.toUpperCase()))
    	  {
    	        properties.remove(key.toUpperCase());
    	  }
    }

    public boolean containProperty(String key)
    {
      if (key==null) return false;
      if (properties.containsKey(key.toUpperCase()))
      {
        return true;
      }
      return false;

    }

    /**
     * Returns the backing map itself, so changes through it affect the bean, and keys put there
     * directly are not upper-cased.
     */
    public Map getProperties() {
        return properties;
    }

    public void setProperties(Map<String,Object> properties) {
        this.properties = properties;
    }

    /**
     * Builds "KEY=value" pairs joined by ", " in the map's iteration order, with null values
     * printed as empty strings; deleting the leading comma leaves a leading space, as in " A=1,
     * B=2".
     */
    public String toString() {
      StringBuffer str = new StringBuffer();
      Iterator iter = properties.keySet().iterator();
      while (iter.hasNext()) {
        String key = (String) iter.next();
        String value = null;
        if (getProperty(key) != null)
          value = getProperty(key).toString();
          if(value==null)value=""; // 无论如何toString都得有值。否则不便于调试。
        str.append(", " + key + "=" + value);
      }
      if (str.length() > 0) str.deleteCharAt(0);
      return str.toString();
    }

}
