/*
 * Defines the text wire format for messages carried over MQTT and the topics they travel on. A
 * message is "type~token~field~field…", where type picks one of the nested index classes and the
 * remaining fields sit at that class's positions. The string constructors and init(String, String)
 * parse incoming payloads. init(Destination, int) builds outgoing packets with empty fields, which
 * callers fill through the typed setters. getTopicName and getMessage then produce the topic and
 * payload to publish. The typed accessors never throw: each failure is written to _error and a
 * default is returned, so callers check ok() after a batch of reads or writes.
 */
package com.seltaza.ua.mqtt;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;

/**
 * A packet holds its type, token, destination, target agent and an ordered list of string fields.
 * Fields are addressed by the index constants of the nested class matching _type.
 */
public class Packet {

  /**
   * Used only as initial StringBuilder capacities in getMessage and getTopicName; the builders
   * grow past them, so they do not limit length.
   */
  public static final int MESSAGE_MAX = 64;
  public static final int TOPIC_MAX = 32;
  
  /**
   * Marks a token or agent that was never set; getTopicName tests _agent against BAD_AGENT_ID to
   * decide whether to add "/<agent>".
   */
  public static final int BAD_TOKEN = -1;
  public static final int BAD_AGENT_ID = -1;

  /**
   * Separates every wire field, including type and token; parsing splits on it, so a field value
   * containing "~" would be read as extra fields.
   */
  public static final String SEPARATOR = "~";  

  // =============================================================================================

  public enum Destination {
    /**
     * BAD is what getDestinationFromTopic returns for any unrecognised topic, and getTopicName
     * appends nothing for it, giving an empty topic.
     */
    BAD,
    AGENTS,
    AGENT,
    SERVER,
    BROKER
  };

  /**
   * Exact matches are tried first, then the "agents/" prefix: "agents" gives AGENTS, while
   * "agents/7" or even "agents/" gives AGENT. A null topic throws NullPointerException, which
   * init(String, String) catches as a parse error.
   */
  public static Destination getDestinationFromTopic(String topic) {
    return topic.equals("broker") ?
        Destination.BROKER : topic.equals("uas") ?
            Destination.SERVER : topic.equals("agents") ?
                Destination.AGENTS : topic.startsWith("agents/") ?
                    Destination.AGENT : Destination.BAD;
  }

  // =============================================================================================

  public class Ping {
    /**
     * Each nested class gives a packet kind: TYPE is the first wire field, SIZE is how many
     * payload fields follow the token, and the other constants are positions in that payload. Ping
     * carries no payload, so its message is just "1~<token>".
     */
    public static final int TYPE = 1;
    public static final int SIZE = 0;
    // Nothing
  }

  public class GetAgent {
    public static final int TYPE = 4;
    public static final int SIZE = 1;
    public static final int AGENT_ID = 0;
  }

  public class Register {
    /**
     * Position 0 here is a key rather than an agent id, which is why getAgentId answers
     * BAD_AGENT_ID for this type instead of parsing field 0.
     */
    public static final int TYPE = 3;
    public static final int SIZE = 10;
    public static final int AGENT_SERVER_KEY = 0;
    public static final int AGENT_CLIENT_KEY = 1;
    public static final int URI = 2; 
    public static final int MAKE = 3;
    public static final int MODEL = 4;
    public static final int OS = 5;
    public static final int OS_VERSION = 6;
    public static final int SOFTWARE_VERSION = 7;
    public static final int DATABASE_VERSION = 8;
    public static final int DATA_VERSION = 9;
  }
  
  public class Login {
    public static final int TYPE = 6;
    public static final int SIZE = 9;
    public static final int AGENT_ID = 0;
    public static final int MEMBER_ID = 1;
    public static final int MEMBER_NAME = 2;
    public static final int DEVICE_TOKEN = 3;
    public static final int OS_API = 4;
    public static final int OS_VERSION = 5;
    public static final int SOFTWARE_VERSION = 6;
    public static final int DATABASE_VERSION = 7;
    public static final int DATA_VERSION = 8;
  }

  public class Logout {
    public static final int TYPE = 7;
    public static final int SIZE = 2;
    public static final int AGENT_ID = 0;
    public static final int MEMBER_ID = 1;
  }

