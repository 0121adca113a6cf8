package com.fenvovel.mapkit;

/**
 * The Polygon class defines a set of points that define a closed polygon to be shown on the map.
 */
public class Polygon extends Shape {    
	/**
	 * Written as type 0 by Shape.typeValue.
	 */
	public Polygon() {
		super(ShapeType.Polygon);
	}
}
