/*
 * Holds a shape's style values, set through setters, and serializes all seven into a JSON object
 * under their field names. Unset fields serialize as 0, false or an empty name.
 */
package com.fenvovel.mapkit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class for the shape attribute which determines what style the shape
 * been rendered
 */
public class ShapeAttribute {
    
    private double stretchFactor;
    
    public double getStretchFactor() {
		return stretchFactor;
	}

	public void setStretchFactor(double stretchFactor) {
		this.stretchFactor = stretchFactor;
	}

	public int getTextureResourceHeight() {
		return textureResourceHeight;
	}

	public void setTextureResourceHeight(int textureResourceHeight) {
		this.textureResourceHeight = textureResourceHeight;
	}

	public int getTextureResourceWidth() {
		return textureResourceWidth;
	}

	public void setTextureResourceWidth(int textureResourceWidth) {
		this.textureResourceWidth = textureResourceWidth;
	}

	public String getTextureResourceName() {
		return textureResourceName;
	}

	public void setTextureResourceName(String textureResourceName) {
		this.textureResourceName = textureResourceName;
	}

	/**
	 * A boolean getter with the "is" prefix, paired with setPatterned.
	 */
	public boolean isPatterned() {
		return isPatterned;
	}

	public void setPatterned(boolean isPatterned) {
		this.isPatterned = isPatterned;
	}

    private int textureResourceHeight;
    
    private int textureResourceWidth;
    
    private String textureResourceName;

    private boolean isPatterned;
    
    /* The color for this shape */
    private int color;
    
    public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public double getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(double lineWidth) {
		this.lineWidth = lineWidth;
	}

	/* The width of the line which draw the shape by this color */
    private double lineWidth;
    
    // the method to generate a JSON object for this ShapeAttribute
    public JSONObject toJson() throws JSONException {
    	// A fresh object is built on each call, so later setter changes do not alter JSON already
    	// produced.
    	JSONObject object = new JSONObject();        
    	object.put("stretchFactor", stretchFactor);
    	object.put("textureResourceHeight", textureResourceHeight);
    	object.put("textureResourceWidth", textureResourceWidth);
    	// A null name is written as "" so the key is always present. With org.json, putting null
    	// would remove the key instead.
    	object.put("textureResourceName", textureResourceName != null ? textureResourceName : "");
    	object.put("isPatterned", isPatterned);
    	// Written as the raw int, with no conversion.
    	object.put("color", color);
    	object.put("lineWidth", lineWidth);
    	return object;
    }
}
