/*
 * Runs a sticky Android service that owns the single MQTT connection for this agent. It connects
 * to the broker, keeps the agent's connection and download state, sends request packets, and
 * dispatches incoming packets to the local database and to broadcasts for the rest of the app.
 * onStartCommand posts run() to a HandlerThread, where a loop holds the service's monitor and
 * waits. Network callbacks, broker callbacks, delayed timers and a broadcast receiver on a second
 * HandlerThread call synchronized methods or notify() to wake the loop, so it re-checks whether to
 * connect and log in. Static request methods build packets from any Context and deliver them as
 * NEW_PACKET broadcasts, so the actual send happens inside the service. Agent.Me is the shared
 * static agent state that nearly every path reads and updates.
 */
package com.seltaza.ua.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.seltaza.ua.Network;
import com.seltaza.ua.ThisApplication;
import com.seltaza.ua.Trace;
import com.seltaza.ua.Update;
import com.seltaza.ua.UserAgent;
import com.seltaza.ua.dao.Agent;
import com.seltaza.ua.dao.Event;
import com.seltaza.ua.dao.User;
import com.seltaza.ua.dao.Worker;
import com.seltaza.ua.mqtt.Connection;
import com.seltaza.ua.mqtt.Download;
import com.seltaza.ua.mqtt.Mqtt;
import com.seltaza.ua.mqtt.MqttWorkerBase;
import com.seltaza.ua.mqtt.Packet;
import com.seltaza.ua.provider.Provider;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implements MqttWorkerBase so Mqtt can call back with incoming packets, log lines and lost
 * connections. Handler.Callback only backs the receiver thread's Handler, and Network.Listener
 * delivers network changes.
 */
public class MqttWorker extends Service implements MqttWorkerBase, Handler.Callback, Network.Listener {
    public final static String TAG = "MqttWorker";
    public static final String LISTEN_TOPIC = "agents";
    /**
     * Log tag for instance messages; run() appends the worker id to it on every pass through
     * run().
     */
    private String mTag = "MqttWorker";
    /**
     * Chooses whether disconnect() first publishes an AGENT_OFFLINE connection packet. NO is used
     * when moving to another network and after unregistering.
     */
    private enum SendAgentOffline { YES, NO };
    private static final int MQTT_WORKER_ID = 4889;
    /**
     * Persisted worker state machine; the run() loop continues only while its mState is
     * STATE_RUNNING.
     */
    private Worker mWorker = null;
    /**
     * Tracks whether startForeground is active, so runInForeground can stop the old notification
     * before posting a new one.
     */
    private boolean mRunningInForeground = false;
    private Looper mServiceLooper;
    private Looper mReceiverLooper;
    private ServiceHandler mServiceHandler;
    /**
     * Network type and state as last recorded by connect() and connectionLost(). onNetworkChanged
     * compares against mNetworkState to tell a first connection from a switch between networks.
     */
    private Network.Type mNetworkType = Network.Type.NONE;
    private Network.State mNetworkState = Network.State.OFF;
    private Mqtt mMqtt = null;
    /**
     * Topics passed to every mqtt connect: always "agents", plus "agents/<id>" once registered.
     * Changes take effect only on the next connect.
     */
    private ArrayList<String> mTopics = new ArrayList<String>();
    /**
     * Drawn from Agent.Me.getNextConnectionId on each connect and stamped into every connection
     * packet, including the last will, so they all carry the current session's id.
     */
    private String mConnectionId = "";
    /**
     * Set by the screen off/on broadcasts; saveConnection toggles the ping alarm only while it is
     * true.
     */
    private boolean mScreenOff = false;
    /**
     * Mirrors whether the repeating ping alarm is armed, letting setPing skip redundant arms or
     * cancels.
     */
    private boolean mPingOn = false;
    /**
     * True only while run() is inside wait(); notifyMqttWorker treats a wake-up while it is false
     * as a loop that is no longer waiting.
     */
    private boolean mSleeping = false;

    // helpers: start service, heart-beat
    public static void start(Context ctx) {
        // Each call reaches onStartCommand, even when the service is already running.
        Intent intent = new Intent(ctx, MqttWorker.class);
        ctx.startService(intent);
    }
    /**
     * Scans the system's list of running services for this class name, records the answer through
     * Worker.heartbeat and returns it.
     */
    public static boolean heartbeat(Context context) {
        boolean ok = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(
                context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so this one can't be cut off by a
        // result limit.
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (MqttWorker.class.getName().equals(service.service.getClassName())) {
                ok = true;
                break;
            }
        }
        Worker.heartbeat(context, ok);
        return ok;
    }

    // overrides for service
    @Override
    public void onCreate() {
        // Sets up everything a start command needs: a fresh Worker, the network and Mqtt
        // callbacks, the topic list, the loop thread and the receiver thread. Topics use the
        // persisted registered id, so an unregistered agent subscribes to "agents" only.
        super.onCreate();
        log(TAG, "onCreate()");

        // save state
        mWorker = new Worker();

        // connect, topics
        Network.setListener(this);
        mMqtt = Mqtt.getInstance();
        mMqtt.setWorker(this);
        mTopics.add(LISTEN_TOPIC);
        if (Agent.Me.getIsRegistered(this)) {
            mTopics.add(LISTEN_TOPIC + "/" + Agent.Me.getRegisteredAgentId(this));
        }

        // service thread
        HandlerThread thread = new HandlerThread("MqttWorker");
        // The loop thread. run() blocks here in wait(), so this must not be the main thread; its
        // Looper serves ServiceHandler.
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        // broadcast receiver thread
        HandlerThread handlerThread = new HandlerThread("BroadcastReceiver");
        // Second thread that delivers the receiver's onReceive calls, so broadcasts keep being
        // handled while the loop thread is blocked and the main thread stays free.
        handlerThread.start();
        mReceiverLooper = handlerThread.getLooper();
        Handler handler = new Handler(mReceiverLooper, this);

        // register receiver
        IntentFilter intentFilter = new IntentFilter();
        // Screen events arm and disarm pinging; the ua.* actions are this service's own commands
        // and packet requests.
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Broadcast.PING);
        intentFilter.addAction(Broadcast.CONNECT);
        intentFilter.addAction(Broadcast.DISCONNECT);
        intentFilter.addAction(Broadcast.NEW_PACKET);
        // Passing Broadcast.PERMISSION lets only senders holding that permission reach the
        // receiver; passing the handler runs onReceive on the receiver thread.
        registerReceiver(mBroadcastReceiver, intentFilter, Broadcast.PERMISSION, handler);

