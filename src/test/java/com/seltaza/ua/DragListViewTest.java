/*
 * Feeds synthetic touch sequences to a laid-out DragListView of four rows and records each drop as
 * from>to. Real drags must report their positions, while a tap, or a drag ending on the pressed
 * row, must report nothing.
 */
package com.seltaza.ua;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DragListViewTest
{
	private final StringBuilder mDrops = new StringBuilder();

	private DragListView list()
	{
		DragListView list = new DragListView(Host.app(), null);
		list.setAdapter(new ArrayAdapter<String>(Host.app(), android.R.layout.simple_list_item_1, new String[] { "a", "b", "c", "d" }));
		list.setDropViewListener((from, to) -> mDrops.append(from).append(">").append(to).append(" "));
		// Measuring and laying out at 480 by 800 creates the row views; drag needs them for the
		// row height, and pointToPosition needs them to map points to rows.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	/** Presses row from, moves over the rows to row to, and lets go there. */
	static void drag(android.widget.ListView list, int from, int to)
	{
		// Every y is the middle of a row: row r sits at r*h + h/2.
		int x = 10, h = list.getChildAt(0).getHeight();
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from * h + h / 2, 0));
		// Moves one row at a time toward to, crossing every row in between. Example: from 3 to 1
		// moves over rows 2 and 1, then releases on row 1. When from equals to, there is no move
		// at all.
		for (int row = from; row != to; row += Integer.signum(to - from))
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, (row + Integer.signum(to - from)) * h + h / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, to * h + h / 2, 0));
	}

	@Test
	public void dropsADraggedRowOnItsNewPlace()
	{
		DragListView list = list();
		drag(list, 0, 2);
		drag(list, 3, 1);
		assertEquals("0>2 3>1 ", mDrops.toString());
	}

	@Test
	public void aTapOrADragBackToItsOwnRowDropsNothing()
	{
		DragListView list = list();
		drag(list, 1, 1);
		int h = list.getChildAt(0).getHeight();
		long t = SystemClock.uptimeMillis();
		// Press row 0, move over row 1, release back on row 0: the drag starts, but the release on
		// the pressed row drops nothing.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, h / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, h + h / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, h / 2, 0));
		assertEquals("", mDrops.toString());
	}
}
