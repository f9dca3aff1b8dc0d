/*
 * Stand-in for the Google Maps v1 add-on library (com.google.android.maps), which no registry
 * serves; on a phone the real library comes with the device. It holds only the members that
 * MapFragment and MapOverlay use, and draws the markers plainly at their points.
 */
package com.google.android.maps;

public class MapController
{
	private final MapView mMapView;

	MapController(MapView mapView)
	{
		mMapView = mapView;
	}

	public void animateTo(GeoPoint point)
	{
		// Jumps to the point at once, where the library animates the pan.
		mMapView.mCentre = point;
		mMapView.invalidate();
	}

	public int setZoom(int zoom)
	{
		mMapView.mZoom = Math.max(1, Math.min(21, zoom));
		mMapView.invalidate();
		return mMapView.mZoom;
	}

	/** The largest zoom at which both spans fit in the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6)
	{
		int zoom = 21;
		while (zoom > 1 && (latSpanE6 * MapView.scale(zoom) > mMapView.getHeight() || lonSpanE6 * MapView.scale(zoom) > mMapView.getWidth()))
			zoom--;
		setZoom(zoom);
	}
}