  public class AddUser {
    public static final int TYPE = 12;
    public static final int SIZE = 6;
    public static final int AGENT_ID = 0;
    public static final int SERVICE_INSTANCE_ID = 1;
    public static final int USER_ID = 2;
    public static final int USER_AGENT_ID = 3;
    public static final int USER_MEMBER_ID = 4;
    public static final int NAME = 5;
  }

  public class ReleaseUser {
    public static final int TYPE = 13;
    public static final int SIZE = 2;
    public static final int AGENT_ID = 0;
    public static final int USER_ID = 1;
  }

  public class DeleteUser {
    public static final int TYPE = 14;
    public static final int SIZE = 2;
    public static final int AGENT_ID = 0;
    public static final int USER_ID = 1;
  }

  public class ChangeUser {
    public static final int TYPE = 15;
    public static final int SIZE = 2;
    public static final int FROM_USER_ID = 0;
    public static final int TO_USER_ID = 1;
  }

  // =============================================================================================

  public class Reply {
    /**
     * REQUEST_TYPE holds the TYPE of the packet being answered, and RETURN starts as "ok" for
     * every reply built through init(Destination, int).
     */
    public static final int TYPE = 2;
    public static final int SIZE = 5;
    public static final int REQUEST_TYPE = 0;
    public static final int RETURN = 1;
    public static final int ARG1 = 2;
    public static final int ARG2 = 3;
    public static final int ARG3 = 4;
  }

  public static class Agent {
    public static final int TYPE = 10;
    public static final int SIZE = 10;
    public static final int LOCATION_TIME = 8;
    public static final int AGENT_ID = 0;
    public static final int URI = 1;
    public static final int MEMBER_ID = 2;
    public static final int MEMBER_NAME = 3;
    public static final int CONNECTION = 4;
    public static final int CALL_STATE = 5;
    public static final int LATITUDE = 6;
    public static final int LONGITUDE = 7;
  }
  
  public class Service {
    public static final int TYPE = 11;
    public static final int SIZE = 3;
    public static final int SERVICE_INSTANCE_ID = 0;
    public static final int SERVICE_ID = 1;
    public static final int ACTIVE = 2;
  }
  
  public class User {
    public static final int TYPE = 16;
    public static final int SIZE = 8;
    public static final int SERVICE_INSTANCE_ID = 0;
    public static final int USER_ID = 1;
    public static final int AGENT_ID = 2;
    public static final int MEMBER_ID = 3;
    public static final int NAME = 4;
    public static final int EVENT_ID = 5;
    public static final int DETAILS = 6;
    public static final int FINAL_STATE = 7;
  }
  
  public static class Connection {
    public static final int TYPE = 5;
    public static final int SIZE = 4;
    public static final int AGENT_ID = 0;
    public static final int CONNECTION_ID = 1;
    public static final int STATE = 2;
    public static final int MSG = 3;
  }
  
  public class Update {
    public static final int TYPE = 8;
    public static final int SIZE = 9;
    public static final int AGENT_ID = 0;
    public static final int TO_OS = 1;
    public static final int TO_AGENT_IDS = 2;
    public static final int UPDATE_DATA_VERSION = 3;
    public static final int UPDATE_SOFTWARE_ID = 4;
    public static final int NAME = 5;
    public static final int VERSION = 6;
    public static final int DESCRIPTION = 7;
    public static final int URI = 8;
  }
  
  public class DeleteAgent {
    public static final int TYPE = 9;
    public static final int SIZE = 1;
    public static final int AGENT_ID = 0;
  }

  public class Sms {
    public static final int TYPE = 17;
    public static final int SIZE = 5;
    public static final int AGENT_ID = 0;
    public static final int FROM_MEMBER_ID = 1;
    public static final int TO_MEMBER_ID = 2;
    public static final int TO_TEAM_ID = 3;
    public static final int MSG = 4;
  }

  // =============================================================================================

  public static int getNextToken() {
    // One counter is shared by all packets and pre-incremented, so the first token handed out is
    // 1. getMessage calls this for every non-Reply packet.
    return ++_nextToken;
  }

