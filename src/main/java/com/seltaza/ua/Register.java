/*
 * Walks the user through registering with an MQTT server as a chain of steps, each begun by doStep
 * and advanced by a broadcast. ZERO waits for the button; ONE stores the server and connects; TWO
 * sends the key and phone number as a register request; THREE disconnects once the agent id is
 * stored, and FOUR reconnects. OK saves the phone number and turns the button into a finish
 * action. mBroadcastReceiver hears the ua.Connection and ua.RegisterReply actions, and onReceive
 * checks each one against the current step, dropping back to ZERO with a message on any mismatch
 * or error.
 */
package com.seltaza.ua;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.seltaza.ua.dao.Agent;
import com.seltaza.ua.mqtt.Connection;
import com.seltaza.ua.service.MqttWorker;

public class Register extends SherlockActivity {
	private static final String TAG = "Register";

	/**
	 * ZERO is the start and the step every failure returns to; OK is the end.
	 */
	private enum Step { ZERO, ONE, TWO, THREE, FOUR, OK }

	private Step mStep = Step.ZERO;
	private boolean isCheckTerms = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		// Without a valid agent, MqttWorker is asked to disconnect before registration begins.
		if(!Agent.Me.ok())
		{
			MqttWorker.disconnect(this);
		}
		
		// The theme has to be set before super.onCreate and setContentView to apply to the
		// inflated views.
		setTheme(new Theme(this).getResourceId());
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Prefilled default; the field's text is what step ONE stores.
		String server = "mqtt.example:1883";
		EditText serverText = (EditText)findViewById(R.id.register_server);
		serverText.setText(server);
		
		EditText phoneText = (EditText)findViewById(R.id.register_phone_number);
		phoneText.setText(Settings.getPhoneNumber(Register.this));
		

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ua.Connection");
		intentFilter.addAction("ua.RegisterReply");
		// Stays registered until onDestroy, so replies that arrive while the activity is in the
		// background still advance the steps.
		registerReceiver(mBroadcastReceiver, intentFilter);
		
