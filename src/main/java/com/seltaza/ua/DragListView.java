/*
 * Turns a press, a move and a release across rows into one drop callback. Both touch entry points
 * pass each event to drag, which records the pressed row, marks a drag once the finger is over a
 * different row, and on release over a different row reports the pair to the listener. Returning
 * true while dragging takes the gesture away from the list's normal scrolling and clicking.
 */
package com.seltaza.ua;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list whose rows can be dragged to a new place. A press on one row that moves onto another and
 * is released there hands both positions to the DropViewListener.
 */
public class DragListView extends ListView
{
	public interface DropViewListener
	{
		void drop(int from, int to);
	}

	private DropViewListener mDropViewListener;
	/**
	 * Row under the last ACTION_DOWN, or INVALID_POSITION when the press was outside every row.
	 */
	private int mDragFrom = INVALID_POSITION;
	private boolean mDragging = false;

	public DragListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setDropViewListener(DropViewListener listener)
	{
		mDropViewListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return drag(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		return drag(ev) || super.onTouchEvent(ev);
	}

	/**
	 * Follows the press; true while a row is being dragged, so the list keeps the gesture.
	 */
	private boolean drag(MotionEvent ev)
	{
		int position = pointToPosition((int)ev.getX(), (int)ev.getY());
		switch (ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				mDragFrom = position;
				mDragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Moving back onto the pressed row does not clear mDragging; only the release
				// position decides whether a drop happens.
				if (mDragFrom != INVALID_POSITION && position != INVALID_POSITION && position != mDragFrom)
					mDragging = true;
				break;
			case MotionEvent.ACTION_UP:
				// A release on the pressed row or outside the rows reports nothing, and mDragging
				// then stays set until the next ACTION_DOWN clears it. Example: press row 0, move
				// over row 1, release on row 0: there is no drop.
				if (mDragging && position != INVALID_POSITION && position != mDragFrom && mDropViewListener != null)
				{
					mDragging = false;
					mDropViewListener.drop(mDragFrom, position);
					return true;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				mDragging = false;
				break;
		}
		return mDragging;
	}
}
