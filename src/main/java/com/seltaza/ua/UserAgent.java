/*
 * Main tabbed screen. It reads call-state extras from the starting or newer intent and builds a
 * first tab, "Services" or "Call" depending on the stored call state, followed by a "Map" tab,
 * swapping the first tab when the call state changes. Broadcast receivers registered in onResume
 * and removed in onPause pass worker replies and data changes to the fragment behind the selected
 * tab, found by the tab's text through the nested Fragment interface. A shared static call timer
 * writes elapsed time into the first tab's label while off hook. onResume also routes an
 * unregistered agent to registration, refetches agent data and opens the update screen.
 */
package com.seltaza.ua;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.seltaza.ua.dao.Agent;
import com.seltaza.ua.location.MyLocation;
import com.seltaza.ua.mqtt.Connection;
import com.seltaza.ua.mqtt.Packet;
import com.seltaza.ua.provider.Provider;
import com.seltaza.ua.receivers.UserAgentStartedReceiver;
import com.seltaza.ua.service.MqttWorker;

/**
 * CallTimer.Listener supplies onTick for the shared call timer, and YesNoDialog.Listener supplies
 * the yes/no dialog callbacks handled at the end of the class.
 */
public class UserAgent extends SherlockFragmentActivity implements CallTimer.Listener, YesNoDialog.Listener 
{
	public static final String TAG = "UserAgent";
	public static final String ARG_CALL_STATE = "ArgCallState"; 
	public static final String ARG_CALL_STATE_CHANGED = "ArgCallStateChanged"; 
	public static final String ARG_SERVICE_NAME = "ArgServiceName"; 
	public static final String ARG_SERVICE_URL = "ArgServiceUrl"; 
    private static final String INSTANCE_STATE_CALL_STATE = "InstanceStateOffHook"; 
    private static final String INSTANCE_STATE_TAB_INDEX = "InstanceStateTabIndex"; 
    private static final String INSTANCE_STATE_RAN_UPDATE_ACTIVITY = "InstanceStateRanUpdateActivity"; 
    private static final int ACTIVITY_REGISTER = 1;
    private static final int ACTIVITY_SETTINGS = 2;

    /**
     * 24*3600*1000 = 86,400,000, which still fits in an int.
     */
    private static final int ONE_DAY = 24*3600*1000;  // in ms
    /**
     * Static, so a single timer outlives activity recreation; onStart attaches the current
     * instance as its listener and onStop detaches it, so only a started screen relabels tabs.
     */
    private static CallTimer mCallTimer = new CallTimer(ONE_DAY, 1000);

    public View mMapViewContainer; //This is the layout containing the MapView - to be used when removing from and adding to layout.
	/**
	 * Becomes true once onTick has rewritten the first tab to "Call  mm:ss"; getFragment then maps
	 * any label containing "Call" back to the "Call" tag. Being static, it carries over to later
	 * instances, and nothing here sets it back to false.
	 */
	private static boolean mCallTabTimerTickOn = false;
    private ActionListener mActionListener;
    private ProgressDialog mProgressDialog = null;
    /**
     * Ensures the update screen is launched once; it is saved in onSaveInstanceState and restored
     * in onCreate so a recreated screen does not reopen it.
     */
    private boolean mRanUpdateActivity = false;
    private UserListener mUserListener;
    private MemberSpinner mMemberSpinner;
    /**
     * Set by onNewIntent and consumed, then cleared, in onResume, so a call-state change is
     * applied only once and only after the tabs exist.
     */
    private boolean mArgCallStateChangedOnNewIntent = false;
    private String mArgServiceName;
    private String mArgServiceUrl;
    private UserAgentStartedReceiver mUserAgentStartedReceiver;
    
    
    public UserAgent() 
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	Trace.v(TAG, "onCreate()");
        // The theme is set before super.onCreate so it is in force when the window and views are
        // created.
        setTheme(R.style.SADark);	// Custom color theme !!!
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        // A missing extra reads as false, meaning the tabs are built without cancelling or
        // starting the timer.
        boolean callStateChanged = intent.getBooleanExtra(ARG_CALL_STATE_CHANGED, false);
        mArgServiceName = intent.getStringExtra(ARG_SERVICE_NAME);
        mArgServiceUrl = intent.getStringExtra(ARG_SERVICE_URL);
        
        int tabIndex = 0;
        