        // debug
        Trace.v(mTag, toString());
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the worker is already running its state is left alone; otherwise it goes to READY
        // before run() moves it to RUNNING. A message is posted either way, and the looper handles
        // messages one at a time, so a second run() would start only after the first loop returns.
        Trace.v(mTag, TAG + "::onStartCommand()");
        if (mWorker.mState == Worker.STATE_RUNNING) {
            Trace.v(mTag, "Error: a worker is already running.");
        }
        else {
            mWorker.transition(this, Worker.STATE_READY);
        }
        runInForeground(true);
        // start the thread and let it run
        Message msg = mServiceHandler.obtainMessage();
        // The start id rides in arg1 so ServiceHandler can call stopSelf(startId) for exactly this
        // start once run() returns.
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);

        // start sticky: will restart when service is killed
        return START_STICKY;
    }
    @Override
    public IBinder onBind(Intent arg0) {
        // Returns null: the service is only started, never bound, and clients talk to it by
        // broadcast.
        return null;
    }
    @Override
    public void onDestroy() {
        // Teardown order: stop receiving broadcasts, drop network callbacks and the notification,
        // then set the worker to STOPPED_OK and notify() under the lock. The waiting run() loop
        // wakes, sees a non-running state and returns, and quitting both loopers afterwards ends
        // the two threads.
        Trace.v(TAG, "onDestroy()");
        super.onDestroy();

        unregisterReceiver(mBroadcastReceiver);
        Network.cleanup(this);
        runInForeground(false);

        // transition to stopped, end the worker loop and both threads
        mWorker.transition(this, Worker.STATE_STOPPED_OK);
        synchronized (this) {
            notify();
        }
        mServiceLooper.quit();
        mReceiverLooper.quit();
    }
    @Override
    public boolean handleMessage(Message msg) {
        // Callback for the receiver thread's Handler; it only logs and returns false, so the
        // Handler's own handling still runs.
        Log.v(mTag, "handleMessage");
        return false;
    }
    /**
     * Runs run() for each start message on the loop thread. run() blocks until the worker leaves
     * STATE_RUNNING, after which the service stops itself for that start id.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            // run and with each pass sleep for period of time
            run();
            // stop the service for this start id
            stopSelf(msg.arg1);
        }
    }
    /**
     * Always drops the current foreground notification first. Calling it with true therefore
     * rebuilds the notification with the latest connection state and network type, while false
     * only removes it. The fixed id makes every call reuse the same notification slot.
     */
    private void runInForeground(boolean yes) {
        // make this a foreground task
        if (mRunningInForeground) {
            stopForeground(true);
            mRunningInForeground = false;
        }
        if (yes) {
            Connection conn = Agent.Me.getConnection();
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(Agent.Me.getIcon(this))
                            .setContentTitle("Seltaza Agent")
                            .setContentText(conn.toString() + " on network " + mNetworkType)
                            .setOngoing(true);
            Intent notificationIntent = new Intent(this, UserAgent.class);
            // Tapping the notification opens the UserAgent activity.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, notificationIntent, 0);
            mBuilder.setContentIntent(pendingIntent);
            startForeground(MQTT_WORKER_ID, mBuilder.getNotification());
            mRunningInForeground = true;
        }
    }

    // register a broadcast receiver for an action
    public void register(String action, BroadcastReceiver receiver) {
        // Unlike the receiver in onCreate, no permission or handler is given, so this receiver's
        // onReceive runs on the main thread.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(action);
        registerReceiver(receiver, intentFilter);
    }

    // broadcast connect_request
    public static boolean connect(Context context) {
        // Doesn't connect directly; it broadcasts CONNECT, which the receiver thread turns into
        // onConnect(). It always returns true because it cannot know the outcome.
        Intent intent = new Intent();
        intent.setAction(Broadcast.CONNECT);
        context.sendBroadcast(intent);

        return true;
    }

    // broadcast connect receiver
    private synchronized void onConnect() {
        // Synchronized, so it runs only while run() waits. If already connected, it re-saves the
        // current connection so listeners get a fresh CONNECTION broadcast; otherwise it connects
        // right away on the receiver thread.
        if (mMqtt.isConnected()) {
            Trace.v(mTag, "Error: already connected");
            saveConnection(Agent.Me.getConnection(), null);
        }
        else {
            connect();
        }
    }

    // broadcast disconnect
    public static boolean disconnect(Context context) {
        // Same pattern as connect(Context): broadcasts DISCONNECT for the receiver thread, and its
        // true result says nothing about the outcome.
        Intent intent = new Intent();
        intent.setAction(Broadcast.DISCONNECT);
        context.sendBroadcast(intent);

        return true;
    }

    // broadcast disconnect receiver
    private void onDisconnect() {
        Trace.v(TAG, "onDisconnect()");
        // A disconnect requested by broadcast announces AGENT_OFFLINE to the server before
        // dropping the link.
        disconnect(SendAgentOffline.YES);
    }

    // update agent connection state change
    private void saveConnection(Connection connection, String error) {
        // Every connection change goes through here. It stores the state on Agent.Me, persists it
        // only when Agent.Me.ok(), adjusts the ping alarm, broadcasts CONNECTION (error text,
        // state code, network type) and AGENT_CHANGED, and refreshes the notification. A null
        // error means the change is not a failure.
        Agent.Me.setConnection(connection);
        if (Agent.Me.ok())  {
            Agent.Me.update(this);
        }

        // ping if enabled while screen off, set ping on/off as required
        if (mScreenOff) {
            // Only while the screen is off: offline states stop pinging and AGENT_CONNECTED starts
            // it. Other states, such as SERVER_ONLINE or AGENT_ONLINE, leave the alarm as it is.
            switch (connection) {
                case AGENT_OFFLINE:
                case SERVER_OFFLINE:
                    setPing(this, false);
                    break;
                case AGENT_CONNECTED:
                    setPing(this, true);
                    break;
            }
        }

        // broadcast
        Intent intent = new Intent();
        intent.setAction(Broadcast.CONNECTION);
        intent.putExtra(Broadcast.ERROR, error);
        intent.putExtra(Broadcast.ARG1, connection.getCode());
        intent.putExtra(Broadcast.ARG2, mNetworkType.toString());
        Trace.v(mTag, "<snd-broadcast>" + intent.getAction() + ", " + connection.toString() +
                "</snd-broadcast>");
        sendBroadcast(intent);

        // broadcast agent changed
        broadcastAgentChanged(this);

        runInForeground(true);
    }

    // update agent download state change
    private void saveDownload(Download download, String error) {
        // Same pattern for downloads: store the state on Agent.Me, broadcast DOWNLOAD with code
        // and error, then refresh the notification.
        Agent.Me.setDownload(this, download);

        // broadcast
        Intent intent = new Intent();
        intent.setAction(Broadcast.DOWNLOAD);
        intent.putExtra(Broadcast.ERROR, error);
        intent.putExtra(Broadcast.ARG1, download.getCode());
        Trace.v(mTag, "<snd-broadcast>" + intent.getAction() + ", " + download.toString() +
                "</snd-broadcast>");
        sendBroadcast(intent);

        // set notification
        runInForeground(true);

        // if download is complete or failed, after 3 seconds set back to Download.NONE
        if (download == Download.DOWNLOAD_COMPLETE || download == Download.DOWNLOAD_FAILED) {
            saveIn(3, TimeUnit.SECONDS, Download.NONE);
        }
    }

    // reset download state after a delay
    private void saveIn(long delay, TimeUnit timeUnit, final Download download) {
        // Uses a new single-thread scheduler per call and shuts it down right after scheduling. By
        // default a ScheduledThreadPoolExecutor still runs delayed tasks already queued at
        // shutdown, so the one task fires and the thread then ends. The task runs saveDownload on
        // that scheduler thread, not on the loop or receiver thread.
        Log.v(mTag, "Save in " + delay + " " + timeUnit.toString() + ": " + download);
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        try {
            Callable<String> task = new Callable<String>() {
                public String call() throws Exception {
                    saveDownload(Download.NONE, null);
                    return "Called";
                }
            };

            scheduler.schedule(task, delay, timeUnit);
            scheduler.shutdown();
        } catch (Exception e) {
            Log.v(mTag, e.getMessage());
        }
    }

    // create a connection packet
    private Packet makeConnectionPacket(Connection connection) {
        // Addressed to the server. It carries the registered agent id, the current mConnectionId,
        // and the state as both code and text. It is used for the last will and for the connected,
        // online and offline announcements.
        Packet packet = new Packet(Packet.Destination.SERVER, Packet.Connection.TYPE);
        packet.setInt(Packet.Connection.AGENT_ID, Agent.Me.getRegisteredAgentId(this));
        packet.setString(Packet.Connection.CONNECTION_ID, mConnectionId);
        packet.setInt(Packet.Connection.STATE, connection.getCode());
        packet.setString(Packet.Connection.MSG, connection.toString());

        return packet;
    }

    // turn ping on off as required
    private void setPing(Context context, boolean ping) {
        // Returns early when already in the requested state, so repeated screen-off or connect
        // events arm only one alarm. Disabling cancels through an equal PendingIntent: same PING
        // action and request code 0.
        if ((ping && mPingOn) || (!ping && !mPingOn)) {
            return;
        }
        else {
            Intent intent = new Intent(Broadcast.PING);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (ping) {
                // Enabling sends one ping now through onNewPacket. It then arms an inexact
                // repeating RTC_WAKEUP alarm, first firing 30 seconds from now and every 30
                // seconds after, which broadcasts PING and can wake the device.
                Packet packet = new Packet(Packet.Destination.BROKER, Packet.Ping.TYPE);
                onNewPacket(packet);
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + (1000 * 30), 1000 * 30,
                        pendingIntent);
                mPingOn = true;
            }
            else {
                alarmManager.cancel(pendingIntent);
                mPingOn = false;
            }
        }
    }

    // broadcast mqtt packet
    private static void broadcastNewPacket(String tag, Context context, Packet packet) {
        // All request methods, static or not, send packets this way. The service's receiver
        // rebuilds the Packet from topic name and message and passes it to onNewPacket, so mqtt is
        // used only inside the service.
        Intent intent = new Intent();
        intent.setAction(Broadcast.NEW_PACKET);
        intent.putExtra(Broadcast.ARG1, packet.getTopicName());
        intent.putExtra(Broadcast.ARG2, packet.getMessage());
        Trace.v(TAG, "<snd-broadcast>" + intent.getAction() + ", " +
                Packet.getTypeString(packet._type) + "</snd-broadcast>");
        context.sendBroadcast(intent);
    }

    // broadcast receiver
    private void onNewPacket(Packet packet) {
        // Offline path: a request gets a synthetic reply with the error in RETURN and goes through
        // handleReply, so the requester gets the same reply broadcast as for a server-side
        // failure. A GetAgent request also marks the download failed, and the connection is then
        // saved as AGENT_OFFLINE. Online path: the packet is sent, and a GetAgent request marks
        // the download DOWNLOADING until its reply arrives.
        if (!mMqtt.isConnected()) {
            if (packet.isRequest()) {
                String error = "Error: mqtt not connected";
                Packet rPacket = new Packet(Packet.Destination.SERVER, Packet.Reply.TYPE, packet);
                rPacket.setString(Packet.Reply.RETURN, error);
                handleReply(rPacket);
            }
            if (packet.is(Packet.GetAgent.TYPE)) {
                saveDownload(Download.DOWNLOAD_FAILED, "Error: not connected");
            }
            saveConnection(Connection.AGENT_OFFLINE, null);
        }
        else {
            mMqtt.send(packet);
            if (packet.is(Packet.GetAgent.TYPE)) {
                saveDownload(Download.DOWNLOADING, null);
            }
        }
    }

    // running function - mqtt worker must completely own all mqtt connect, send, reply, etc.
    protected void run() {
        // This loop owns mqtt. It first resets to a known offline state. Then, on each wake-up, it
        // connects when registered, on a network and not yet connected, and logs in when the agent
        // is connected or the server is online. It holds the monitor throughout except inside
        // wait(), so synchronized callbacks run only while it sleeps, and their notify() starts
        // the next pass. It returns when onDestroy moves the worker out of STATE_RUNNING.
        Trace.v(mTag, "MqttWorker::running");
        mTag = mTag + " " + mWorker.mId;
        mWorker.transition(this, Worker.STATE_RUNNING);

        // always disconnect when worker starts, ensure correct status
        if (mMqtt.isConnected()) {
            disconnect(SendAgentOffline.YES);
        }
        saveConnection(Connection.AGENT_OFFLINE, null);

        // keeping logic in single sleep cycle
        while (mWorker.mState == Worker.STATE_RUNNING) {
            Trace.v(mTag, "MqttWorker::while(true: obtaining lock)");
            synchronized (this) {
                Trace.v(mTag, "MqttWorker::while(true: have lock)");
                try {
                    // connect to mqtt broker if registered and not connected
                    Trace.v(mTag, " MqttWorker::run " + toString() + ", " + Agent.Me.toString());
                    // Example: registered, broker down, network up leads to connect(). If that
                    // fails, a wake-up is scheduled 15 seconds later so the next pass tries again.
                    // With no network nothing is scheduled, and onNetworkChanged schedules the
                    // wake-up when the network returns.
                    boolean needToConnect = Agent.Me.getIsRegistered(this) &&
                            !mMqtt.isConnected();
                    Trace.v(mTag, "MqttWorker::run NeedToConnect." + (needToConnect ? "Yes" : "No"));
                    if (needToConnect) {
                        Trace.v(mTag, "MqttWorker::run Connect." + (Network.ok() ? "Yes" : "No"));
                        if (Network.ok()) {
                            if (!connect()) {
                                connectIn(15, TimeUnit.SECONDS);
                            }
                        }
                    }

                    // A fresh successful connect sets AGENT_CONNECTED, so login follows on the
                    // same pass. Once the login reply sets AGENT_ONLINE, later passes skip login.
                    boolean doLogin = Agent.Me.ok() &&
                            (Agent.Me.is(Connection.AGENT_CONNECTED) || Agent.Me.is(Connection.SERVER_ONLINE));
                    Trace.v(mTag, "MqttWorker::run Login." + (doLogin ? "Yes" : "No"));
                    if (doLogin) {
                        requestLogin(TAG, this);
                    }

                    Log.v(mTag, "MqttWorker::run sleeping zzzzzzz....");
                    mSleeping = true;
                    // wait() releases the monitor until notifyMqttWorker, handle(SERVER_ONLINE) or
                    // onDestroy calls notify(). An InterruptedException is only printed, and the
                    // loop carries on while the worker is still running.
                    wait();
                    mSleeping = false;
                    Log.v(mTag, "MqttWorker::run AWAKE");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    // *** interface: networkListener ***
    @Override
    public synchronized void onNetworkChanged(Network.Type type, Network.State state) {
        // Synchronized, so it runs only while the loop waits. ON after OFF schedules a wake-up 5
        // seconds later. ON while already ON is treated as a move to another network: the old link
        // is dropped without an offline notice and a wake-up is scheduled. OFF marks the agent
        // offline only when Network.ok() reports no usable network. The woken run() pass does the
        // actual connect.
        Trace.v(mTag, "onNetworkChanged(" + type + ", " + state + ")");
        if (state == Network.State.ON) {
            if (mNetworkState == Network.State.OFF) {
                connectIn(5, TimeUnit.SECONDS);
            }
            else {
                Trace.v(mTag, "MqttWorker: move from " + mNetworkType + " to " + type);
                disconnect(SendAgentOffline.NO);
                connectIn(5, TimeUnit.SECONDS);
            }
        }
        else if (state == Network.State.OFF) {
            if (!Network.ok()) {
                saveConnection(Connection.AGENT_OFFLINE, null);
            }
        }
    }

    // *** interface: mqttWorker ***
    // connect
    private boolean connect() {
        // Returns true when connected or already connected. Returns false when no server address
        // is stored or the broker connect fails. Each outcome is recorded through saveConnection.
        boolean ok;

        // if connected, return
        if (mMqtt.isConnected()) {
            Trace.v(mTag, "Mqtt connect ignored: already connected.");
            saveConnection(Connection.AGENT_CONNECTED, "Error: already connected.");
            ok = true;
        }
        // else saved state agent ok, connect
        else {
            String url = Agent.Me.getMqttServer(this);
            if (url == null || url.equals("")) {
                Trace.v(mTag, "Mqtt connect rejected: no server address.");
                saveConnection(Connection.AGENT_OFFLINE, "Error: no server address.");
                ok = false;
            }
            else {
                // set last will and testament
                mConnectionId = Agent.Me.getNextConnectionId(this);
                mMqtt.setLastWillAndTestament(makeConnectionPacket(Connection.AGENT_OFFLINE));

                // connect, send packet, notify
                ok = mMqtt.connect("tcp://" + Agent.Me.getMqttServer(this), mConnectionId, mTopics);
                if (ok) {
                    // mNetworkState is set ON only here, after success, and OFF only in
                    // connectionLost; onNetworkChanged relies on this pair.
                    mNetworkState = Network.State.ON;
                    mNetworkType = Network.getType(mNetworkState);
                    Trace.v(mTag, toString());

                    mMqtt.send(makeConnectionPacket(Connection.AGENT_CONNECTED));
                    saveConnection(Connection.AGENT_CONNECTED, null);
                }
                else {
                    saveConnection(Connection.AGENT_OFFLINE, "Error: connect failed.");
                }
            }
        }

        return ok;
    }

    // connection lost from broker
    @Override
    public synchronized void connectionLost() {
        // Called from Mqtt when the broker link drops. It marks the network state OFF so the next
        // ON event counts as fresh, records AGENT_OFFLINE, and schedules a wake-up 5 seconds later
        // if a network is still available.
        Trace.v(mTag, "connectionLost()");
        mNetworkState = Network.State.OFF;
        Trace.v(mTag, toString());

        saveConnection(Connection.AGENT_OFFLINE, null);
        if (Network.ok()) {
            connectIn(5, TimeUnit.SECONDS);
        }
    }

    // connect in specified time
    private void connectIn(long delay, TimeUnit timeUnit) {
        // Schedules notifyMqttWorker after the delay on a one-shot scheduler thread. It doesn't
        // connect itself; the woken run() pass decides. Several calls close together simply
        // produce several wake-ups.
        Log.v(mTag, "Connect in " + delay + " " + timeUnit.toString());
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        try {
            Callable<String> task = new Callable<String>() {
                public String call() throws Exception {
                    notifyMqttWorker();
                    return "Called";
                }
            };

            scheduler.schedule(task, delay, timeUnit);
            scheduler.shutdown();
        } catch (Exception e) {
            Log.v(mTag, e.getMessage());
        }
    }

    // notify mqtt worker
    private synchronized void notifyMqttWorker() {
        // something has gone wrong, release sleep lock and terminate service, it will restart
        if (!mSleeping) {
            Log.v(mTag, "Error: MqttWorker died.  Kill service.  New 1 will start on next heartbeat.");
            stopSelf();
        }
        Log.v(mTag, "Mqtt::Worker: WAKE UP!!!");
        notify();
    }

    // disconnect
    public void disconnect(SendAgentOffline sendAgentOffline) {
        // When connected, it announces AGENT_OFFLINE if asked and the agent is ok, disconnects and
        // records AGENT_OFFLINE. When not connected, it still records AGENT_OFFLINE but with an
        // error text, so listeners always get a CONNECTION broadcast.
        Trace.v(mTag, "disconnect()");
        if (mMqtt.isConnected()) {
            Trace.v(mTag, "isConnected()=true");
            if (Agent.Me.ok() && sendAgentOffline == SendAgentOffline.YES) {
                mMqtt.send(makeConnectionPacket(Connection.AGENT_OFFLINE));
            }
            Trace.v(mTag, "mMqtt.disconnect()");
            mMqtt.disconnect();
            saveConnection(Connection.AGENT_OFFLINE, null);
        }
        else {
            Trace.v(mTag, "isConnected()=false");
            saveConnection(Connection.AGENT_OFFLINE, "Error: agent not connected.");
        }
    }

    // handle
    private synchronized void handle(Connection connection) {
        // SERVER_OFFLINE is only recorded. SERVER_ONLINE is recorded and wakes run() so the next
        // pass logs in. Other states are ignored, and being synchronized is what allows notify()
        // here.
        switch (connection) {
            case SERVER_OFFLINE:
                saveConnection(connection, null);
                break;
            case SERVER_ONLINE:
                saveConnection(connection, null);
                notify();
                break;
        }
    }

    // *** interface: mqttWorkerListener ***
    @Override
    public void log(String tag, String msg) {
        // Mqtt's log calls go to Trace under the caller's tag.
        Trace.v(tag, msg);
    }
    /**
     * Entry point for every packet Mqtt receives. A reply addressed to all agents is dropped when
     * its ARG3 client key differs from this agent's; a missing key passes. The rest are dispatched
     * by packet type, and unknown types are only logged.
     */
    @Override
    public void handle(Packet packet) {
        // ignore replies sent to all agents that carry another client's key
        if (packet._destination == Packet.Destination.AGENTS &&
                packet._type == Packet.Reply.TYPE) {
            String clientKey = packet.getString(Packet.Reply.ARG3);
            if (clientKey != null && !clientKey.equals(Agent.Me.getClientKey(this))) {
                Trace.v(mTag, "Ignoring " + packet.toString());
                return;
            }
        }

        // handle
        switch (packet._type) {
            case Packet.Reply.TYPE:
                handleReply(packet);
                break;
            case Packet.Connection.TYPE:
                handleConnection(packet);
                break;
            case Packet.Update.TYPE:
                handleUpdate(packet);
                break;
            case Packet.Agent.TYPE:
                handleAgent(packet);
                break;
            case Packet.Service.TYPE:
                handleService(packet);
                break;
            case Packet.User.TYPE:
                handleUser(packet);
                break;
            case Packet.ChangeUser.TYPE:
                handleChangeUser(packet);
                break;
            case Packet.DeleteUser.TYPE:
                handleDeleteUser(packet);
                break;
            case Packet.DeleteAgent.TYPE:
                handleDeleteAgent(packet);
                break;
            default:
                Trace.v(mTag, "Error: bad packet type<" + packet._type + ">");
                break;
        }
    }
    /**
     * Reduces the reply to one error value. It is the packet's own error when packet.ok() is
     * false, a fixed text when RETURN is missing, null when RETURN is "ok", and the RETURN text
     * otherwise. A not-registered error for this agent clears its registration before dispatch.
     * Dispatch uses REQUEST_TYPE, the type of the request being answered; other request types get
     * no handling.
     */
    private void handleReply(Packet packet) {
        String error = null;

        // verify
        if (!packet.ok()) {
            error = packet._error;
        }
        else {
            String result = packet.getString(Packet.Reply.RETURN);
            if (result == null) {
                error = "Error: mqtt returned null.";
            }
            else if (!result.equals("ok")) {
                error = result;
                if (isAgentNotRegisteredError(error)) {
                    unregisterMe();
                }
            }
        }

        // handle each type
        switch (packet.getInt(Packet.Reply.REQUEST_TYPE)) {
            case Packet.Register.TYPE:
                handleRegisterReply(packet, error);
                break;
            case Packet.GetAgent.TYPE:
                handleGetAgentReply(packet, error);
                break;
            case Packet.Login.TYPE:
                handleLoginReply(packet, error);
                break;
            case Packet.Logout.TYPE:
                handleLogoutReply(packet, error);
                break;
            case Packet.AddUser.TYPE:
                handleAddUserReply(packet, error);
                break;
            case Packet.ReleaseUser.TYPE:
                handleReleaseUserReply(packet, error);
                break;
            case Packet.Sms.TYPE:
                handleSmsReply(packet, error);
                break;
        }
    }
    /**
     * Example: with id 42 it looks for "agent<42> not registered" anywhere in the error. An agent
     * whose id is already BAD_AGENT_ID never matches.
     */
    private boolean isAgentNotRegisteredError(String error) {
        if (Agent.Me.getId() == Agent.BAD_AGENT_ID) return false;
        return error.contains("agent<" + Agent.Me.getId() + "> not registered");
    }
    /**
     * Order: close the application state, clear the stored registered id, delete this agent's row,
     * reset its id, and cut the topics back to "agents". Then the link is dropped without an
     * offline notice.
     */
    private void unregisterMe() {
        Trace.v(TAG, "***** This agent no longer registered.  Deleting. ****");
        ThisApplication.close();
        Agent.Me.setRegisteredAgentId(this, Agent.BAD_AGENT_ID);
        Agent.Me.delete(this);
        Agent.Me.setId(Agent.BAD_AGENT_ID);
        mTopics.clear();
        mTopics.add(LISTEN_TOPIC);
        disconnect(SendAgentOffline.NO);
    }
    private void handleConnection(Packet packet) {
        Trace.v(mTag, packet.getString(Packet.Connection.MSG));
        // The state arrives as an ordinal into Connection.values(); a number outside the enum's
        // range throws ArrayIndexOutOfBoundsException.
        Connection connection = Connection.values()[packet.getInt(Packet.Connection.STATE)];
        handle(connection);
    }
    /**
     * Acts only when AGENT_ID equals this agent's id. A positive data version is stored. A
     * positive software id fills the static Update fields and broadcasts UPDATE. Then, if Agent.Me
     * reports that a data-version update is needed, a GetAgent request is sent and its reply
     * replaces the profile.
     */
    private void handleUpdate(Packet packet) {
        int expectedAgentId = packet.getInt(Packet.Update.AGENT_ID);
        int updateDataVersion = packet.getInt(Packet.Update.UPDATE_DATA_VERSION);
        int updateSoftwareId = packet.getInt(Packet.Update.UPDATE_SOFTWARE_ID);
        Trace.v(TAG, "handleUpdate(): updateDataVersion<" + updateDataVersion + ">" +
                ", updateSoftwareId<" + updateSoftwareId + ">");

        // verify for me
        if (expectedAgentId != Agent.Me.getId()) {
            Trace.v(TAG, "Error: update packet addressed to bad agent id: " + expectedAgentId);
        }
        else {
            // set update data if required
            if (updateDataVersion > 0) {
                Agent.Me.setUpdateDataVersion(this, updateDataVersion);
            }

            // save update software info if needed
            if(updateSoftwareId > 0 ) {
                Trace.v(TAG, "updateSoftware.YES");
                Update.mId = updateSoftwareId;
                Update.mName = packet.getString(Packet.Update.NAME);
                Update.mVersion = packet.getString(Packet.Update.VERSION);
                Update.mDescription = packet.getString(Packet.Update.DESCRIPTION);
                Update.mUri = packet.getString(Packet.Update.URI);
                broadcastUpdate(this);
            }

            // debug and act on available updates
            Trace.v(TAG, Agent.Me.toStringUpdateInfo(this));
            if (Agent.Me.needsDataVersionUpdate(this)) {
                requestGetAgent(TAG, this);
            }
        }
    }
    /**
     * Applies a partial update: only fields present in the packet are copied. A packet carrying
     * just LATITUDE and LONGITUDE therefore moves the agent without touching its name. The agent's
     * ok() decides insert versus update, and the connection again arrives as an enum ordinal.
     */
    private void handleAgent(Packet packet) {
        // read existing or insert new
        Agent agent = Agent.getAgent(this, packet.getInt(Packet.Agent.AGENT_ID));

        // set agent from packet
        if (packet.isField(Packet.Agent.URI)) {
            agent.setUri(packet.getString(Packet.Agent.URI));
        }
        if (packet.isField(Packet.Agent.MEMBER_ID)) {
            agent.setMemberId(packet.getInt(Packet.Agent.MEMBER_ID));
        }
        if (packet.isField(Packet.Agent.MEMBER_NAME)) {
            agent.setMemberName(packet.getString(Packet.Agent.MEMBER_NAME));
        }
        if (packet.isField(Packet.Agent.CONNECTION)) {
            agent.setConnection(Connection.values()[packet.getInt(Packet.Agent.CONNECTION)]);
        }
        if (packet.isField(Packet.Agent.CALL_STATE)) {
            agent.setCallState(packet.getInt(Packet.Agent.CALL_STATE));
        }
        if (packet.isField(Packet.Agent.LATITUDE)) {
            agent.setLatitude(packet.getDouble(Packet.Agent.LATITUDE));
        }
        if (packet.isField(Packet.Agent.LONGITUDE)) {
            agent.setLongitude(packet.getDouble(Packet.Agent.LONGITUDE));
        }
        if (packet.isField(Packet.Agent.LOCATION_TIME)) {
            agent.setLocationTime(packet.getLong(Packet.Agent.LOCATION_TIME));
        }
        
        // insert update
        if (!agent.ok()) {
            agent.insert(this);
        }
        else {
            agent.update(this);
        }

        // broadcast agent changes
        broadcastAgentChanged(this);
    }
    /**
     * For an active instance, deletes users without this service instance id; for an inactive one,
     * deletes users with it. The id is appended as the last path segment of the provider URI.
     */
    private void handleService(Packet packet) {
        String  serviceInstanceId = packet.getString(Packet.Service.SERVICE_INSTANCE_ID);
        if (packet.getBoolean(Packet.Service.ACTIVE)) {
            Uri uri = Uri.parse(Provider.Uris.USERS_WITHOUT_SERVICE_INSTANCE_ID + "/" +
                    serviceInstanceId);
            getContentResolver().delete(uri, null, null);
        }
        else {
            Uri uri = Uri.parse(Provider.Uris.USERS_WITH_SERVICE_INSTANCE_ID + "/" +
                    serviceInstanceId);
            getContentResolver().delete(uri, null, null);
        }
    }
    /**
     * Builds a registration packet with the keys, URI, device make and model, OS code and software
     * version, and hands it to the service by broadcast. It returns true once queued; the outcome
     * arrives later as REGISTER_REPLY.
     */
    public static boolean requestRegister(String tag, Context context) {
        Packet packet = new Packet(Packet.Destination.SERVER, Packet.Register.TYPE);
        packet.setString(Packet.Register.AGENT_SERVER_KEY, Agent.Me.getServerKey());
        packet.setString(Packet.Register.AGENT_CLIENT_KEY, Agent.Me.getClientKey(context));
        packet.setString(Packet.Register.URI, Agent.Me.getUri());
        packet.setString(Packet.Register.MAKE, Agent.getMake());
        packet.setString(Packet.Register.MODEL, Agent.getModel());
        packet.setInt(Packet.Register.OS, Agent.OPERATING_SYSTEM.getCode());
        packet.setString(Packet.Register.SOFTWARE_VERSION, Agent.Me.getSoftwareVersion(context));

        // send the packet
        broadcastNewPacket(tag, context, packet);

        return true;
    }
    /**
     * On success, adds "agents/<id>" to the topics (ARG1 57 gives "agents/57"), subscribed on the
     * next connect. The id and ARG2 go out in REGISTER_REPLY; on failure only the error is sent.
     */
    private void handleRegisterReply(Packet packet, String result) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.REGISTER_REPLY);
        if (result == null) {
            mTopics.add(LISTEN_TOPIC + "/" + packet.getInt(Packet.Reply.ARG1));
            intent.putExtra(Broadcast.ARG1, packet.getInt(Packet.Reply.ARG1));
            intent.putExtra(Broadcast.ARG2, packet.getString(Packet.Reply.ARG2));
        }
        else {
            intent.putExtra(Broadcast.ERROR, result);
        }
        Trace.v(mTag, "<snd-broadcast>" + intent.getAction() + "</snd-broadcast>");
        sendBroadcast(intent);
    }
    /**
     * Asks the server for this agent's full profile by registered id. onNewPacket marks the
     * download DOWNLOADING when sent, or FAILED when offline.
     */
    public static boolean requestGetAgent(String tag, Context context) {
        Packet packet = new Packet(Packet.Destination.SERVER, Packet.GetAgent.TYPE);
        packet.setInt(Packet.GetAgent.AGENT_ID,
                Agent.Me.getRegisteredAgentId(context));

        // send the packet
        broadcastNewPacket(tag, context, packet);

        return true;
    }
    private void handleGetAgentReply(Packet packet, String result) {
        boolean ok = result == null || result.equals("");

        // unpack
        if (ok) {
            String profile = packet.getString(Packet.Reply.ARG1);
            Gson gson = new GsonBuilder().
                    excludeFieldsWithoutExposeAnnotation().create();
            Agent agent = gson.fromJson(profile, Agent.class);
            if (agent != null) {
                agent.getTransientDataFrom(Agent.Me);
                Agent.Me = agent;
                Agent.Me.setIsMe(true);
                Agent.Me.log();
                Agent.Me.delete(this);
                Agent.Me.insert(this);
                Agent.Me.setUpdateDataVersion(this, 0);
            }
            else {
                ok = false;
                result = "Error: Json parse error";
            }
        }

        // broadcast reply
        Intent intent = new Intent();
        intent.setAction(Broadcast.GET_AGENT_REPLY);
        intent.putExtra(Broadcast.ERROR, result);
        intent.putExtra(Broadcast.ARG1, packet.getString(Packet.Reply.ARG1));
        sendBroadcast(intent);

        // set download outcome, will be set back to Download.NONE after delay
        saveDownload(ok ? Download.DOWNLOAD_COMPLETE : Download.DOWNLOAD_FAILED, result);
    }
    /**
     * Refuses when Agent.Me isn't ok. Otherwise it deletes every other stored agent first, then
     * sends member, OS, software, database and data versions with a fixed device token string.
     */
    public static boolean requestLogin(String tag, Context context) {
        boolean ok;

        // login requires a valid profile
        if (!Agent.Me.ok()) {
            Trace.v(tag, "Error: can't login " + Agent.Me.toString());
            ok = false;
        }
        else {
            // delete all agents but mine from database
            Agent.deleteAllButMe(context);

            // build packet for mqtt_worker
            Packet packet = new Packet(Packet.Destination.SERVER, Packet.Login.TYPE);
            packet.setInt(Packet.Login.AGENT_ID, Agent.Me.getId());
            packet.setInt(Packet.Login.MEMBER_ID, Agent.Me.getMemberId());
            packet.setString(Packet.Login.MEMBER_NAME, Agent.Me.getMemberName());
            packet.setString(Packet.Login.DEVICE_TOKEN, "cals-device-token");
            packet.setInt(Packet.Login.OS_API, Agent.getOsApi());
            packet.setString(Packet.Login.OS_VERSION, Agent.getOsVersion());
            packet.setString(Packet.Login.SOFTWARE_VERSION,
                    Agent.Me.getSoftwareVersion(context));
            packet.setInt(Packet.Login.DATABASE_VERSION,
                    Agent.Me.getDatabaseVersion());
            packet.setInt(Packet.Login.DATA_VERSION,
                    Agent.Me.getDataVersion(context));

            // send packet
            broadcastNewPacket(tag, context, packet);
            ok = true;
        }

        return ok;
    }
    /**
     * Broadcasts LOGIN_REPLY with the error, which is null on success. On failure the state falls
     * back to AGENT_CONNECTED, so a later run() pass logs in again. On success it loads the event
     * lookup cache, announces AGENT_ONLINE, and pushes all of this agent's fields to the server.
     */
    private void handleLoginReply(Packet packet, String result) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.LOGIN_REPLY);
        intent.putExtra(Broadcast.ERROR, result);
        sendBroadcast(intent);

        // set connection state
        if (result != null) {
            Trace.v(mTag, result);
            mMqtt.send(makeConnectionPacket(Connection.AGENT_CONNECTED));
            saveConnection(Connection.AGENT_CONNECTED, null);
        }
        else {
            // load lookup table
            Event.loadLookupCache(getApplicationContext());

            mMqtt.send(makeConnectionPacket(Connection.AGENT_ONLINE));
            saveConnection(Connection.AGENT_ONLINE, null);

            // send agent fields to server
            sendAgent(mTag, this,
                    new int[] {Packet.Agent.AGENT_ID, Packet.Agent.URI, Packet.Agent.MEMBER_ID,
                            Packet.Agent.MEMBER_NAME, Packet.Agent.CONNECTION, Packet.Agent.CALL_STATE,
                            Packet.Agent.LATITUDE, Packet.Agent.LONGITUDE, Packet.Agent.LOCATION_TIME});
        }
    }
    /**
     * Requires a valid Agent.Me and sends only the agent and member ids.
     */
    public static boolean requestLogout(String tag, Context context) {
        boolean ok;

        // logout requires a valid profile
        if (!Agent.Me.ok()) {
            Trace.v(TAG, "Error: can't login " + Agent.Me.toString());
            ok = false;
        }
        else {
            // build packet for mqtt_worker
            Packet packet = new Packet(Packet.Destination.SERVER, Packet.Logout.TYPE);
            packet.setInt(Packet.Logout.AGENT_ID, Agent.Me.getId());
            packet.setInt(Packet.Logout.MEMBER_ID, Agent.Me.getMemberId());
            // send packet
            broadcastNewPacket(tag, context, packet);
            ok = true;
        }

        return ok;
    }
    /**
     * Success records AGENT_CONNECTED; failure is only logged.
     */
    private void handleLogoutReply(Packet packet, String result) {
        if (result != null) {
            Log.v(mTag, result);
        }
        else {
            saveConnection(Connection.AGENT_CONNECTED, null);
        }
    }
    /**
     * AGENT_ID is always set. Each other listed field is read from Agent.Me, and ids without a
     * case, including AGENT_ID itself, add nothing. Agent.Me is saved and AGENT_CHANGED is
     * broadcast whether or not the packet is delivered. It returns false only for an agent that
     * isn't ok.
     */
    public static boolean sendAgent(String tag, Context context, int[] fields) {
        boolean ok = true;

        // send only if valid agent
        if (!Agent.Me.ok()) {
            Log.v(tag, "Error: can't send agent " + Agent.Me.toString());
            ok = false;
        }
        else {
            // set fields
            Packet packet = new Packet(Packet.Destination.SERVER, Packet.Agent.TYPE);
            packet.setInt(Packet.Agent.AGENT_ID, Agent.Me.getId());
            for (int f : fields) {
                switch (f) {
                    case Packet.Agent.URI:
                        packet.setString(f, Agent.Me.getUri());
                        break;
                    case Packet.Agent.MEMBER_ID:
                        packet.setInt(f, Agent.Me.getMemberId());
                        break;
                    case Packet.Agent.MEMBER_NAME:
                        packet.setString(f, Agent.Me.getMemberName());
                        break;
                    case Packet.Agent.CONNECTION:
                        packet.setInt(f, Agent.Me.getConnection().getCode());
                        break;
                    case Packet.Agent.CALL_STATE:
                        packet.setInt(f, Agent.Me.getCallState());
                        break;
                    case Packet.Agent.LATITUDE:
                        packet.setDouble(f, Agent.Me.getLatitude());
                        break;
                    case Packet.Agent.LONGITUDE:
                        packet.setDouble(f, Agent.Me.getLongitude());
                        break;
                    case Packet.Agent.LOCATION_TIME:
                        packet.setLong(f, Agent.Me.getLocationTime());
                        break;
                }
            }

            // save agent
            Agent.Me.update(context);

            // send packet
            broadcastNewPacket(tag, context, packet);

            broadcastAgentChanged(context);
        }

        return ok;
    }
    /**
     * No extras; it only signals that agent data changed.
     */
    private static void broadcastAgentChanged(Context context) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.AGENT_CHANGED);
        context.sendBroadcast(intent);
    }
    /**
     * Targets are optional, and only a positive member or team id is set. For example, memberId 0
     * and teamId 7 send to team 7 only. The outcome returns as SMS_REPLY.
     */
    public static boolean requestSms(String tag, Context context,
                                     int memberId, int teamId, String msg) {
        boolean ok = true;

        if (!Agent.Me.ok()) {
            Log.v(TAG, "Error: can't send sms: " + Agent.Me.toString());
            ok = false;
        }
        else {
            Packet packet = new Packet(Packet.Destination.SERVER, Packet.Sms.TYPE);
            packet.setInt(Packet.Sms.AGENT_ID, Agent.Me.getId());
            packet.setInt(Packet.Sms.FROM_MEMBER_ID, Agent.Me.getMemberId());
            if (memberId > 0) {
                packet.setInt(Packet.Sms.TO_MEMBER_ID, memberId);
            }
            if (teamId > 0) {
                packet.setInt(Packet.Sms.TO_TEAM_ID, teamId);
            }
            packet.setString(Packet.Sms.MSG, msg);
            broadcastNewPacket(tag, context, packet);
        }

        return ok;
    }
    /**
     * ERROR is added only on failure, so a missing extra means success.
     */
    private void handleSmsReply(Packet packet, String result) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.SMS_REPLY);
        if (result != null) {
            intent.putExtra(Broadcast.ERROR, result);
        }

        Trace.v(mTag, "<snd-broadcast>" + intent.getAction() + "</snd-broadcast>");
        sendBroadcast(intent);
    }
    /**
     * Sends the request with no local change; the stored user is deleted by handleDeleteUser if a
     * DeleteUser packet arrives.
     */
    public static void requestDeleteUser(String tag, Context context, int userId) {
        Packet packet = new Packet(Packet.Destination.SERVER, Packet.DeleteUser.TYPE);
        packet.setInt(Packet.DeleteUser.AGENT_ID, Agent.Me.getId());
        packet.setInt(2, userId);
        broadcastNewPacket(tag, context, packet);
    }
    /**
     * Returns null when the request went out, or a message for the user. Member ids of 100 or less
     * are refused, as is a member already connecting or connected on that agent. Otherwise the
     * user is saved locally with "Adding user..." and no final state, then broadcast, so listeners
     * see it before the server answers.
     */
    public static String requestAddUser(String tag, Context context, int memberId,
                                        String name, int agentId) {
        String error = null;

        // verify user id, and member not currently connecting or connected
        if (memberId <= 100) {
            error = "Sorry, can't call generic user";
        }
        else {
            User user = User.getUserWithMemberAndAgentIds(context, memberId, agentId);
            if (user.found() && user.isConnectingOrConnected()) {
                error = "Sorry, " + name + " call in progress";
            }
            else {
                // if not found, create and get new id
                if (!user.found()) {
                    user = new User();
                    // A new user takes the next id from User.getNextUserId. An existing one keeps
                    // its id and is overwritten with the new agent, name and a cleared final
                    // state.
                    user._userId = User.getNextUserId();
                }
                user.setAgentId(agentId);
                user._memberId = memberId;
                user.setName(name);
                user._event = "Adding user...";
                user._finalState = User.FINAL_STATE_NONE;
                user.save(context);
                broadcastUserChanged(context, user);

                // build new user packet
                Packet packet = new Packet(Packet.Destination.SERVER, Packet.AddUser.TYPE);
                packet.setInt(Packet.AddUser.AGENT_ID, Agent.Me.getId());
                packet.setLong(Packet.AddUser.SERVICE_INSTANCE_ID,
                        user.getServiceInstanceId());
                packet.setLong(Packet.AddUser.USER_ID, user._userId);
                packet.setInt(Packet.AddUser.USER_AGENT_ID, user.getAgentId());
                packet.setInt(Packet.AddUser.USER_MEMBER_ID, user._memberId);
                packet.setString(Packet.AddUser.NAME, name);
                broadcastNewPacket(tag, context, packet);
            }
        }

        return error;
    }
    /**
     * ARG1 holds the user id from the request, and unknown ids are ignored. Failure stores the
     * error as the event and FAILED as the final state; success saves the user unchanged. Either
     * way USER_CHANGED is broadcast.
     */
    private void handleAddUserReply(Packet packet, String result) {
        User user = User.getUserWithUserId(this, packet.getInt(Packet.Reply.ARG1));
        if (user.found()) {
            if (result != null) {
                user._event = result;
                user._finalState = User.FINAL_STATE_FAILED;
            }
            user.save(this);
            broadcastUserChanged(this, user);
        }
    }
    /**
     * Moves a stored user to a new id and broadcasts the change; unknown source ids are only
     * logged.
     */
    private void changeUserId(long from, long to) {
        User user = User.getUserWithUserId(this, from);
        if (!user.found()) {
            Trace.v(TAG, "Error: bad change user id<" + from + ">");
        }
        else {
            user._userId = to;
            user.save(this);
            broadcastUserChanged(this, user);
        }
    }
    /**
     * Rewrites the stored user's id from FROM_USER_ID to TO_USER_ID; this path saves without
     * broadcasting USER_CHANGED.
     */
    private void handleChangeUser(Packet packet) {
        // get the from and to ids
        long fromUserId = packet.getLong(Packet.ChangeUser.FROM_USER_ID);
        long toUserId = packet.getLong(Packet.ChangeUser.TO_USER_ID);

        // change the user id
        User user = User.getUserWithUserId(this, fromUserId);
        if (!user.found()) {
            Trace.v(TAG, "Error: bad change user id<" + fromUserId + ">");
        }
        else {
            user._userId = toUserId;
            user.save(this);
        }
    }
    /**
     * Overwrites every user field from the packet and saves the lookup's result whether or not it
     * was found. USER_ID is read as an int and widened to long, and the event id is turned into a
     * name through Event.
     */
    private void handleUser(Packet packet) {
        // get user id, get or create user
        long userId = packet.getInt(Packet.User.USER_ID);
        User user = User.getUserWithUserId(this, userId);

        // set fields from packet
        user.setServiceInstanceId(packet.getLong(Packet.User.SERVICE_INSTANCE_ID));
        user._userId = userId;
        user.setAgentId(packet.getInt(Packet.User.AGENT_ID));
        user._memberId = packet.getInt(Packet.User.MEMBER_ID);
        user.setName(packet.getString(Packet.User.NAME));
        user._event = Event.getName(packet.getInt(Packet.User.EVENT_ID));
        user._details = packet.getString(Packet.User.DETAILS);
        user._finalState = packet.getInt(Packet.User.FINAL_STATE);

        // set to database
        user.save(this);

        // broadcast user changed
        broadcastUserChanged(this, user);
    }
    /**
     * The check before deleting uses ok() rather than found().
     */
    private void handleDeleteUser(Packet packet) {
        // get user, verify, ignore if bad... unknown state
        // otherwise delete the user
        int userId = packet.getInt(Packet.DeleteUser.USER_ID);
        User user = User.getUserWithUserId(this, userId);
        if (!user.ok()) {
            Trace.v(TAG, "Error: can't delete bad user.");
        }
        else {
            user.delete(this);
        }
    }
    /**
     * Only a known user is released. Its event becomes "Releasing user..." and is broadcast before
     * the packet goes out; otherwise it returns false and sends nothing.
     */
    public static boolean requestReleaseUser(String tag, Context context, int userId) {
        boolean ok = false;

        User user = User.getUserWithUserId(context, userId);
        if (user.found()) {
            user._event = "Releasing user...";
            user.save(context);
            broadcastUserChanged(context, user);

            Packet packet = new Packet(Packet.Destination.SERVER, Packet.ReleaseUser.TYPE);
            packet.setInt(Packet.ReleaseUser.AGENT_ID, Agent.Me.getId());
            packet.setLong(Packet.ReleaseUser.USER_ID, user._userId);
            broadcastNewPacket(tag, context, packet);

            ok = true;
        }

        return ok;
    }
    /**
     * Removes the named agent through deleteOtherAgent and signals AGENT_CHANGED.
     */
    private void handleDeleteAgent(Packet packet) {
        Trace.v(TAG, "RX delete agent packet" + packet.toString());
        Agent agent = Agent.getAgent(this, packet.getInt(Packet.DeleteAgent.AGENT_ID));
        agent.deleteOtherAgent(this);
        broadcastAgentChanged(this);
    }
    /**
     * Same handling as an add-user reply: failure stores the error and FAILED, and the user is
     * always saved and broadcast if found.
     */
    private void handleReleaseUserReply(Packet packet, String result) {
        User user = User.getUserWithUserId(this, packet.getInt(Packet.Reply.ARG1));
        if (user.found()) {
            if (result != null) {
                user._event = result;
                user._finalState = User.FINAL_STATE_FAILED;
            }
            user.save(this);
            broadcastUserChanged(this, user);
        }
    }
    /**
     * ARG1 is the user's finished() flag; which user changed is not sent.
     */
    private static void broadcastUserChanged(Context context, User user) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.USER_CHANGED);
        intent.putExtra(Broadcast.ARG1, user.finished());
        Trace.v(TAG, "<snd-broadcast>" + intent.getAction());
        context.sendBroadcast(intent);
    }
    /**
     * The update details travel in the static Update fields set by handleUpdate, not in the
     * intent.
     */
    private static void broadcastUpdate(Context context) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.UPDATE);
        Trace.v(TAG, "<snd-broadcast>" + intent.getAction());
        context.sendBroadcast(intent);
    }

    // list of broadcast receivers
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // Runs on the receiver thread for every action in the onCreate filter. Screen off turns
        // pinging on and screen on turns it off. A PING alarm sends one ping packet. CONNECT and
        // DISCONNECT call the matching handlers. NEW_PACKET rebuilds the packet from topic name
        // and message and passes it to onNewPacket. Only the CONNECT path goes through a
        // synchronized method.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Trace.v(mTag, "<rcv-broadcast>" + intent.getAction() + "</rcv-broadcast>");
                mScreenOff = true;
                setPing(context, true);
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Trace.v(mTag, "<rcv-broadcast>" + intent.getAction() + "</rcv-broadcast>");
                mScreenOff = false;
                setPing(context, false);
            }
            else if (intent.getAction().equals(Broadcast.PING)) {
                Trace.v(mTag, "<rcv-broadcast>" + intent.getAction() + "</rcv-broadcast>");
                Packet packet = new Packet(Packet.Destination.BROKER, Packet.Ping.TYPE);
                onNewPacket(packet);
            }
            else if (intent.getAction().equals(Broadcast.CONNECT)) {
                Trace.v(mTag, "<rcv-broadcast>" + intent.getAction() + "</rcv-broadcast>");
                onConnect();
            }
            else if (intent.getAction().equals(Broadcast.DISCONNECT)) {
                Trace.v(mTag, "<rcv-broadcast>" + intent.getAction() + "</rcv-broadcast>");
                onDisconnect();
            }
            // NEW_PACKET
            else if (intent.getAction().equals(Broadcast.NEW_PACKET)) {
                String topicName = intent.getStringExtra(Broadcast.ARG1);
                String message = intent.getStringExtra(Broadcast.ARG2);
                Packet packet = new Packet(topicName, message);
                Trace.v(mTag, "<rcv-broadcast>" + intent.getAction() + ", " +
                        Packet.getTypeString(packet._type) + "</rcv-broadcast>");
                onNewPacket(packet);
            }
            else {
                Trace.v(mTag, "Error: unknown intent");
            }
        }
    };
    private BroadcastReceiver mNewPacketReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String topicName = intent.getStringExtra(Broadcast.ARG1);
            String message = intent.getStringExtra(Broadcast.ARG2);
            Packet packet = new Packet(topicName, message);
            Trace.v(mTag, "<rcv-broadcast>" + intent.getAction() + ", " +
                    Packet.getTypeString(packet._type) + "</rcv-broadcast>");
            onNewPacket(packet);
        }
    };

    // list of broadcasts received
    public final static class Broadcast {
        /**
         * Permission a sender must hold for the receiver registered in onCreate to accept its
         * broadcast.
         */
        public final static String PERMISSION = "com.seltaza.ua.permission.MQTT_WORKER";
        public final static String AGENT_CHANGED = "ua.AgentChanged";
        public final static String CONNECT = "ua.Connect";
        public final static String CONNECTION = "ua.Connection";
        public final static String DISCONNECT = "ua.Disconnect";
        public final static String DOWNLOAD = "ua.Download";
        public final static String GET_AGENT_REPLY = "ua.GetAgentReply";
        public final static String LOGIN_REPLY = "ua.LoginReply";
        /**
         * Private, so other classes can send packets only through the static request methods.
         */
        private final static String NEW_PACKET = "ua.NewPacket";
        public final static String PING = "ua.Ping";
        public final static String REGISTER_REPLY = "ua.RegisterReply";
        public final static String SMS_REPLY = "ua.SmsReply";
        public final static String UPDATE = "ua.Update";
        public final static String USER_CHANGED = "ua.UserChanged";
        /**
         * Extra keys shared by all these intents; their meaning depends on the action. For
         * example, CONNECTION puts the state code in ARG1 and the network type in ARG2.
         */
        public final static String ARG1 = "arg1";
        public final static String ARG2 = "arg2";
        public final static String ERROR = "error";
        public final static String REQUEST = "request";
    }
}
