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
		// A fragment left from an earlier instance of the activity is detached, so it is not shown
		// beside the selected tab's fragment.
		mFragment = mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
		if (mFragment != null && !mFragment.isDetached())
		{
			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
			ft.detach(mFragment);
			ft.commit();
		}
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
			ft.detach(mFragment);
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}
}