        if(savedInstanceState != null)
        {
        	// Restores the selected tab position saved by onSaveInstanceState; without saved state
        	// the first tab (0) is selected.
        	tabIndex = savedInstanceState.getInt(INSTANCE_STATE_TAB_INDEX, 0);
        	mRanUpdateActivity = savedInstanceState.getBoolean(INSTANCE_STATE_RAN_UPDATE_ACTIVITY);
        }
        
    	ActionBar actionBar = getSupportActionBar();
    	actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	    actionBar.setDisplayShowTitleEnabled(false);      
	    // Tab navigation mode must be set before createTabs adds tabs. createTabs reads the stored
	    // call state, not the intent, to pick the first tab.
	    createTabs(tabIndex, callStateChanged, mArgServiceName, mArgServiceUrl);  
 
        // -1                 -1                -1             Initialize
        //  2      -1             		          2             On call
        //  0       2                            0             Service request rejected or terminated 
        //  0       1              0             0             Service request rejected (unconfirmed service call)
        //  0       0                            0             Nothing happens
  
        mActionListener = new ActionListener(this);
        mUserListener = new UserListener(this);
        mMemberSpinner = new MemberSpinner(this);
        mUserAgentStartedReceiver = new UserAgentStartedReceiver(this);
        
        mMapViewContainer = getLayoutInflater().inflate(R.layout.map_fragment, null);
    } 

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	super.onCreateOptionsMenu(menu);
    	MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.user_agent_menu, menu);
        MenuItem item = menu.findItem(R.id.menu_item_member_spinner);
        // Shows the member spinner inside the action bar; its selections come back through
        // onMemberChanged.
        item.setActionProvider(mMemberSpinner);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean res = true;
    	
    	if (item.getItemId() == R.id.menu_item_refresh) 
    	{
    		// Registers the GetAgent reply receiver and asks the worker for agent data; the reply
    		// lands in onGetAgentReply.
    		getAgent(false);
    	}
	    else if (item.getItemId() == R.id.menu_item_settings) 
    	{
  		   	Intent intent = new Intent(this, Settings.class);
		   	// Any result from the settings screen, including cancel, leads to onSettingsChanged in
		   	// onActivityResult.
		   	startActivityForResult(intent, ACTIVITY_SETTINGS);
    	}
	    else if (item.getItemId() == R.id.menu_item_about) 
    	{
	    	AboutDialog.show(this);
    	}    	
    	else
    	{
    		res = super.onOptionsItemSelected(item);
    	}
    	return res;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
    	super.onActivityResult(requestCode, resultCode, intent);
    	Trace.v(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ",  intent"); 
    	switch (requestCode) 
    	{
	    	case ACTIVITY_REGISTER:
	    		// Finishing is needed here: otherwise onResume would find the agent id still bad
	    		// on return and start the registration screen again.
	    		if (resultCode == RESULT_CANCELED) 
				{
					Trace.v(TAG, "RESULT_CANCELED");
					finish();
				}
	    		break;
    		case ACTIVITY_SETTINGS:
    			Trace.v(TAG, "ACTIVITY_SETTINGS");
    			// Runs regardless of resultCode, so cancelled settings also refresh the fragment,
    			// location services and the agent URI check.
    			onSettingsChanged();
    			break;
    	}
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();

		Trace.v(TAG, "onStart()");
		
    	// Warns with both a dialog and a toast when Network.ok() reports no network; startup
    	// continues either way.
    	checkNetwork();
    	
    	// These registrations and the user-agent start are paired with the unregistrations and
    	// stop in onStop.
    	mActionListener.register();
    	mUserAgentStartedReceiver.register();
    	mUserAgentStartedReceiver.startUserAgent();
    	mCallTimer.setListener(this);
    	// Publishes this instance to the application; mUpdateReceiver uses it as the context for
    	// the update intent, and onDestroy clears it.
    	ThisApplication.setActivity(this);
    }

    @Override
    protected void onResume() 
    {
    	super.onResume();
		Trace.v(TAG, "onResume()");
		
        // Each receiver gets its own single-action filter; all six are unregistered in onPause, so
        // they only deliver while the screen is in the foreground.
        IntentFilter filter = new IntentFilter(); 
        filter.addAction("ua.Connection"); 
        registerReceiver(mConnectionReceiver, filter); 
     
        filter = new IntentFilter(); 
        filter.addAction("ua.Update");
        registerReceiver(mUpdateReceiver, filter); 
     
        filter = new IntentFilter(); 
        filter.addAction("ua.LoginReply"); 
        registerReceiver(mLoginReplyReceiver, filter); 
     
        filter = new IntentFilter(); 
        filter.addAction("ua.Download"); 
        registerReceiver(mDownloadReceiver, filter); 
 
        filter = new IntentFilter(); 
        filter.addAction("ua.AgentChanged"); 
        registerReceiver(mAgentChangedReceiver, filter); 
 
        filter = new IntentFilter(); 
        filter.addAction("ua.UserChanged"); 
        registerReceiver(mUserChangedReceiver, filter); 

        ActionBar actionBar = getSupportActionBar();
        // The icon reflects the agent's current state and is refreshed again by the connection and
        // download receivers.
        actionBar.setIcon(Agent.Me.getIcon(this));

        // Call-state changes delivered through onNewIntent are applied here rather than in
        // onNewIntent, since the tabs can then be safely replaced on a resumed screen.
        if(mArgCallStateChangedOnNewIntent)
        {
        	onCallStateChanged(mArgServiceName, mArgServiceUrl);
        	mArgCallStateChangedOnNewIntent = false;
        }

        Trace.v(TAG, "Agent.Me.getRegisteredAgentId()<" + Agent.Me.getRegisteredAgentId(this) + ">, Agent.Me.getIsRegistered<" + Agent.Me.getIsRegistered(this) + ">>, Agent.Me.ok()<" + Agent.Me.ok() + ">"); 

        // Registration is checked first; only a registered agent whose data is not ok triggers a
        // fresh fetch, so a bad id never fetches.
        if(Agent.Me.getRegisteredAgentId(this) == Agent.BAD_AGENT_ID)
        {
   			Intent intent = new Intent(this, Register.class);
   			startActivityForResult(intent, ACTIVITY_REGISTER);
        }
        else if(Agent.Me.getIsRegistered(this) == true && Agent.Me.ok() == false)
        {
    		getAgent(false);
        }
        
        // The same guard as mUpdateReceiver, so whichever path first sees a positive Update.mId
        // launches the update screen and the other skips it.
        if(Update.mId > 0 && mRanUpdateActivity == false)
        {
        	mRanUpdateActivity = true;
   			Intent intent = new Intent(this, Update.class);
   			startActivity(intent);
        }
        
    }

    @Override
    protected void onPause() 
    { 
    	super.onPause(); 
		Trace.v(TAG, "onPause()");
        
        // Unlike the other five, this unregistration is not wrapped in try, so it throws if
        // mConnectionReceiver is not registered at this point.
        unregisterReceiver(mConnectionReceiver); 
        Trace.v(TAG, "!!unregistering mConnectionReceiver ID = " + mConnectionReceiver);
        
        try { unregisterReceiver(mLoginReplyReceiver); }
        catch (RuntimeException re) {Trace.v(TAG, "unregistering Receiver 'mLoginReplyReceiver' failled ... why is it not registered??"); }

        try { unregisterReceiver(mDownloadReceiver); }
        catch (RuntimeException re) {Trace.v(TAG, "unregistering Receiver 'mDownloadReceiver' failled ... why is it not registered??"); }

        try { unregisterReceiver(mAgentChangedReceiver); }
        catch (RuntimeException re) {Trace.v(TAG, "unregistering Receiver 'mAgentChangedReceiver' failled ... why is it not registered??"); }

        try { unregisterReceiver(mUserChangedReceiver); }
        catch (RuntimeException re) {Trace.v(TAG, "unregistering Receiver 'mUserChangedReceiver' failled ... why is it not registered??"); }
        
        try { unregisterReceiver(mUpdateReceiver); }
        catch (RuntimeException re) {Trace.v(TAG, "unregistering Receiver 'mUpdateReceiver' failled ... why is it not registered??"); }
    } 
    
    @Override
    protected void onStop()
    {
    	super.onStop();
		Trace.v(TAG, "onStop()");

    	// Detaching before unregistering keeps ticks from relabelling the tabs of a stopped
    	// screen.
    	mCallTimer.setListener(null);
    	mActionListener.unregister();
    	mUserAgentStartedReceiver.unregister();
    	mUserAgentStartedReceiver.stopUserAgent();
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	Trace.v(TAG, "onDestroy()");
    	// Clears the activity published in onStart so the application no longer hands out this
    	// destroyed instance.
    	ThisApplication.setActivity(null);
    	// A GetAgent reply still awaited is not taken by a destroyed screen.
        try { unregisterReceiver(mGetAgentReplyReceiver); }
        catch (RuntimeException re) {}
    }
    
    private void onConnectState(String error, String arg1)
    {
        if (error != null)
        {
            Trace.v(TAG, error);
        }
    } 

    protected boolean isRouteDisplayed() 
    {
        // IMPORTANT: This method is used to determine whether or not we're showing directions or not. 
        // Our application isn't currently providing directions, so we can always return false here. 
        return false;
    }     
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Example: with "Services" at 0 and "Map" at 1, selecting Map saves 1, and createTabs
        // reselects position 1 on recreation.
        int tabIndex = getSupportActionBar().getSelectedNavigationIndex();
        outState.putInt(INSTANCE_STATE_TAB_INDEX, tabIndex);
        // Persisting the flag keeps the update screen from reopening after a configuration change.
        outState.putBoolean(INSTANCE_STATE_RAN_UPDATE_ACTIVITY, mRanUpdateActivity);
    }
      
    @Override
    public void onNewIntent(Intent intent) 
    { 
        super.onNewIntent(intent); 

        // A changed call state is applied to the tabs in onResume().
        
    	boolean broughtToFront = (intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0;
        
        // The new intent's extras replace the ones read in onCreate; a missing flag reads as
        // false, so onResume then leaves the tabs alone.
        mArgCallStateChangedOnNewIntent = intent.getBooleanExtra(ARG_CALL_STATE_CHANGED, false);
        mArgServiceName = intent.getStringExtra(ARG_SERVICE_NAME);
        mArgServiceUrl = intent.getStringExtra(ARG_SERVICE_URL);
        
   		Trace.v(TAG, "onNewIntent(): broughtToFront: " + broughtToFront + ", stateChanged: " + mArgCallStateChangedOnNewIntent);
    }
    
    /**
     * Builds the tabs from the stored call state. -1 and 0 add "Services", 1 and 2 add "Call", and
     * any other value adds no first tab. "Map" is always added. tabIndex must be a valid position
     * among the tabs added here.
     */
    private void createTabs(int tabIndex, boolean callStateChanged, String serviceName, String serviceUrl)
    {
    	ActionBar actionBar = getSupportActionBar();
    	ActionBar.Tab tab;

    	switch(Settings.getCallState(this))
    	{
	    	// BAD falls through to IDLE, so both build a "Services" tab.
	    	case Agent.CallState.BAD: //Initializing the app
	    		//No break statement here
	    	case Agent.CallState.IDLE: //No call
				tab = actionBar.newTab()
				.setText("Services")
				.setTabListener(new TabListener<ServicesFragment>(this, "Services", ServicesFragment.class)); 
				actionBar.addTab(tab);
				// On a change to idle the timer is stopped and users are deleted unless the agent
				// is online.
				if(callStateChanged)
				{
					mCallTimer.cancelMe();
					deleteAllUsers();
				}
  	        break;
	    	// RINGING falls through to OFF_HOOK; both get a "Call" tab whose bundle carries the
	    	// call extras to CallFragment through its TabListener.
	    	case Agent.CallState.RINGING: //Initiated call - phone is ringing, shown as an established call
	    	case Agent.CallState.OFF_HOOK: //Call is established
	    	{
				Bundle bundle = new Bundle();
				bundle.putBoolean(ARG_CALL_STATE_CHANGED, callStateChanged);
				bundle.putString(ARG_SERVICE_NAME, serviceName);
				bundle.putString(ARG_SERVICE_URL, serviceUrl);
				tab = actionBar.newTab()
				.setText("Call")
				.setTabListener(new TabListener<CallFragment>(this, "Call", CallFragment.class, bundle));
				actionBar.addTab(tab);
				// The timer starts only when this creation comes with a call-state change.
				if(callStateChanged)
					mCallTimer.startMeUp();
			}
    	}
		// Added after the state-specific tab, so "Map" sits at 1 when a first tab exists and at 0
		// otherwise.
		tab = actionBar.newTab()
		.setText("Map")
		.setTabListener(new TabListener<MapFragment>(this, "Map", MapFragment.class));
		actionBar.addTab(tab);
    	
    	actionBar.setSelectedNavigationItem(tabIndex);
    }
    
    /**
     * Swaps the tab at position 0 to match the stored call state and selects it, leaving "Map"
     * where it is. It assumes a first tab already exists, since it removes position 0 before
     * adding.
     */
    private void onCallStateChanged(String serviceName, String serviceUrl)
    {
    	//Application is initializing - wait for it to finish
		if(Settings.getCallState(this) == Agent.CallState.BAD )
			return;
		
		ActionBar actionBar = getSupportActionBar();
    	switch(Settings.getCallState(this))
    	{
	    	case Agent.CallState.RINGING: //Initiated call - phone is ringing. Do the same thing here as if callState is established 
	    		//No break statement here
	    	case Agent.CallState.OFF_HOOK: //Call is established
				actionBar.removeTabAt(0);
				
				Bundle bundle = new Bundle();
				// True only for OFF_HOOK, so a RINGING call hands the fragment false in
				// ARG_CALL_STATE_CHANGED.
				bundle.putBoolean(ARG_CALL_STATE_CHANGED, Settings.getCallState(this) == Agent.CallState.OFF_HOOK);
				bundle.putString(ARG_SERVICE_NAME, serviceName);
				bundle.putString(ARG_SERVICE_URL, serviceUrl);
				ActionBar.Tab tab = actionBar.newTab()
				.setText("Call")
				.setTabListener(new TabListener<CallFragment>(this, "Call", CallFragment.class, bundle));
				actionBar.addTab(tab, 0);
	    	
				actionBar.setSelectedNavigationItem(0);
				// Runs for RINGING as well, but onTick relabels the tab only while OFF_HOOK, so
				// the label stays "Call" while ringing.
				mCallTimer.startMeUp();
	    	   break;

	    	// Stops the timer, restores "Services" at position 0 and deletes users; it then falls
	    	// into the BAD and default cases, which only break.
	    	case Agent.CallState.IDLE://Call has ended
				mCallTimer.cancelMe();
				actionBar.removeTabAt(0);
				tab = actionBar.newTab()
				.setText("Services")
				.setTabListener(new TabListener<ServicesFragment>(this, "Services", ServicesFragment.class)); 
				actionBar.addTab(tab, 0);
				actionBar.setSelectedNavigationItem(0);

		    	deleteAllUsers();
	
				case Agent.CallState.BAD:
				//Do nothing!
				default:
				break;
      }
    }
    
    public void setTabIndex(int i)
    {
    	ActionBar actionBar = getSupportActionBar();
    	actionBar.setSelectedNavigationItem(i);
    	
    }
    
    public void deleteAllUsers()
    {
    	// User rows are kept while the agent is online; otherwise the whole USERS table is
    	// cleared, since the null selection matches every row.
    	if(Agent.Me.is(Connection.AGENT_ONLINE))
    	{
    		Log.v(TAG, "deleteAllUsers(): No");
    	}
    	else
    	{
    		Log.v(TAG, "deleteAllUsers(): Yes");
    		getContentResolver().delete(Provider.Uris.USERS, null, null);
    	}
    }

    public void deleteAllActions()
    {
		getContentResolver().delete(Provider.Uris.ACTIONS, null, null);
    }
    
    @Override
	public void onTick(int secondsSinceStarted) 
    {
    	// Ticks are ignored unless off hook, which leaves the label unchanged while ringing or
    	// idle.
    	if(Settings.getCallState(this) == Agent.CallState.OFF_HOOK)
    	{
			// Example: 125 seconds gives minutes 2 and seconds 5, so the label becomes "Call
			// 02:05". %02d sets only a minimum width, so 6000 seconds gives "100:00".
			int minutes = secondsSinceStarted / 60;
			int seconds = secondsSinceStarted % 60;
			String strTime = String.format("%02d:%02d", minutes, seconds );
			
			ActionBar actionBar = getSupportActionBar();
			ActionBar.Tab tabAt = actionBar.getTabAt(0);
			tabAt.setText("Call  "+strTime);
			// Once the label includes the time, getFragment relies on this flag to still find the
			// "Call" fragment.
			mCallTabTimerTickOn = true;
    	}
	}

    public void onMemberChanged(int newId, String newMember)
    {
    	int oldId = Agent.Me.getMemberId();
    	String oldMember = Agent.Me.getMemberName();
    	
    	Agent.Me.setMemberId(newId);
    	Agent.Me.setMemberName(newMember);
		// The new member is persisted before the fragment is notified, because the login request
		// below relies on the saved values.
		Agent.Me.update(this);
 
        Trace.v(TAG, "From Member(" + oldId + ", " + oldMember + ") to Member(" + newId + ", " + newMember + ")");  	

        Fragment fragment = getFragment();
        // With no fragment found, the change is stored but no login is requested.
        if (fragment == null)
        {
    		Trace.v(TAG, "Error: onMemberSelected(): fragment==null");
        }
        else //(fragment != null)
        {
    		fragment.onMemberChanged();

    		//NOTE: Changes to Agent.Me.setMemberId(...) and Agent.Me.setMemberName(...) must be saved in the DB above!!!
  			MqttWorker.requestLogin(TAG, this);
        }
            
    }  	
    
    private void getAgent(boolean restart) 
    {
    	Trace.v(TAG, "getAgent(" + (restart?"Yes":"No") + ")");

    	// The reply receiver is registered before the request is sent, so an early reply is not
    	// missed. The restart flag is only logged.
    	IntentFilter filter = new IntentFilter(); 
    	filter.addAction("ua.GetAgentReply"); 
    	     	
    	registerReceiver(mGetAgentReplyReceiver, filter); 
    	MqttWorker.requestGetAgent(TAG, this);
    }
    
    private void onGetAgentReply(String error, String arg1)
    {
    	Log.v(TAG, "onGetAgentReply().Dismiss()");
    	// Unregistering on each reply ties one receiver registration to one request.
    	unregisterReceiver(mGetAgentReplyReceiver); 
    	// A null or empty error counts as success, which replays onMemberChanged with the current
    	// member to refresh the fragment and request a login.
    	if (error != null && !error.equals(""))
    	{
    		Trace.v(TAG, error);
    	}
    	else
    	{
   			onMemberChanged(Agent.Me.getMemberId(), Agent.Me.getMemberName());
    	}    	
    }
    
    public void onUserChanged(boolean restart)
    {
        Fragment fragment = getFragment();
        // Each forwarder below does nothing when no fragment matches the selected tab.
        if (fragment != null)
        fragment.onUserChanged(restart);
    }
    
    public void onActionChanged(boolean restart)
    {
        Fragment fragment = getFragment();
        if (fragment != null)
        	fragment.onActionChanged(restart);
    }
    
    public void onAgentChanged()
    {
        Fragment fragment = getFragment();
        if (fragment != null)
        	fragment.onAgentChanged();
    }
    
    private void onSettingsChanged()
    {
		Trace.v(TAG, "onSettingsChanged()");
    	
		Fragment fragment = getFragment();
		if (fragment != null)
			fragment.onSettingsChanged();
		
		// Location services and the agent URI are refreshed even when no fragment matches.
		MyLocation.getLocationServices().update();
		
		if (Agent.Me.findNewUri(this))
		{
			// Only the URI field is sent, and only when findNewUri reports a new one.
			MqttWorker.sendAgent(TAG, this, new int[]{Packet.Agent.URI});
		}
    }
    
    private Fragment getFragment()
    {
    	ActionBar actionBar = getSupportActionBar();
		// Fragments are tagged with their tab text, so the selected tab's label is the lookup key.
		String name = actionBar.getSelectedTab().getText().toString();
		if(mCallTabTimerTickOn && name.contains("Call"))
			name = "Call";
		
        FragmentManager fm = getSupportFragmentManager();
        // The fragment found under that tag must implement the nested Fragment interface, or this
        // cast throws ClassCastException.
        return (Fragment)fm.findFragmentByTag(name);
    }
     
    
    private BroadcastReceiver mConnectStateReceiver = new BroadcastReceiver() 
    { 
      @Override 
      public void onReceive(Context context, Intent intent)
      { 
    	  Trace.v(TAG, "<rcv-broadcast>" + intent.getAction() + "</rcv-broadcast>"); 
       	  // Both extras are read as strings, and onConnectState logs only a non-null error.
       	  String error = intent.getStringExtra("error");
       	  String arg1 = intent.getStringExtra("arg1");
  	      onConnectState(error, arg1);
      } 
    }; 
    
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() 
    { 
      @Override 
      public void onReceive(Context context, Intent intent)
      { 
    	  Trace.v(TAG, "<rcv-broadcast>" + intent.getAction() + "</rcv-broadcast>"); 
     	  if(Update.mId > 0 && mRanUpdateActivity == false)
     	  {
     		  mRanUpdateActivity = true;
     		  
     		  // Uses the published activity as the intent's context but starts it from this
     		  // instance.
     		  Intent activityIntent = new Intent(ThisApplication.getActivity(), Update.class);
     		  UserAgent.this.startActivity(activityIntent);
     	  }
      } 
    }; 
    
    private BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() 
    { 
      @Override 
      public void onReceive(Context context, Intent intent)
      { 
    	  // arg1 holds an ordinal into Connection.values(); a missing extra gives ordinal 0, and
    	  // an out-of-range value throws ArrayIndexOutOfBoundsException.
    	  Connection connect = Connection.values()[intent.getIntExtra("arg1", 0)]; 
    	  String networkType = intent.getStringExtra("arg2"); 
    	  Trace.v(TAG, "<rcv-broadcast>" + intent.getAction() + ", " + connect + "</rcv-broadcast>"); 
    	  // Every state except AGENT_CONNECTED is shown as a toast, while the icon is refreshed
    	  // for all states.
    	  if (connect != Connection.AGENT_CONNECTED)
    	  {
    		  String msg = connect.toString() + " on network " + networkType;
    		  Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    	  }
    	  ActionBar actionBar = getSupportActionBar();
    	  actionBar.setIcon(Agent.Me.getIcon(context));
      } 
    }; 
    
    private BroadcastReceiver mLoginReplyReceiver = new BroadcastReceiver() 
    { 
      @Override 
      public void onReceive(Context context, Intent intent)
      {
    	  Trace.v(TAG, "<rcv-broadcast>" + intent.getAction() + "</rcv-broadcast>"); 
    	  String error = intent.getStringExtra("error"); 
    	  // An empty error string is treated the same as no error.
    	  if (error != null && !error.equals(""))
    	  {
    		  Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
    	  }
      } 
    };  
    
    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() 
    { 
      @Override 
      public void onReceive(Context context, Intent intent)
      {
    	  Trace.v(TAG, "<rcv-broadcast>" + intent.getAction() + "</rcv-broadcast>"); 
    	  String error = intent.getStringExtra("error"); 
    	  if (error != null && !error.equals(""))
    	  {
    		  Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
    	  }
    	  ActionBar actionBar = getSupportActionBar();
    	  actionBar.setIcon(Agent.Me.getIcon(context));
      } 
    };  
    
    private BroadcastReceiver mGetAgentReplyReceiver = new BroadcastReceiver() 
    { 
      @Override 
      public void onReceive(Context context, Intent intent)
      {
      	Trace.v(TAG, "<rcv-broadcast>" + intent.getAction() + "</rcv-broadcast>"); 
    	String error = intent.getStringExtra("error"); 
    	String arg1 = intent.getStringExtra("arg1"); 
       	onGetAgentReply(error, arg1);
      } 
    }; 
    
    private BroadcastReceiver mUserChangedReceiver = new BroadcastReceiver() 
    { 
      @Override 
      public void onReceive(Context context, Intent intent)
      {
      	Trace.v(TAG, "<rcv-broadcast>" + intent.getAction() + "</rcv-broadcast>"); 
    	// A missing arg1 means no restart.
    	boolean restart = intent.getBooleanExtra("arg1", false); 
       	onUserChanged(restart);
      } 
    }; 
    
    private BroadcastReceiver mAgentChangedReceiver = new BroadcastReceiver() 
    { 
      @Override 
      public void onReceive(Context context, Intent intent)
      {
       	onAgentChanged();
      } 
    }; 

    private void checkNetwork()
    {
        // The dialog and toast are both shown; nothing else depends on the result.
        if (!Network.ok())
        {
             OkDialog dialog = new OkDialog("Warning: no network available"); 
             dialog.show(getSupportFragmentManager(), "YesNoDialog");
      	     Toast.makeText(getApplicationContext(), "Warning: no network available.", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Contract for the tab fragments that the activity finds by tag and forwards member, user,
     * action, agent and settings changes to.
     */
    public interface Fragment
	{
		boolean is(String tag);
		void onUserChanged(boolean restart);
		void onActionChanged(boolean restart);
		void onAgentChanged();
		void onTick(String strTime);
		void onSettingsChanged();
		void onMemberChanged();
	}
    
	@Override
	public void onYesNoDialogYes(int id) 
	{
		// Only dialog id 4 has an effect: it opens the system location source settings. Other ids
		// are ignored.
		if (id == 4)
		{
			Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(intent);
		}
	}

	@Override
	public void onYesNoDialogNo(int id) 
	{
	}
}
