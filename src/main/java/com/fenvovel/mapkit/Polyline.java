package com.fenvovel.mapkit;

/**
 * The Polyline class defines a set of points that define a line to be shown on the map.
 * 
 */
public class Polyline extends Shape {    
	/**
	 * Written as type 1 by Shape.typeValue.
	 */
	public Polyline() {
		super(ShapeType.Polyline);
	}
}
