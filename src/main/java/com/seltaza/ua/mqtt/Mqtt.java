/*
 * Wraps one shared Paho MqttClient. connect replaces any earlier client, sets an optional last
 * will, connects, registers this object for callbacks and subscribes the given topics. Packets are
 * published at QoS 2 only while connected. Incoming messages become Packet objects: failed
 * requests are answered with an error reply, and valid packets go to the worker. Every log line
 * goes through the worker, so setWorker must run before connect. The methods other than the Paho
 * callbacks synchronize on the singleton, so callers on different threads take turns.
 */
package com.seltaza.ua.mqtt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class Mqtt implements MqttCallback
{
    public static final String TAG = "Mqtt";

    /**
     * Created lazily by getInstance, and the private constructor keeps it the only instance.
     */
    private static Mqtt _instance = null;

    private String          mServer = null;
    private String          mClientId = null;

    private MqttClient      _mqttClient = null;
    private MqttWorkerBase  _worker = null;
    /**
     * Holds topics added through subscribe and removed through unsubscribe or disconnect; topics
     * subscribed inside connect are not recorded here.
     */
    private Set<String>		_topics = null;
    /**
     * The will used by the next connect and echoed in the log by connectionLost; null means no
     * will.
     */
    private Packet			_lastWillAndTestament = null;

    public static final int CLIENT_ID_MAX = 23;

    /**
     * Both timing values are in seconds, as MqttConnectOptions expects.
     */
    public static final int KEEP_ALIVE_INTERVAL = 30;
    public static final int CONNECTION_TIMEOUT = 15;

    /**
     * Synchronized so that two threads calling at once cannot create two instances.
     */
    public static synchronized Mqtt getInstance()
    {
        if (_instance == null)
            _instance = new Mqtt();
        return _instance;
    }

    private Mqtt()
    {
    	_topics = new HashSet<String>(2);
    }

    public synchronized void setWorker(MqttWorkerBase worker)
    {
        _worker = worker;
    }

    public synchronized void setLastWillAndTestament(Packet packet)
    {
    	_lastWillAndTestament = packet; 
    }
    
    public synchronized boolean connect(String server,
    									String clientId,
    									ArrayList<String> topicSet)
    {
    	boolean ok = false;
    	
    	// Any earlier client is disconnected and closed first, so at most one client is live;
    	// _topics is left as it was.
    	disconnect_();
    	
        try
        {
            mServer = server;
            mClientId = clientId;
            // clientId must be non-null; a 30-character id, for example, keeps its first 23
            // characters.
            if (mClientId.length() > CLIENT_ID_MAX)
            	mClientId = mClientId.substring(0, CLIENT_ID_MAX);
            
            // Used only for logging: a list of a and b prints as [a, b], and a null list prints as
            // null.
            String topicList = Arrays.toString(topicSet == null ? null : topicSet.toArray());
            _worker.log(TAG, "MqttConnection(" + mServer + ", " + mClientId + "," + topicList + ") connecting...");

            // Paho keeps in-flight QoS state only in memory, so that state does not survive a
            // process restart.
            MemoryPersistence persistence = new MemoryPersistence();
            _mqttClient = new MqttClient(mServer, mClientId, persistence);

            MqttConnectOptions options = new MqttConnectOptions();
            options.setKeepAliveInterval(KEEP_ALIVE_INTERVAL);
            options.setConnectionTimeout(CONNECTION_TIMEOUT);

            if (_lastWillAndTestament != null)
            {
            	MqttTopic topic = _mqttClient.getTopic(_lastWillAndTestament.getTopicName());
	            String message = _lastWillAndTestament.getMessage();
	            // The broker publishes this will at QoS 2, not retained, if the client drops
	            // without a clean disconnect.
	            options.setWill(topic, message.getBytes(), 2, false);

	            message = Packet.logify(message, _lastWillAndTestament._type, _lastWillAndTestament.getToken()); 
	            _worker.log(TAG, "<will topic='" + topic.getName() + "'>" + message + "</will>");
            }
            
            _mqttClient.connect(options);
            // Registers this object so that messageArrived and connectionLost are delivered here.
            _mqttClient.setCallback(this);

            if ((_mqttClient != null) && (_mqttClient.isConnected() == true))
            {
            	// Goes through subscribe_, so a topic that fails is only printed and does not make
            	// connect return false.
            	if (topicSet != null)
            	{
            		for (String topic : topicSet)
            			subscribe_(topic);
            	}
            	
            	_worker.log(TAG, "MqttConnection(" + mServer + ", " + mClientId + "," + topicList + ") ok.");
            	ok = true;
            }
            else
            {
                _worker.log(TAG, "Error: mqtt connect(" + mServer + ", " + mClientId + ") failed.");
            }
        }
        catch (MqttException e)
        {
            // connect returns false, and _mqttClient may still reference the client whose connect
            // failed.
            e.printStackTrace();
            _worker.log(TAG, "Error: mqtt connect failed.");
        }
        
        return ok;
    }

    public synchronized boolean isConnected()
    {
        return (_mqttClient != null) && (_mqttClient.isConnected() == true);
    }

    private synchronized void disconnect_()
    {
        try
        {
            // A client that is no longer connected is only closed, skipping the disconnect call.
            if ((_mqttClient != null) && (_mqttClient.isConnected() == true))
            {
                _mqttClient.disconnect();
            }
            if (_mqttClient != null)
                _mqttClient.close();
        }
        catch (MqttException e)
        {
            e.printStackTrace();
            _worker.log(TAG, "Error: mqtt disconnect failed.");
        }
    }
    
    public synchronized void disconnect()
    {
    	// Forgets the recorded topics before releasing the client.
    	_topics.clear();
    	disconnect_();
    }
    
    private synchronized boolean subscribe_(String topicFilter)
    {
    	try
		{
			// MqttSecurityException is a subclass of MqttException, so either catch leaves the
			// result false.
			_mqttClient.subscribe(topicFilter);
			return true;
		}
		catch (MqttSecurityException e)
		{
			e.printStackTrace();
		}
		catch (MqttException e)
		{
			e.printStackTrace();
		}
    	return false;
    }

    private synchronized boolean unsubscribe_(String topicFilter)
    {
    	try
		{
			_mqttClient.unsubscribe(topicFilter);
			return true;
		}
		catch (MqttSecurityException e)
		{
			e.printStackTrace();
		}
		catch (MqttException e)
		{
			e.printStackTrace();
		}
    	return false;
    }
    
    public synchronized boolean subscribe(String topicFilter)
    {
		boolean ok = subscribe_(topicFilter);
    	// The topic is recorded only after the broker call succeeds, and a repeated topic stays
    	// one entry in the set.
    	if (ok == true)
    		_topics.add(topicFilter);
    	return ok;
    }
  
    public synchronized boolean unsubscribe(String topicFilter)
    {
		boolean ok = unsubscribe_(topicFilter);
    	// The topic leaves the record only if the broker call succeeded.
    	if (ok == true)
    		_topics.remove(topicFilter);
    	return ok;
    }
    
    public synchronized void send(Packet packet)
    {
    	// Nothing is queued: while offline the packet is dropped once the error is logged.
    	if ((_mqttClient != null) && (_mqttClient.isConnected() == true))
    	{
    		try
    		{
        		MqttTopic topic = _mqttClient.getTopic(packet.getTopicName());
        		String message = packet.getMessage();
        		// getBytes uses the platform default charset.
        		MqttMessage mqttMessage = new MqttMessage(message.getBytes());
        		mqttMessage.setQos(2); // exactly once delivery method
	            	
        		// Only the log line uses the logify output; the bytes that are published are the
        		// raw message.
        		message = Packet.logify(message, packet._type, packet.getToken()); 
        		_worker.log(TAG, "<mqtt-snd topic='" + topic.getName() + "'>" + message + "</mqtt-snd>"); 
        		topic.publish(mqttMessage);
    		}
    		catch (MqttException exception)
    		{
    			_worker.log(TAG, exception.getMessage());
        		_worker.log(TAG, "Error: mqtt send packet failed: < " + packet.getMessage() + " >");
        	}
    		catch (Exception e) 
        	{ 
    			e.printStackTrace(); 
        	} 
    	}
    	else
    	{
    		_worker.log(TAG, "Error: mqtt client offline."); 
    	}
    }
    
	@Override
	public void connectionLost(Throwable cause)
	{
		_worker.log(TAG, "Mqtt connectionLost(" + cause.getMessage() + ")");

        // The broker is expected to publish the will when the link drops, so the log shows it as
        // sent even though this client sent nothing.
        if (_lastWillAndTestament != null)
        {
	    	MqttTopic topic = _mqttClient.getTopic(_lastWillAndTestament.getTopicName());
	        
	    	String message = _lastWillAndTestament.getMessage();
	    	message = Packet.logify(message, _lastWillAndTestament._type, _lastWillAndTestament.getToken()); 
	        _worker.log(TAG, "<mqtt-snd topic='" + topic.getName() + "'>" + message + "</mqtt-snd> (ASSUMED - LastWillAndTestament)");
        }
    	
        _worker.connectionLost();
	}

	/**
	 * Delivery confirmations are ignored, and send neither waits for them nor tracks them.
	 */
	@Override
	public void deliveryComplete(IMqttDeliveryToken token)
	{
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception
	{
		try
		{
			Packet packet = new Packet(topic, message);
			
			String str = new String(message.getPayload());
			String data = Packet.logify(str, packet._type, packet.getToken());
			_worker.log(TAG, "<mqtt-rcv topic='" + topic + "'>" + data + "</mqtt-rcv>");

			// A packet that fails its check gets an error reply only if it was a request; any
			// other bad packet is dropped after being logged.
			if (packet.ok() == false)
			{
				if (packet.isRequest() == true) // send error response if a request had problems
				{
					// The reply is built from the failed packet, with type Packet.Reply.TYPE and
					// destination Packet.Destination.AGENT, and carries its _error text under
					// Packet.Reply.RETURN.
					Packet outPacket = new Packet(Packet.Destination.AGENT, Packet.Reply.TYPE, packet);
					outPacket.setString(Packet.Reply.RETURN, packet._error);
					send(outPacket);
				}
			}
			else
			{
				if (_worker != null)
					_worker.handle(packet);
			}
		}
		catch (Exception e)
		{
			// Exceptions stop here, so they do not propagate into the Paho client's callback.
			e.printStackTrace();
		}
	}
}
