package com.seltaza.ua;

import android.os.CountDownTimer;

/**
 * Count-down timer that counts the seconds since it was started
 * and reports them to a listener on every tick.
 */

public class CallTimer extends CountDownTimer {
    public static final String TAG = "CallTimer";

    private boolean mRunning=false;

    private int mSecondsSinceStarted = 0;
	private Listener mListener;
    
	/**
	 * The tick counter assumes countDownInterval is 1000 ms. Any other interval makes the reported
	 * "seconds" a count of ticks instead.
	 */
	public CallTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }
    
    public void startMeUp(){
        // A call while the timer is running is ignored, so the count does not restart.
        if(!mRunning){
        	mSecondsSinceStarted = 0;
        	super.start();
        	mRunning=true;
        }
    }
        
    public void cancelMe(){
        super.cancel();
        mRunning=false;
    }
        
    @Override
    public void onFinish() {
    	// The count resets here, so the next start begins at 1.
    	mSecondsSinceStarted = 0;
        mRunning=false;
    }
    
    @Override
     public void onTick(long millisUntilFinished) {
    	mSecondsSinceStarted += 1;
    	if(mListener!=null){
    		mListener.onTick(mSecondsSinceStarted);
    	}
     }
    
    
    /* Listener notified on every tick with the seconds since start
     */
    public interface Listener{
    	public void onTick(int time);
    }
    
    public void setListener(Listener listener){
    	mListener=listener;
    }
}