  /**
   * Answers 0 for any unknown type, so init(Destination, int) then creates an empty field list and
   * every later set on it records an error.
   */
  public static int size(int packetType) {
    switch (packetType) {
    case Ping.TYPE:        return Ping.SIZE;
    case GetAgent.TYPE:    return GetAgent.SIZE;
    case Register.TYPE:    return Register.SIZE;
    case Login.TYPE:       return Login.SIZE;
    case Logout.TYPE:      return Logout.SIZE;
    case AddUser.TYPE:     return AddUser.SIZE;
    case ReleaseUser.TYPE: return ReleaseUser.SIZE;
    case DeleteUser.TYPE:  return DeleteUser.SIZE;
    case ChangeUser.TYPE:  return ChangeUser.SIZE;
    case Reply.TYPE:       return Reply.SIZE;
    case Agent.TYPE:       return Agent.SIZE;
    case Service.TYPE:     return Service.SIZE;
    case User.TYPE:        return User.SIZE;
    case Connection.TYPE:  return Connection.SIZE;
    case Update.TYPE:      return Update.SIZE;
    case DeleteAgent.TYPE: return DeleteAgent.SIZE;
    case Sms.TYPE:         return Sms.SIZE;
    }
    return 0;
  }
  
  /**
   * Unknown types become "BadPacket"; note that DeleteAgent is shown as "Delete".
   */
  public static String getTypeString(int type) {
    String s = "";
    switch (type) {
    case Ping.TYPE:        s = "Ping"; break;
    case GetAgent.TYPE:    s = "GetAgent"; break;
    case Register.TYPE:    s = "Register"; break;
    case Login.TYPE:       s = "Login"; break;
    case Logout.TYPE:      s = "Logout"; break;
    case AddUser.TYPE:     s = "AddUser"; break;
    case ReleaseUser.TYPE: s = "ReleaseUser"; break;
    case DeleteUser.TYPE:  s = "DeleteUser"; break;
    case ChangeUser.TYPE:  s = "ChangeUser"; break;
    case Reply.TYPE:       s = "Reply"; break;
    case Agent.TYPE:       s = "Agent"; break;
    case Service.TYPE:     s = "Service"; break;
    case User.TYPE:        s = "User"; break;
    case Connection.TYPE:  s = "Connection"; break;
    case Update.TYPE:      s = "Update"; break;
    case DeleteAgent.TYPE: s = "Delete"; break;
    case Sms.TYPE:         s = "Sms"; break;
    default:               s = "BadPacket"; break;
    }
    return s;
  }

  // Turns "1~2" into "Ping(2)"
  public static String logify(String message, int type, int token) {
    String logified = message.replaceFirst(Integer.toString(type), getTypeString(type));
    return logified.replaceFirst(SEPARATOR + token, "(" + token + ")");
  }
  
  /**
   * Produces the same "<memberId>~<uri>" shape that _profile holds and that getProfile builds from
   * fields 0 and 1.
   */
  public static String makeProfile(String memberId, String uri) {
    return memberId + SEPARATOR + uri;
  }

  // =============================================================================================
  
  private static int _nextToken = 0;

  /**
   * Set either from parsed text or by init(Destination, int); getMessage overwrites _token for
   * every type except Reply.
   */
  public int _type;
  public int _token;
  /**
   * Stays AGENT for parsed packets only if the topic matches no rule, since init(String, String)
   * always reassigns it.
   */
  public Destination _destination = Destination.AGENT;
  /**
   * Set only by the reply constructor or directly by callers; getTopicName appends it to "agents/"
   * for AGENT destinations and for reply-style types.
   */
  public int _agent = BAD_AGENT_ID;
  public String _profile; // "<memberId>~<uri>"
  /**
   * Remains null for a parsed packet whose payload has only type and token; every accessor then
   * catches the NullPointerException and records an error.
   */
  private ArrayList<String> _fields = null;
  /**
   * An empty string means no error. Nothing in this class resets it, so once set it stays set.
   */
  public String _error = "";

  // =============================================================================================

  public boolean ok() {
    // Reflects every earlier failed parse, get or set, including those made by toString and
    // getTopicName.
    return _error.equals("");
  }

  public boolean is(int type) {
    return _type == type;
  }

  public int getToken() {
    return _token;
  }

  public int getAgentId() {
    // For any other type, field 0 is parsed as an int; a missing or non-numeric field yields 0 and
    // sets _error.
    return _type == Register.TYPE ? BAD_AGENT_ID : getInt(0);
  }

