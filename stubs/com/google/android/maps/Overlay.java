/*
 * Stand-in for the Google Maps v1 add-on library (com.google.android.maps), which no registry
 * serves; on a phone the real library comes with the device. It holds only the members that
 * MapFragment and MapOverlay use, and draws the markers plainly at their points.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay
{
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
	}

	public boolean onTap(GeoPoint point, MapView mapView)
	{
		return false;
	}
}
