/*
 * Stand-in for the Google Maps v1 add-on library (com.google.android.maps), which no registry
 * serves; on a phone the real library comes with the device. It holds only the members that
 * MapFragment and MapOverlay use, and draws the markers plainly at their points.
 */
package com.google.android.maps;

public class GeoPoint
{
	private final int mLatitudeE6;
	private final int mLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6)
	{
		mLatitudeE6 = latitudeE6;
		mLongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() { return mLatitudeE6; }
	public int getLongitudeE6() { return mLongitudeE6; }
}
