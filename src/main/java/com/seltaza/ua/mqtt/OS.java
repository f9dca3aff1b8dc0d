/*
 * Maps integer codes to target operating systems; get turns a code back into its constant.
 */
package com.seltaza.ua.mqtt;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum OS
{
	ANY(0),
	ANDROID(1),
	IOS(2);

    private int _code;
    OS(int code) { _code =  code; }
    public int getCode() { return _code; }
    private static final Map<Integer, OS> _lookup = new HashMap<Integer, OS>();
    static {
        for(OS os : EnumSet.allOf(OS.class))
            _lookup.put(os.getCode(), os);
    }

    /**
     * An unknown code, such as 5, falls back to ANY.
     */
    public static OS get(int code) { 
    	if (_lookup.containsKey(code) == true)
    	{
    		return _lookup.get(code);
    	}
    	
        return ANY;
    }
}
