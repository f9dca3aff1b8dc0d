/*
 * Stand-in for the Google Maps v1 add-on library (com.google.android.maps), which no registry
 * serves; on a phone the real library comes with the device. It holds only the members that
 * MapFragment and MapOverlay use, and draws the markers plainly at their points.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay
{
	private final Drawable mDefaultMarker;
	private final ArrayList<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker)
	{
		mDefaultMarker = defaultMarker;
	}

	protected static Drawable boundCenterBottom(Drawable marker)
	{
		marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(), marker.getIntrinsicWidth() / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items through createItem and size; the overlay shows these until the next call. */
	protected final void populate()
	{
		mItems.clear();
		for (int i = 0; i < size(); i++)
			mItems.add(createItem(i));
	}

	/** The stand-in keeps no focus: taps go straight to onTap(index). */
	protected void setLastFocusedIndex(int index)
	{
	}

	protected boolean onTap(int index)
	{
		return false;
	}

	private Drawable marker(Item item)
	{
		Drawable marker = item.getMarker(0);
		return marker == null ? mDefaultMarker : marker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		// Skips the shadow pass, which the library uses to draw marker shadows.
		if (shadow) return;
		for (Item item : mItems)
		{
			Point p = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(p.x, p.y);
			marker(item).draw(canvas);
			canvas.restore();
		}
	}

	/** The topmost item whose marker holds the tapped point gets the tap. */
	@Override
	public boolean onTap(GeoPoint point, MapView mapView)
	{
		Point tap = mapView.toPixels(point);
		for (int i = mItems.size() - 1; i >= 0; i--)
		{
			Point p = mapView.toPixels(mItems.get(i).getPoint());
			if (marker(mItems.get(i)).getBounds().contains(tap.x - p.x, tap.y - p.y))
			{
				return onTap(i);
			}
		}
		return false;
	}

	public int getLatSpanE6()
	{
		return span(true);
	}

	public int getLonSpanE6()
	{
		return span(false);
	}

	private int span(boolean latitude)
	{
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (Item item : mItems)
		{
			int e6 = latitude ? item.getPoint().getLatitudeE6() : item.getPoint().getLongitudeE6();
			min = Math.min(min, e6);
			max = Math.max(max, e6);
		}
		return mItems.isEmpty() ? 0 : max - min;
	}
}
