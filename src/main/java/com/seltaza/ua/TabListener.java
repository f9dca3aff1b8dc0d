/*
 * Ties one action-bar tab to one fragment. The constructor clears any fragment already registered
 * under the tag. The first onTabSelected instantiates the class with the stored arguments and adds
 * it to the activity's content view under the tag. Later selections attach or detach that same
 * instance inside the transaction the action bar supplies.
 */
package com.seltaza.ua;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;

/**
 * Adds a tab's fragment under the tab's tag the first time the tab is selected, then attaches and
 * detaches it as the tab is selected and unselected. UserAgent.getFragment finds it by that tag.
 */
public class TabListener<T extends Fragment> implements ActionBar.TabListener
{
	private final FragmentActivity mActivity;
	private final String mTag;
	private final Class<T> mClass;
	private final Bundle mArgs;
	/**
	 * Null until the tab is first selected; after that, the single instance this tab shows.
	 */
	private Fragment mFragment;

	public TabListener(FragmentActivity activity, String tag, Class<T> clz)
	{
		this(activity, tag, clz, null);
	}

	public TabListener(FragmentActivity activity, String tag, Class<T> clz, Bundle args)
	{
		mActivity = activity;
		mTag = tag;
		mClass = clz;
		mArgs = args;
		// A fragment left under this tag by an earlier tab is removed, so the new tab shows a
		// fragment made with its own arguments (a new call's service, say).
		Fragment old = mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
		if (old != null)
			mActivity.getSupportFragmentManager().beginTransaction().remove(old).commit();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		if (mFragment == null)
		{
			mFragment = Fragment.instantiate(mActivity, mClass.getName(), mArgs);
			ft.add(android.R.id.content, mFragment, mTag);
		}
		else
		{
			ft.attach(mFragment);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		if (mFragment != null)
		{
			// Detaching keeps the fragment and its state in the manager but removes its view, so
			// attach in onTabSelected can show it again.
			ft.detach(mFragment);
		}
	}

	/**
	 * Selecting the tab that is already shown changes nothing.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}
}
