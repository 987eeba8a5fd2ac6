package com.mivilia.hgr.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.mivilia.hgr.server.WebApi;

public class LocationHelper implements LocationListener {
    private static LocationHelper sInstance;
    private Context mContext;
    private LocationManager mLocationManager;
    private boolean isOneTime;
    /** A one-time request with no fix after this long stops asking. */
    private static final int ONE_TIME_TIMEOUT = 60 * 1000;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private LocationHelper(Context context){
        mContext = context;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The first context passed is kept for the life of the process; contexts passed in later calls
     * are ignored.
     */
    public static LocationHelper get(Context context){
        if(sInstance == null){
            sInstance = new LocationHelper(context);
        }
        return sInstance;
    }

    public void getLocationOneTime(){
        // Set before registering so that the first callback is accepted.
        isOneTime = true;
        // Both providers are asked with no time or distance limit; whichever fix arrives first is
        // used, and with none within ONE_TIME_TIMEOUT they are no longer asked. Location
        // permission is required, or this throws SecurityException.
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isOneTime) {
                    isOneTime = false;
                    mLocationManager.removeUpdates(LocationHelper.this);
                }
            }
        }, ONE_TIME_TIMEOUT);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Guards against further fixes that arrive from the other provider before removeUpdates
        // takes effect, so only one location is sent.
        if(isOneTime) {
            isOneTime = false;
            mLocationManager.removeUpdates(this);
            WebApi.getLocation(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }


}