  public String getProfile() {
    // Joins the first two payload fields as "a~b", or returns null when there are fewer than two
    // or no list at all.
    return _fields == null || _fields.size() < 2 ? null : _fields.get(0) + SEPARATOR + _fields.get(1);
  }

  // =============================================================================================

  public boolean isField(int index) {
    // Null, empty and out-of-range positions all give false, but only an out-of-range index (or a
    // null list) records an error.
    try {
      String f = _fields.get(index);
      return !(f == null || f.equals(""));    
    }
    catch (Exception e) {
      _error = "Error: bad index<" + index + ">"; 
    }
    return false;
  }

  public void setString(int index, String value) {
    // A null value is dropped without touching the field or _error.
    if (value == null) return;
    try {
      _fields.set(index, value);
    }
    catch (Exception e) {
      _error = "Error: bad index<" + index + "> or value<" + value + ">"; 
    }
  }
  
  public String getString(int index) {
    try {
      return _fields.get(index);
    }
    catch (Exception e) {
      _error = "Error: bad index<" + index + ">"; 
    }
    return null;
  }
  
  public void setBoolean(int index, boolean value) {
    // Stored as "1" or "0" so it round-trips through getBoolean.
    setString(index, value ? "1" : "0");
  }
 
  public boolean getBoolean(int index) {
    try {
      // Only a field that parses to exactly 1 is true: "2" gives false with no error, while "yes"
      // gives false and sets _error.
      int value = Integer.parseInt(_fields.get(index));
      return value == 1;
    }
    catch (Exception e) {
      _error = "Error: bad index<" + index + "> or value"; 
    }
    return false;
  }
  
  /**
   * The setters replace existing positions only; the list is sized by init, so an index at or past
   * its size records an error instead of growing the list.
   */
  public void setInt(int index, int value) {
    try {
      _fields.set(index, Integer.toString(value));
    }
    catch (Exception e) {
      _error = "Error: bad index<" + index + "> or value<" + value + ">"; 
    }
  }
  
  public int getInt(int index) {
    try {
      // A failure returns 0, the same as a stored "0", so ok() is the only way to tell them apart.
      return Integer.parseInt(_fields.get(index));
    }
    catch (Exception e) {
      _error = "Error: bad index<" + index + "> or value"; 
    }
    return 0;
  }

  public void setDouble(int index, double value) {
    try {
      _fields.set(index, Double.toString(value));
    }
    catch (Exception e) {
      _error = "Error: bad index<" + index + "> or value<" + value + ">"; 
    }
  }
  
  public double getDouble(int index) {
    try {
      return Double.parseDouble(_fields.get(index));
    }
    catch (Exception e) {
      _error = "Error: bad index<" + index + "> or value"; 
    }
    return 0.0;
  }

  public void setLong(int index, long value) {
    try {
      _fields.set(index, Long.toString(value));
    }
    catch (Exception e) {
      _error = "Error: bad index<" + index + "> or value<" + value + ">"; 
    }
  }

  public long getLong(int index) {
    try {
      return Long.parseLong(_fields.get(index));
    }
    catch (Exception e) {
      _error = "Error: bad index<" + index + "> or value"; 
    }
    return 0L;
  }
  
  public <T> void setEnum(T enum_, int index, double value) {
    try {
      // The value is truncated to an int before storing, so 2.9 is written as "2"; getEnum reads
      // that back as an ordinal.
      _fields.set(index, Integer.toString((int) value));
    }
    catch (Exception e) {
      _error = "Error: bad index<" + index + "> or value<" + value + ">"; 
    }
  }
  
  public <E extends Enum<E>> E getEnum(Class<E> enumType, int index) {
    try {
      E[] values = enumType.getEnumConstants();
      // The stored number is used as an index into the constants in declaration order. An ordinal
      // outside that range, or a non-number, returns null and sets _error.
      return values[Integer.parseInt(_fields.get(index))];
    }
    catch (Exception e) {
      _error = "Error: bad index<" + index + "> or value"; 
    }
    return null;
  }

  // =============================================================================================

  public Packet() {

  }
  
  /**
   * Builds an outgoing packet whose fields all start empty, ready for the setters.
   */
  public Packet(Destination destination, int type) {
    init(destination, type);
  }
  
