/*
 * Stand-in for the Google Maps v1 add-on library (com.google.android.maps), which no registry
 * serves; on a phone the real library comes with the device. It holds only the members that
 * MapFragment and MapOverlay use, and draws the markers plainly at their points.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain map: a flat projection around the centre point, with the overlays drawn on a plain
 * background and child views placed at their points.
 */
public class MapView extends ViewGroup
{
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	GeoPoint mCentre = new GeoPoint(0, 0);
	int mZoom = 1;
	private boolean mSatellite = false;

	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setWillNotDraw(false);
	}

	public List<Overlay> getOverlays() { return mOverlays; }
	public MapController getController() { return mController; }
	/**
	 * This is ignored here; the library shows its zoom buttons when this is on.
	 */
	public void setBuiltInZoomControls(boolean on) {}

	public void setSatellite(boolean on)
	{
		// This only tints the background, where the library swaps in satellite imagery.
		mSatellite = on;
		invalidate();
	}

	/** Pixels per microdegree at a zoom level: 256 pixels show the whole world at zoom 0. */
	static double scale(int zoom)
	{
		return 256.0 * (1 << zoom) / 360e6;
	}

	Point toPixels(GeoPoint point)
	{
		double s = scale(mZoom);
		// The projection is linear on both axes, unlike the library's Mercator projection.
		return new Point((int)Math.round(getWidth() / 2 + (point.getLongitudeE6() - mCentre.getLongitudeE6()) * s),
				(int)Math.round(getHeight() / 2 - (point.getLatitudeE6() - mCentre.getLatitudeE6()) * s));
	}

	private GeoPoint fromPixels(int x, int y)
	{
		double s = scale(mZoom);
		return new GeoPoint((int)Math.round(mCentre.getLatitudeE6() - (y - getHeight() / 2) / s),
				(int)Math.round(mCentre.getLongitudeE6() + (x - getWidth() / 2) / s));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(mSatellite ? Color.rgb(40, 70, 40) : Color.rgb(225, 225, 210));
		for (Overlay overlay : mOverlays)
			overlay.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only a lift counts, as a tap; the library also pans the map on drags.
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			GeoPoint point = fromPixels((int)event.getX(), (int)event.getY());
			for (int i = mOverlays.size() - 1; i >= 0; i--)
				if (mOverlays.get(i).onTap(point, this)) return true;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			LayoutParams params = (LayoutParams)child.getLayoutParams();
			Point p = toPixels(params.point);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			child.layout(p.x - w / 2, p.y - h, p.x + w / 2, p.y);
		}
	}

	/** Children are placed with their bottom centre on the point, the one alignment the app uses. */
	public static class LayoutParams extends ViewGroup.LayoutParams
	{
		public static final int BOTTOM_CENTER = 81;
		public GeoPoint point;

		public LayoutParams(int width, int height, GeoPoint point, int alignment)
		{
			super(width, height);
			this.point = point;
		}
	}
}
