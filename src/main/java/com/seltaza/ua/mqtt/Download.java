/*
 * Maps integer codes to download states; get turns a code back into its constant.
 */
package com.seltaza.ua.mqtt;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum Download
{
	NONE(0),
	DOWNLOADING(1),
	DOWNLOAD_FAILED(2),
	DOWNLOAD_COMPLETE(3);

    private int _code;
    Download(int code) { _code =  code; }
    public int getCode() { return _code; }
    private static final Map<Integer, Download> _lookup = new HashMap<Integer, Download>();
    static {
        for(Download download : EnumSet.allOf(Download.class))
            _lookup.put(download.getCode(), download);
    }

    /**
     * The table is filled once from every constant, so get(2) gives DOWNLOAD_FAILED and an unknown
     * code such as 7 gives NONE.
     */
    public static Download get(int code) { 
    	if (_lookup.containsKey(code) == true)
    	{
    		return _lookup.get(code);
    	}
    	
        return NONE;
    }
}