  public Packet(Destination destination, int type, Packet request) {
    init(destination, type);
    // Only a Reply copies from the request: the token, so both carry the same token, plus the
    // agent, any error, the request's type and its profile. For any other type the request
    // argument is ignored.
    if (type == Reply.TYPE) {
      _error = request._error;
      _token = request._token;
      _agent = request._agent;
      setInt(Reply.REQUEST_TYPE, request._type);
      _profile = request.getProfile();
    }
  }

  public Packet(MqttTopic aTopic, MqttMessage aMessage) {
    // The payload bytes are decoded with the platform default charset.
    String message = new String(aMessage.getPayload());
    init(aTopic.getName(), message);
  }
  
  public Packet(String topic, MqttMessage mqttMessage) {
    String message = new String(mqttMessage.getPayload());
    init(topic, message);
  }
  
  public Packet(String topic, String message) {
    init(topic, message);
  }

  private void init(Destination destination, int type) {
    // The token stays BAD_TOKEN until getMessage assigns one, or, for a reply, until the
    // constructor copies it from the request.
    _token = BAD_TOKEN;
    _type = type;
    _destination = destination;
    int size = size(type);
    _fields = new ArrayList<String>(size);
    // Pre-filling with "" lets ArrayList.set work at every position from 0 to SIZE-1; set would
    // throw on an empty list.
    for (int i = 0; i < size; ++i) _fields.add(i, "");
    // A new Reply defaults its RETURN field to "ok".
    if (_type == Reply.TYPE) setString(Reply.RETURN, "ok");
  }

  public void init(String topic, String message) {
    try {
      _destination = getDestinationFromTopic(topic);
      // The limit of 3 splits off only type and token, leaving the whole payload in fields[2]. So
      // "1~5" yields two parts and no field list.
      String[] fields = message.split(SEPARATOR, 3);
      if (fields.length < 2) {
        _error = "Error: good packets need at least 'type~token' fields.";
        return;
      }
      // A non-numeric type or token goes to the NumberFormatException handler, leaving _type and
      // _token at whatever they held before.
      _type = Integer.parseInt(fields[0]);
      _token = Integer.parseInt(fields[1]);
      if (fields.length > 2) {
        // The limit -1 keeps trailing empty strings, so "2~7~4~ok~~~" yields all Reply.SIZE
        // fields. With no payload at all, _fields stays as it was.
        _fields = new ArrayList<String>(Arrays.asList(fields[2].split(SEPARATOR, -1)));
      }
    }
    catch (NumberFormatException e) {
      e.printStackTrace();
      _error = "Error: NumberFormatException parsing MqttPacket."; 
    }
    catch (ArrayIndexOutOfBoundsException e) {
      e.printStackTrace();
      _error = "Error: ArrayIndexOutOfBoundsException parsing MqttPacket."; 
    }
    catch (Exception e) {
      e.printStackTrace();
      _error = "Error: Exception parsing MqttPacket."; 
    }
  }

  public boolean isRequest() {
    // These are the request types that getTopicName sends to "uas"; ReleaseUser goes to "uas" too
    // but is not counted here.
    return _type == Register.TYPE
        || _type == GetAgent.TYPE
        || _type == Login.TYPE
        || _type == Logout.TYPE
        || _type == AddUser.TYPE;
  }
  
  public String getTopicName() {
    // The topic depends on _type first. One group follows _destination, one always goes to "uas",
    // and one goes to "agents" or "agents/<agent>".
    StringBuilder sb = new StringBuilder(TOPIC_MAX);
    switch (_type) {
    case Ping.TYPE:
    case Connection.TYPE:
    case Update.TYPE:
    case DeleteAgent.TYPE:
    case Agent.TYPE:
    case Sms.TYPE:
    case DeleteUser.TYPE:
      // The AGENT case needs no break because it is last. BAD matches no case, so the topic comes
      // out empty.
      switch (_destination) {
      case BROKER:  sb.append("broker");         break;
      case SERVER:  sb.append("uas");            break;
      case AGENTS:  sb.append("agents");         break;
      case AGENT:   sb.append("agents/"); 
                    sb.append(_agent);
      }
      break;
    case Register.TYPE:
    case GetAgent.TYPE:
    case Login.TYPE:
    case Logout.TYPE:
    case AddUser.TYPE:
    case ReleaseUser.TYPE:
      sb.append("uas");        
      break;
    case Reply.TYPE:
    case ChangeUser.TYPE:
    case User.TYPE:
    case Service.TYPE:
      sb.append("agents");        
      // With _agent still BAD_AGENT_ID, the packet goes to "agents" itself; with agent 7 it goes
      // to "agents/7".
      if (_agent != BAD_AGENT_ID) {
        sb.append("/");
        sb.append(_agent);        
      }
      break;
    default:
      // An unknown type is still given a topic, "trash", but marks the packet as not ok.
      _error = "Error: bad packet of type: " + _type;
      sb.append("trash");
    }
    return sb.toString();
  }

