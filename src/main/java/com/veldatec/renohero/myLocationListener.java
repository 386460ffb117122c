/*
 * Wraps the system LocationManager to track the device position and pass it to a single
 * myLocationChanged handler. The constructor checks which providers are enabled and subscribes
 * this object to the network provider. It falls back to GPS only when no last known network fix
 * exists. The latest fix is kept in currlocation: each system update replaces it and is forwarded
 * to the handler, and setting a handler replays it at once. listenerTo records the followed
 * provider so enable and disable events can resubscribe or unsubscribe, and stopLocation ends all
 * updates.
 */
package com.veldatec.renohero;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class myLocationListener implements LocationListener {
	
	private Context thatContext;
	private Activity thatActivity;

	private boolean isGPSEnabled = false;
	private boolean isNetworkEnabled = false;
	private boolean canGetLocation = false;
	
	/**
	 * Updates arrive only after the device moves at least 10 metres and at least 60000 ms have
	 * passed.
	 */
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
	private static final long MIN_TIME_BW_UPDATES = 60000; // 1 minute
	protected LocationManager locationManager;
	
	private myLocationChanged eventHandler = null;
	/**
	 * Provider currently subscribed to; empty means none, which lets onProviderEnabled subscribe
	 * again.
	 */
	private String listenerTo = "";
	private Location currlocation = null;

	public myLocationListener(Context context, Activity activity) {
	    this.thatContext = context;
	    this.thatActivity = activity;
	    setupLocation();
	}
	
	/**
	 * Sends the stored fix to the handler again; with no handler or no fix yet, the call throws
	 * inside the try and nothing is sent.
	 */
	public void updateLocation() {
		if(canGetLocation) {
			try{
				eventHandler.onLocationChanged(currlocation.getLatitude(), currlocation.getLongitude());
			} catch (Exception ex) { }
		}
	}
	
	public void setOnLocationChanged(myLocationChanged setHandler) {
		eventHandler = setHandler;
		if(canGetLocation) {
			try{
				eventHandler.onLocationChanged(currlocation.getLatitude(), currlocation.getLongitude());
			} catch (Exception ex) { }
		}		
	}

	private void setupLocation() {
	    try {
	        locationManager = (LocationManager) thatContext.getSystemService(Context.LOCATION_SERVICE);
	
	        // getting GPS status
	        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	
	        // getting network status
	        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	
	        // canGetLocation becomes true when either provider is enabled, even if no last known
	        // fix is found, so the getters may still return 0.
	        if (isGPSEnabled || isNetworkEnabled) {
	            // First get location from Network Provider
	            this.canGetLocation = true;
	        	
		        if (isNetworkEnabled) {
		            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
	                listenerTo = LocationManager.NETWORK_PROVIDER;
			        if (locationManager != null) {
			        	currlocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		            }
		        }

	            // if GPS Enabled get lat/long using GPS Services
		        if (isGPSEnabled && (currlocation == null)) {
	                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
	                listenerTo = LocationManager.GPS_PROVIDER;
	                if (locationManager != null) {
		        		currlocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	                }
		        }
	        }
	
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	public void stopLocation() {
		if(locationManager != null)
			locationManager.removeUpdates(myLocationListener.this);
	}

	public boolean isCanGetLocation() {
	    return this.canGetLocation;
	}
    
	public double getLatitude(){
	    if(currlocation != null) {
	    	return currlocation.getLatitude();
	    }
	    return(0);
	}
    
	public double getLongitude(){
	    if(currlocation != null) {
	    	return currlocation.getLongitude();
	    }
	    return(0);
	}

	@Override
	public void onLocationChanged(Location location) {
		currlocation = location;
		if(eventHandler != null) {
			eventHandler.onLocationChanged(location.getLatitude(), location.getLongitude());
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Subscribes only when no provider is followed, taking the newly enabled provider and its
		// last known fix.
		if(listenerTo.length() == 0 && locationManager != null) {
            locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            listenerTo = provider;
	        if (locationManager != null) {
	        	currlocation = locationManager.getLastKnownLocation(provider);
            }
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// removeUpdates drops every subscription of this listener, including a second provider
		// registered at setup.
		if(provider.equals(listenerTo)) {
	        if (locationManager != null) {
	        	locationManager.removeUpdates(myLocationListener.this);
            }
	        listenerTo = "";
		}
	}
	
}
