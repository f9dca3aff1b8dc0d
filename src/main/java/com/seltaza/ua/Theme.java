package com.seltaza.ua;

import android.content.Context;

public class Theme {

	private int mThemeId = -1;
	
	/**
	 * ctx is not used and the theme is always SADark. As a result, isLight() and
	 * isLightActionBar() return false and dialogs use SADarkDialog.
	 */
	public Theme(Context ctx) {
		mThemeId = R.style.SADark;
	}
	
	public int getResourceId() {
		return mThemeId;
	}
	
	public int getDialogResourceId() {
		return isLight() ? R.style.SALightDialog : R.style.SADarkDialog;
	}
	
	public boolean isLightActionBar() {
		if (mThemeId == R.style.SALight) { return true; }
		else return false;
	}
	
	// Find out if we're holding a light colored ActionBar, even if
	// everything else is holding a dark background.
	public boolean isLight() {
		if (mThemeId == R.style.SALight
			|| mThemeId == R.style.SALightDarkActionBar // Light ActionBar, dark background
			) { return true; }

		return false;
	}
}
