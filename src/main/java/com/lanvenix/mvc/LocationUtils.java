/*
 * Fetches the device position once per request and passes it to a Rhino script callback, and
 * separately resolves a country code from coordinates. getCurrentPosition stores the script
 * callbacks and registers the shared static listener with the network provider. The first fix
 * calls onSuccess with latitude and longitude, clears the flag and removes the listener. All state
 * is static, so a new request replaces the callbacks of the previous one.
 */
package com.lanvenix.mvc;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.lanvenix.logging.VLog;
import com.vellenia.vge.AppMVC;
import com.vellenia.vge.AppUtil;
import com.vellenia.vge.RegisterView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

/**
* the com.lanvenix.mvc.LocationUtils class provides an API to get the latitude and
* longitude coordinates of an Android mobile device.
*/
public class LocationUtils {

    private static final String TAG = "LocationUtils";


    // Static Properties
    private static boolean showLocationDialog = true;
    /**
     * Overwritten by every fix the listener receives, including ones that arrive after onSuccess
     * has already been called.
     */
    private static double currentLatitude;
    private static double currentLongitude;
    /**
     * Assigned only in getCurrentPosition, so stopLocationManager needs a prior request that
     * passed the permission check.
     */
    static public LocationManager locationManager;
    public static Function onSuccess;
    public static Function onError;

    /**
     * A single shared instance; removeUpdates must receive this same object to unregister it.
     */
    public static LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            VLog.d(TAG, "onLocationChanged " + location.getLatitude() + " " + location.getLongitude());
            currentLatitude = location.getLatitude();
            currentLongitude = location.getLongitude();

            Object args[] = new Object[]{location.getLatitude(), location.getLongitude()};

            try {
                // enter binds a Rhino context to this thread and the finally block always balances
                // it with exit, even when the callback throws. The callback runs in a fresh
                // standard scope, not the scope of the script that requested it.
                org.mozilla.javascript.Context jsCtx = org.mozilla.javascript.Context.enter();
                ScriptableObject scope = jsCtx.initStandardObjects();
                // Only the first fix after a request reaches onSuccess; later fixes delivered
                // before removal is applied just update the stored coordinates.
                if (showLocationDialog) {
                    onSuccess.call(jsCtx, scope, scope, args);
                    showLocationDialog = false;
                    stopLocationManager();
                }
            } finally {
                org.mozilla.javascript.Context.exit();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            VLog.d(TAG, "Provider disabled : " + provider);

        }

        @Override
        public void onProviderEnabled(String provider) {
            VLog.d(TAG, "Provider enabled: " + provider);

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            VLog.d(TAG, "onStatusChanged : " + provider + " status " + status);
        }
    };
    
    /**
     * This method is responsible to do location search and
     * get current location of the user
     * @param context
     */
    public static void getCurrentPosition(android.content.Context context, Function successFunc, Function errorFunc) {
        VLog.d(TAG, "doLocationLookup");

        // Check that the right permissions are set
        if (AppUtil.isPermissionGranted(context, android.Manifest.permission.ACCESS_FINE_LOCATION) &&
                AppUtil.isPermissionGranted(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Callbacks are stored only when both permissions are granted; otherwise the method
            // returns with no request made and neither callback called.
            onSuccess = successFunc;
            onError= errorFunc;

            locationManager = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
            // Re-armed here so the new request reports its first fix.
            showLocationDialog = true;
            // A minimum time and distance of 0 ask for every update the network provider produces.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        }
    }

    public static void stopLocationManager(){
        locationManager.removeUpdates(locationListener);
    }

    /**
     * This returns the country code depending on the latitude and longitude.
     * 
     * @param latitude
     * @param longitude
     * @return
     */
    public static String getCountryCodeForLocation(double latitude, double longitude) {
    	// The geocoder needs an Android context, taken from the current RegisterView; without one
    	// the result is null.
    	RegisterView regView = AppMVC.getInstance().getRegisterView();
    	if (regView != null) {
	    	android.content.Context context = regView.getCurrentContext();
	    	Geocoder geocoder = new Geocoder(context, Locale.getDefault());
	    	try {
	    		// Asks for at most one address, so the first entry is the only candidate.
	    		List <Address> listAddresses = geocoder.getFromLocation(latitude, longitude, 1);
	    		// No address is known for this location
	    		if (listAddresses == null || listAddresses.isEmpty()) {
	    			return null;
	    		}
	    		Address address = listAddresses.get(0);
	            return address.getCountryCode();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	// Reached when there is no RegisterView or the lookup threw an IOException.
    	return null;
    }
}