		doStep(Step.ZERO);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				consumed = true;
				break;
			}
			default: {
				consumed = super.onOptionsItemSelected(item);
				break;
			}
		}
		return consumed;
	}

	public void onCancel(View v) {
		finish();
	}

	private void startOutput() {
		TextView t = (TextView)findViewById(R.id.register_status);
		t.setText("\n");
	}

	private void output(String s) {
		TextView t = (TextView)findViewById(R.id.register_status);
		t.append(s);
	}

	public void onModeClicked(View v) {
		// Presses only act in ZERO and OK; step ONE disables the button and it stays disabled
		// through FOUR.
		switch (mStep) {
			case ZERO: {
				doStep(Step.ONE);
				break;
			}
			case OK: {
				onOk();
				break;
			}
		}
	}

	/**
	 * All three fields are read on each call, though only ONE uses the server, TWO the key and
	 * phone, and OK the phone.
	 */
	public void doStep(Step newStep) {
		mStep = newStep;
		Button b = (Button)findViewById(R.id.register_button);

		EditText serverText = (EditText)findViewById(R.id.register_server);
		String server = serverText.getText().toString();

		EditText keyText = (EditText)findViewById(R.id.register_key);
		String key = keyText.getText().toString();

		EditText phoneText = (EditText)findViewById(R.id.register_phone_number);
		String phone = phoneText.getText().toString();

		
		
		switch (mStep) {
			case ZERO: {
				b.setText(R.string.register);
				b.setEnabled(true);
				break;
			}
			case ONE: {
				startOutput();
				output("Connecting to server ...");
				b.setEnabled(false);

				// start connecting
				Agent.Me.setMqttServer(this, server);
				MqttWorker.connect(this);
				break;
			}
			case TWO: {
				output("Registering key ...");

				Agent.Me.setServerKey(key);
				Agent.Me.setUri(phone);
				
				// Answered by a ua.RegisterReply broadcast carrying the agent id in arg1.
				MqttWorker.requestRegister(TAG, Register.this);
				
				break;
			}
			case THREE: {
				output("Setting up agent channel ...");
				
				// Step THREE then expects an AGENT_OFFLINE broadcast, after which FOUR connects
				// again.
				MqttWorker.disconnect(this);
				
				break;
			}
			case FOUR: {
				MqttWorker.connect(this);
				break;
			}
			case OK: {
				// An empty phone field leaves the saved phone number as it was.
				if(phone!=null && !phone.isEmpty()){
					Settings.setPhoneNumber(Register.this, phone);
				}
				
				b.setText(android.R.string.ok);
				b.setEnabled(true);
				
				
				break;
			}
		}
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String error = intent.getStringExtra("error");

			if (intent.getAction().equals("ua.Connection")) {
				// arg1 indexes Connection.values() and defaults to 0 when missing.
				Connection connection = Connection.values()[intent.getIntExtra("arg1",0)];
				Trace.v(TAG, "<rcv-broadcast>" + intent.getAction() + ", " + error + ", " + connection + "</rcv-broadcast>");
			} else if (intent.getAction().equals("ua.RegisterReply")) {
				int agentId = intent.getIntExtra("arg1", Agent.BAD_AGENT_ID);
				Trace.v(TAG, "<rcv-broadcast>" + intent.getAction() + ", " + error + ", " + agentId + "</rcv-broadcast>");
			}

			// After logging, every broadcast goes to the activity's onReceive.
			Register.this.onReceive(context, intent);

		}
	};

	private void onReceive(Context context, Intent intent) {
		String error = intent.getStringExtra("error");
		// An error aborts whichever step is running; doStep(ZERO) does not clear the status text,
		// so the error stays on screen.
		if (error != null) {
			output("failed.\n\n" + error);
			doStep(Step.ZERO);
			return;
		}

		// FOUR prints no line of its own, so the ok after its reconnect completes THREE's line:
		// "Setting up agent channel ... ok."
		if (mStep != Step.THREE) {
			output("ok.\n");
		}

		// ZERO and OK have no case, so a broadcast there only prints ok.
		switch (mStep) {
			case ONE: {
				// check connected
				if (!intent.getAction().equals("ua.Connection")) {
					output("failed.\n\n Error: bad broadcast.");
					doStep(Step.ZERO);
					return;
				}

				int stateval = intent.getIntExtra("arg1", 0);
				Connection connection = Connection.values()[stateval];
				// Here break has the same effect as return, since nothing follows the switch.
				if (connection != Connection.AGENT_CONNECTED) {
					output("failed.\n\n Error: bad connection state.");
					doStep(Step.ZERO);
					break;
				}
				
				doStep(Step.TWO);
				break;
			}
			case TWO: {
				// check reply
				if (!intent.getAction().equals("ua.RegisterReply")) {
					output("failed.\n\n Error: bad broadcast.");
					doStep(Step.ZERO);
					return;
				}

				int agentId = intent.getIntExtra("arg1", Agent.BAD_AGENT_ID);
				// A missing arg1 counts as no agent id.
				if (agentId == Agent.BAD_AGENT_ID) {
					output("failed.\n\n Error: bad agent id.");
					doStep(Step.ZERO);
					return;
				}
				
				// The id is stored before the disconnect in THREE, which is why the connection is
				// set up again.
				Agent.Me.setRegisteredAgentId(this, agentId);
				
				doStep(Step.THREE);
				break;
			}
			case THREE: {
				// check connected offline
				if (!intent.getAction().equals("ua.Connection")) {
					output("failed.\n\n Error: bad broadcast.");
					doStep(Step.ZERO);
					return;
				}

				int stateval = intent.getIntExtra("arg1", 0);
				Connection connection = Connection.values()[stateval];
				// Any state other than AGENT_OFFLINE, even a still-connected one, counts as
				// failure.
				if (connection != Connection.AGENT_OFFLINE) {
					output("failed.\n\n Error: bad connection state.");
					doStep(Step.ZERO);
					break;
				}
				
				doStep(Step.FOUR);
				break;
			}
			case FOUR: {
				// check reconnected
				if (!intent.getAction().equals("ua.Connection")) {
					output("failed.\n\n Error: bad broadcast.");
					doStep(Step.ZERO);
					return;
				}

				int stateval = intent.getIntExtra("arg1", 0);
				Connection connection = Connection.values()[stateval];
				if (connection != Connection.AGENT_CONNECTED) {
					output("failed.\n\n Error: bad connection state.");
					doStep(Step.ZERO);
					break;
				}
				
				// Reaching OK saves the phone number and enables the button, which now finishes
				// with RESULT_OK.
				doStep(Step.OK);
				
				break;
			}
		}
	}

	private void onOk() {
		setResult(RESULT_OK);
		finish();
	}
}
