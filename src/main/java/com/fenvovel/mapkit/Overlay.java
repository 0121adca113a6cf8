package com.fenvovel.mapkit;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class defines a collection of shapes shown on the map.
 */
public class Overlay {
	
	private Integer shapeSetId;
	private ArrayList<Shape> shapes;
	
	public Integer getShapeSetId() {
		return shapeSetId;
	}

	/**
	 * Package-private, so only code in this package assigns the id.
	 */
	void setShapeSetId(Integer shapeSetId) {
		this.shapeSetId = shapeSetId;
	}

	/**
	 * Add an shape into this Overlay object
	 * @param shape the shape to be added, the attribute had already been set
	 */
    public void addShape(Shape shape) {
    	// The list is created on the first add, so an overlay with no shapes keeps it null.
    	if ( shapes == null ) {
    		shapes = new ArrayList<Shape>();
    	}
    	shapes.add(shape);
    }
    
    public Shape getShape(int position) {
    	// A position past the end gives null, but a negative one throws IndexOutOfBoundsException.
    	if ( shapes == null || position >= shapes.size() ) {
    		return null;
    	}
    	return shapes.get(position);
    }

    // the method to generate a JSON object for this Overlay
    public JSONObject toJsonObject() throws JSONException {
    	JSONObject jsonObject = new JSONObject();
    	// A null shapeSetId removes the key, so it is absent from the output.
    	jsonObject.put("shapeSetId", shapeSetId);
    	JSONArray shapesJson = new JSONArray();
    	// An overlay with no shapes yet writes an empty array.
    	if ( shapes != null ) {
    		for ( Shape shape : shapes ) {
    			shapesJson.put(shape.toJson());
    		}
    	}
    	jsonObject.put("shapes", shapesJson);
    	
    	return jsonObject;
    }
}
