/*
 * Screen where the user types a text message for the member and team named in the launching
 * intent; OK sends it as an SMS request through MqttWorker and shows an indeterminate progress
 * dialog. The reply comes back as a ua.SmsReply broadcast to a receiver registered in onCreate and
 * unregistered in onDestroy. That receiver dismisses the dialog, puts the error text or a success
 * message in the field and a toast, and finishes the activity.
 */
package com.seltaza.ua;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.seltaza.ua.service.MqttWorker;

/*
 * This class displays a text field for the user to enter an SMS message,
 * which is sent as a request via the MqttWorker.
 */
public class SmsView extends SherlockActivity {

    public static final String TAG = "SmsView";
	private boolean mThemeIsLightActionBar = true;

    public static final String ARG_INITIATOR_ID = "ARG_INITIATOR_ID";
    public static final String ARG_MEMBER_ID = "ARG_MEMBER_ID";
    public static final String ARG_TEAM_ID = "ARG_TEAM_ID";
    public static final String ARG_SERVER = "ARG_SERVER";
    
    
	private int mMemberId;
    private int mTeamId;
	private ProgressDialog _progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Theme theme = new Theme(this);
    	mThemeIsLightActionBar = theme.isLightActionBar();
		setTheme(theme.getResourceId());
   	
		super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_view);
        
        ActionBar actionBar = getSupportActionBar();
    	actionBar.setDisplayHomeAsUpEnabled(true);		// enable "home arrow"
        
    	//
		// Handle the intent with which the activity was called.
		//
		Intent intent = getIntent();
		
    	// -1 when the launching intent lacks the extra; the value is passed on to requestSms
    	// unchanged.
    	mMemberId = intent.getIntExtra(ARG_MEMBER_ID, -1);
    	mTeamId = intent.getIntExtra(ARG_TEAM_ID, -1);
	    
	    IntentFilter filter = new IntentFilter();
    	filter.addAction("ua.SmsReply");
	    // Registered for the whole life of the activity, not just while it is visible, so a reply
	    // that arrives while the screen is in the background still closes it; onDestroy must keep
	    // the matching unregister.
	    registerReceiver(this.mBroadcastReceiver, filter);

      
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
		unregisterReceiver(mBroadcastReceiver);
		// Dismissing here keeps the dialog window from outliving the destroyed activity.
		if (_progressDialog != null) _progressDialog.dismiss();
	}


    public void onOk(View view) {
        EditText smsMessage = (EditText) findViewById(R.id.sms_message); 
        String msg = smsMessage.getText().toString();
       
    	// Shown before the request is sent, and it stays until the reply broadcast or onDestroy
    	// dismisses it.
    	_progressDialog = ProgressDialog.show(
 				SmsView.this, 
 				"Sending Sms", 
 				"vendor.example please wait...", 
 				true);

         MqttWorker.requestSms(TAG, this, mMemberId, mTeamId, msg);

        // the broadcast receiver finishes this activity
     }
    
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// A missing error extra means the send succeeded, so a default success text takes its
        	// place below.
        	String msg= intent.getStringExtra("error");  
    		Trace.v(TAG, "<rcv-broadcast>" + intent.getAction() + ", " + msg  + "</rcv-broadcast>");

            if (msg == null) msg = "Sent Message";
    	
    		// A screen made again while sending (a rotation) never showed the dialog.
    		if (_progressDialog != null) _progressDialog.dismiss();
            EditText smsMessage = (EditText) findViewById(R.id.sms_message); 
            smsMessage.setText(msg);
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            finish();
        }
    };

}
