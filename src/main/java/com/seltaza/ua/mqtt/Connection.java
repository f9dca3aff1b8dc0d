/*
 * Maps integer codes to connection states, agent or server, offline or online; get turns a code
 * back into its constant.
 */
package com.seltaza.ua.mqtt;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum Connection {
	NULL(0),
	AGENT_OFFLINE(1),
	AGENT_CONNECTED(2),
	AGENT_ONLINE(3),
	SERVER_OFFLINE(4),
	SERVER_ONLINE(5);

    private int _code;
    Connection(int code) { _code =  code; }
    public int getCode() { return _code; }
    private static final Map<Integer, Connection> _lookup = new HashMap<Integer, Connection>();
    static {
        for(Connection connection : EnumSet.allOf(Connection.class))
            _lookup.put(connection.getCode(), connection);
    }

    /**
     * Looks up the code in the table, so get(3) gives AGENT_ONLINE, while an unknown code such as
     * 9 gives NULL.
     */
    public static Connection get(int code) { 
    	if (_lookup.containsKey(code) == true)
    	{
    		return _lookup.get(code);
    	}
    	
        return NULL;
    }
}
