/*
 * Screen that shows the details of a software update held in public static fields of this class
 * and, on OK, opens the stored link in a browser. Because the fields are static, whatever values
 * they hold when onCreate runs decide what is shown; they are read only once, so later changes
 * appear only when the screen is created again. Cancel and the home arrow both just finish the
 * activity.
 */
package com.seltaza.ua;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class Update extends SherlockActivity {

    public static final String TAG = "Update";
    
    /**
     * Public and static, so the values are shared by every instance and kept for the life of the
     * process.
     */
    public static int mId = 0;
    public static String mName = "IM-Nofity for Android";
    public static String mVersion = "Version Number";
    public static String mDescription = "No description.  But if there was one this would be how long it is.";
    public static String mUri = "http://www.smh.com.au";
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Theme theme = new Theme(this);
		setTheme(theme.getResourceId());
 		super.onCreate(savedInstanceState);
        setContentView(R.layout.update);
        
        //
        // Setup the action bar
    	//
        ActionBar actionBar = getSupportActionBar();
    	actionBar.setDisplayHomeAsUpEnabled(true);		// enable "home arrow"
        actionBar.setTitle("IM-Notify Update");
		
        //
        // Fill the views with the update details
        //
        TextView nameView = (TextView) findViewById(R.id.update_name);
        nameView.setText(Update.mName);
        
        TextView versionView = (TextView) findViewById(R.id.update_version);
        versionView.setText(Update.mVersion);
        
        TextView descriptionView = (TextView) findViewById(R.id.update_description);
        descriptionView.setText(Update.mDescription);
        
        TextView uriView = (TextView) findViewById(R.id.update_uri);
        uriView.setText(Update.mUri);

    }
	  
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean success = true;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            break;
	        default:
	        	success = super.onOptionsItemSelected(item);
	     }
	    return success;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
    public void onOk(View view) {
    	String uri = mUri;
    	if (!uri.startsWith("http://") && !uri.startsWith("https://"))
    	   uri = "http://" + uri;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(browserIntent);
    }
    
    public void onCancel(View view) {
    	finish();
    }
}
