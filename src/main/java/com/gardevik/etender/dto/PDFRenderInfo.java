/*
 * Describes one renderable PDF element by its page, item and bill-item ids and its type, with
 * string constants naming the item types. FillCell boxes give the position, size and padding for
 * text to fill.
 */
package com.gardevik.etender.dto;

import java.util.List;

public class PDFRenderInfo {
	
	public static final String item = "item";
	public static final String breakdown = "breakdown";
	public static final String collection = "collection";
	public static final String amountunits = "amountunits";
	public static final String customarea = "customarea";
	
	
    public int pageId;
    public int itemId;
    public int billitemId;
    public int itemType;
    public String itemTypeName;
    
    public List<FillCell> fillcells;
    
    /**
     * Boxed, so it stays null until set and must not be unboxed before that.
     */
    public Boolean needfill;
    
    public static class FillCell{
    	public String description;
    	public float x;
    	public float y;
    	public float w;
    	public float h;
    	public float paddingTop;
    	public float paddingBottom;
    	public float paddingLeft;
    	public float paddingRight;
	}
}