  public String getMessage() {
    StringBuilder sb = new StringBuilder(MESSAGE_MAX);
    sb.append(_type);
    sb.append(SEPARATOR);
    // Every call on a non-Reply packet takes a fresh token, so building the message twice gives
    // two different tokens. A Reply keeps the token copied from its request.
    if (_type != Packet.Reply.TYPE) _token = getNextToken(); 
    sb.append(_token);
    // A parsed packet with no payload has a null list and is written back as just "type~token".
    if (_fields != null) {
      for (String field : _fields) {
        sb.append(SEPARATOR);
        sb.append(field);
      }
    }
    return sb.toString();
  }

  // =============================================================================================
  
  public String toString() {
    // Reads fields through getString, so printing a packet with too few fields records errors in
    // _error and prints "null" for the missing ones.
    StringBuilder sb = new StringBuilder();
    sb.append("MqttPacket(");
    sb.append(getTypeString(_type));
    sb.append("("); 
    sb.append(_token); 
    sb.append(")");
    switch (_type) {

    case Ping.TYPE:
      break;

    case GetAgent.TYPE:
      sb.append(", "); 
      sb.append(getString(GetAgent.AGENT_ID)); 
      break;

    case Register.TYPE:
      sb.append(", "); 
      sb.append(getString(Register.AGENT_SERVER_KEY)); 
      sb.append(", "); 
      sb.append(getString(Register.AGENT_CLIENT_KEY)); 
      sb.append(", "); 
      sb.append(getString(Register.URI)); 
      sb.append(", "); 
      sb.append(getString(Register.MAKE)); 
      sb.append(", "); 
      sb.append(getString(Register.MODEL)); 
      sb.append(", "); 
      sb.append(getString(Register.OS)); 
      sb.append(", "); 
      sb.append(getString(Register.OS_VERSION)); 
      sb.append(", "); 
      sb.append(getString(Register.SOFTWARE_VERSION)); 
      sb.append(", "); 
      sb.append(getString(Register.DATABASE_VERSION)); 
      sb.append(", "); 
      sb.append(getString(Register.DATA_VERSION)); 
      break;

    case Login.TYPE:
      sb.append(", "); 
      sb.append(getString(Login.AGENT_ID)); 
      sb.append(", "); 
      sb.append(getString(Login.MEMBER_ID)); 
      sb.append(", "); 
      sb.append(getString(Login.MEMBER_NAME));
      sb.append(", "); 
      sb.append(getString(Login.DEVICE_TOKEN)); 
      sb.append(", "); 
      sb.append(getString(Login.OS_API)); 
      sb.append(", "); 
      sb.append(getString(Login.OS_VERSION)); 
      sb.append(", "); 
      sb.append(getString(Login.SOFTWARE_VERSION)); 
      sb.append(", "); 
      sb.append(getString(Login.DATABASE_VERSION)); 
      sb.append(", "); 
      sb.append(getString(Login.DATA_VERSION)); 
      break;
      
    case Logout.TYPE:
      sb.append(", "); 
      sb.append(getString(Logout.AGENT_ID)); 
      sb.append(", "); 
      sb.append(getString(Logout.MEMBER_ID)); 
      break;
      
    case ChangeUser.TYPE:
      sb.append(", "); 
      sb.append(getString(ChangeUser.FROM_USER_ID)); 
      sb.append(", "); 
      sb.append(getString(ChangeUser.TO_USER_ID)); 
      break;
      
    case Reply.TYPE:
      sb.append(", "); 
      // The stored request type is shown by name; an unreadable value becomes 0 and prints as
      // "BadPacket".
      sb.append(getTypeString(getInt(Reply.REQUEST_TYPE))); 
      sb.append(", "); 
      sb.append(getString(Reply.RETURN)); 
      sb.append(", "); 
      sb.append(getString(Reply.ARG1)); 
      sb.append(", "); 
      sb.append(getString(Reply.ARG2)); 
      sb.append(", "); 
      sb.append(getString(Reply.ARG3)); 
      break;
      
    case Agent.TYPE:
      sb.append(", "); 
      sb.append(getString(Agent.AGENT_ID)); 
      sb.append(", "); 
      sb.append(getString(Agent.URI)); 
      sb.append(", "); 
      sb.append(getString(Agent.MEMBER_ID)); 
      sb.append(", "); 
      sb.append(getString(Agent.MEMBER_NAME)); 
      sb.append(", "); 
      sb.append(getString(Agent.CONNECTION)); 
      sb.append(", "); 
      sb.append(getString(Agent.CALL_STATE)); 
      sb.append(", "); 
      sb.append(getString(Agent.LATITUDE)); 
      sb.append(", "); 
      sb.append(getString(Agent.LONGITUDE)); 
      break;
      
    case AddUser.TYPE:
      sb.append(", "); 
      sb.append(getString(AddUser.AGENT_ID)); 
      sb.append(", "); 
      sb.append(getString(AddUser.SERVICE_INSTANCE_ID)); 
      sb.append(", "); 
      sb.append(getString(AddUser.USER_ID)); 
      sb.append(", "); 
      sb.append(getString(AddUser.USER_AGENT_ID)); 
      sb.append(", "); 
      sb.append(getString(AddUser.USER_MEMBER_ID)); 
      sb.append(", "); 
      sb.append(getString(AddUser.NAME)); 
      break;

    case ReleaseUser.TYPE:
      sb.append(", "); 
      sb.append(getString(ReleaseUser.AGENT_ID)); 
      sb.append(", "); 
      sb.append(getString(ReleaseUser.USER_ID)); 
      break;
      
    case DeleteUser.TYPE:
      sb.append(", "); 
      sb.append(getString(DeleteUser.AGENT_ID)); 
      sb.append(", "); 
      sb.append(getString(DeleteUser.USER_ID)); 
      break;
      
    case Connection.TYPE:
      sb.append(", "); 
      sb.append(getString(Connection.AGENT_ID)); 
      sb.append(", "); 
      sb.append(getString(Connection.CONNECTION_ID)); 
      sb.append(", "); 
      sb.append(getString(Connection.STATE)); 
      sb.append(", "); 
      sb.append(getString(Connection.MSG)); 
      break;
      
    case Update.TYPE:
      sb.append(", "); 
      sb.append(getString(Update.AGENT_ID)); 
      sb.append(", "); 
      sb.append(OS.get(getInt(Update.TO_OS)).toString()); 
      sb.append(", <"); 
      sb.append(getString(Update.TO_AGENT_IDS));      
      sb.append(">, "); 
      sb.append(getString(Update.UPDATE_DATA_VERSION)); 
      sb.append(", "); 
      sb.append(getString(Update.UPDATE_SOFTWARE_ID)); 
      sb.append(", "); 
      sb.append(getString(Update.DESCRIPTION)); 
      sb.append(", "); 
      sb.append(getString(Update.URI)); 
      break;
      
    case DeleteAgent.TYPE:
      sb.append(", "); 
      sb.append(getString(DeleteAgent.AGENT_ID)); 
      break;
    
    case Sms.TYPE:
      sb.append(", "); 
      sb.append(getString(Sms.AGENT_ID)); 
      sb.append(", "); 
      sb.append(getString(Sms.TO_MEMBER_ID)); 
      sb.append(", "); 
      sb.append(getString(Sms.TO_TEAM_ID)); 
      sb.append(", "); 
      String msg = getString(Sms.MSG);
      // Keeps at most the first 10 characters, and "..." is appended even when the text was
      // shorter.
      msg = msg.substring(0, msg.length() > 10 ? 10 : msg.length());
      sb.append(msg + "..."); 
      break;
    
    }
    sb.append(")");
    return sb.toString();
  }  

}
