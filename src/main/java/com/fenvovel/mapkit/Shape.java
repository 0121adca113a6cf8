package com.fenvovel.mapkit;

import android.location.Location;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Shape class define the line and polygon which has different shape attribute
 */
public class Shape {
    
    public enum ShapeType	{Polygon, Polyline};
    
    /* The type of this shape */
    private ShapeType type;
    
    /**
     * Uses its argument, not this shape's type. These numbers are what toJson writes, so changing
     * them changes the JSON. A null type throws from the switch.
     */
    public int typeValue(ShapeType type) {
    	switch (type) {
    	case Polygon:
    		return 0;
    	case Polyline:
    		return 1;
    	}
    	// for all others, we return as polygon
    	return 0;
    }
    
    /* The  path for the shape */
    private ArrayList<Location> path;
    
    /* The ShapeAttribute for this object */
    private ShapeAttribute attribute;
    
    
    public ArrayList<Location> getPath() {
		return path;
	}

	public void setPath(ArrayList<Location> path) {
		this.path = path;
	}

	public ShapeAttribute getAttribute() {
		return attribute;
	}

	public void setAttribute(ShapeAttribute attribute) {
		this.attribute = attribute;
	}

	public Shape(ShapeType type) {
    	this.type = type;
    }
	
	public ShapeType getType() {
		return type;
	}

	// the method to generate a JSON object for this Shape
    public JSONObject toJson() throws JSONException {
    	JSONObject object = new JSONObject();        
    	object.put("type", typeValue(type));
    	
		// Requires both attribute and path to be set; either being null throws
		// NullPointerException.
		object.put("attribute", attribute.toJson() );
    	
		JSONArray pathJson = new JSONArray();
		for ( Location location : path ) {
			JSONObject l = new JSONObject();
			l.put("lat", location.getLatitude());
			l.put("lon", location.getLongitude());
			// Altitude is always written and is 0 when the Location has none.
			l.put("alt", location.getAltitude());
			pathJson.put(l);
		}
		
		object.put("path", pathJson);
    	
    	return object;
    }
}
