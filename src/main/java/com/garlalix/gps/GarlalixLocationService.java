/*
 * Keeps one lazily created instance that listens for network-provider location fixes and caches
 * the newest one in a single field. start checks the coarse-location permission and that the
 * provider is enabled, seeds the cache from the last known fix, then registers this object as
 * listener. onLocationChanged overwrites the cache. stop unregisters and drops the manager, so
 * start must run again before more updates arrive.
 */
package com.garlalix.gps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.garlalix.defaultapp.util.Log;

/**
 * Keeps the device's last known location up to date through Android's LocationManager while the
 * main screen runs (start in onCreate, stop on destroy). Without a location permission it does
 * nothing.
 */
public class GarlalixLocationService implements LocationListener {

    private static final String TAG = GarlalixLocationService.class.getSimpleName();
    /**
     * Passed to requestLocationUpdates: updates are asked for at most about once per 60000 ms and
     * per 100 m moved.
     */
    private static final long MIN_TIME_MS = 60000;
    private static final float MIN_DISTANCE_M = 100;

    private static GarlalixLocationService sLocationService;

    private LocationManager mLocationManager;
    private Location mLocation;

    private GarlalixLocationService() {
    }

    /**
     * The first call creates the instance; later calls return that same object.
     */
    public static GarlalixLocationService getInstance() {
        if (sLocationService == null) {
            sLocationService = new GarlalixLocationService();
        }
        return sLocationService;
    }

    public void start(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "No location permission");
            return;
        }
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // On this early return mLocationManager stays set with nothing registered, and stop still
        // calls removeUpdates on it.
        if (mLocationManager == null || !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return;
        }
        // Both calls may throw SecurityException if permission is missing when they run; it is
        // printed and start returns normally.
        try {
            mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
            // Clearing the reference makes a second stop do nothing.
            mLocationManager = null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Replaces the fix seeded in start.
        mLocation = location;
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
