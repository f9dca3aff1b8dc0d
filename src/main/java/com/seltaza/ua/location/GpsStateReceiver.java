/*
 * Tracks GPS engine status events in two flags, one set when the engine starts and one set when it
 * stops. hasGpsRun reports the stop flag only once and clears it, so a second call returns false
 * until the next stop event.
 */
package com.seltaza.ua.location;

import android.content.Context;
import android.location.GpsStatus;

public class GpsStateReceiver implements GpsStatus.Listener {

    private boolean _available = false;
    private boolean _GpsRun = false;
    private Context _context = null;

    public GpsStateReceiver(Context context) {
        super();
        this._context = context;
    }

    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                _available = true;
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                _GpsRun = true;
                break;
        }
    }

    public boolean isAvailable() {
        return _available;
    }

    public boolean hasGpsRun() {
        boolean gpsRun = false;
        if (_GpsRun) {
            gpsRun = true;
            _GpsRun = false;
        }
        return gpsRun;
    }
}
