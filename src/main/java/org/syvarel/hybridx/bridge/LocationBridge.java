/*
 * Turns the page's "locate", "startLocate" and "stopLocate" commands into LocationManager requests
 * and reports each fix by calling a named global JavaScript function. Each command is posted to
 * the WebView's queue, and providers are then tried in the order GPS, network, passive. With GPS,
 * the first satellite-status event counts satellites with a nonzero signal-to-noise ratio, and
 * with fewer than four it swaps GPS for network or passive updates. The start methods set the four
 * fields, and the listener callbacks read them, so a new request replaces the old callback and
 * mode.
 */
package org.syvarel.hybridx.bridge;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import java.util.Locale;

import org.json.JSONObject;
import org.syvarel.hybridx.HybridBridge;
import org.syvarel.hybridx.StringRes;

import pub.devrel.easypermissions.EasyPermissions;

public class LocationBridge extends HandlerBase implements GpsStatus.Listener, LocationListener {
    /**
     * True only after startLocate; notifyLocation reads it to decide whether to unregister after
     * the first fix and whether to leave the JavaScript function defined.
     */
    private boolean continuous;
    /**
     * Minimum distance in meters between updates: 1000 for a single fix and at least 1 in
     * continuous mode, reused when onGpsStatusChanged falls back to another provider.
     */
    private float minDistance;
    /**
     * Name of the global JavaScript function to call; each new request overwrites it, so only the
     * latest request hears results.
     */
    private String callbackId;
    /**
     * Reset to false whenever the GPS status listener is added, so the satellite check runs once
     * per request.
     */
    private boolean gpsFixed;

    public LocationBridge(Activity activity, WebView webView, HybridBridge.HostCallback callbackHandler) {
        super(activity, webView, callbackHandler);
    }

    @Override
    public void handleAction(String cmd, JSONObject param) {
        if ("locate".equals(cmd)) {
            if (param == null)
                return;
            String cb = param.optString("callback");
            locate(cb);
        } else if ("startLocate".equals(cmd)) {
            if (param == null)
                return;
            // The value is used as the minimum distance in meters between updates, not as an
            // accuracy bound; startContinuousLocate raises it to 1 when it is lower.
            float distance = (float) param.optDouble("accuracy");
            String cb = param.optString("callback");
            startLocate(distance, cb);
        } else if ("stopLocate".equals(cmd)) {
            stopLocate();
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        // Posted so the script runs on the WebView's thread, after commands already queued there.
        webView.post(() -> notifyLocation(location));
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onGpsStatusChanged(int event) {
        if (GpsStatus.GPS_EVENT_SATELLITE_STATUS == event) {
            // Status events can still be queued after the listener is removed; gpsFixed drops
            // every event after the first.
            if (gpsFixed)
                return;
            gpsFixed = true;

            if (activity == null) {
                return;
            }

            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                return;
            }

            locationManager.removeGpsStatusListener(this);

            // Passing null makes the call return a new GpsStatus object to read the satellites
            // from.
            GpsStatus gs = locationManager.getGpsStatus(null);
            int max = gs.getMaxSatellites();

            // Count satellites with a usable signal, stopping once the count exceeds the maximum
            int count = 0;
            // Example: a maximum of 32 and twelve satellites, three of them with nonzero SNR,
            // gives count 3, which is below 4, so GPS is abandoned.
            for (GpsSatellite satellite : gs.getSatellites()) {
                if (count > max)
                    break;
                if (satellite.getSnr() != 0)
                    count++;
            }
            Log.d("XLocationManager", "Found valid satellites: " + count);
            // With too few satellites for a fix, GPS updates are dropped and network, else
            // passive, updates are requested with the same 1000 ms interval and minDistance; with
            // neither provider enabled the page gets a failure.
            if (count < 4) {
                locationManager.removeUpdates(this);
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, minDistance, this);
                } else if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000, minDistance, this);
                } else if (callbackId != null && !callbackId.isEmpty()) {
                    webView.post(this::notifyFailure);
                }
            }

        }
    }

    @Override
    public String invoke(String cmd, JSONObject param) {
        // There are no synchronous commands; every request goes through handleAction.
        return null;
    }

    private void locateOnce(String cb) {
        if (activity == null) {
            return;
        }

        String[] perms = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION };

        // Without both permissions, the permission request is made with code 1 and this request
        // ends here without calling the callback, so the page must call locate again once access
        // is granted.
        if (!EasyPermissions.hasPermissions(activity, perms)) {
            EasyPermissions.requestPermissions(activity, activity.getString(StringRes.location_permission_rationale),
                    1, perms);
            return;
        }

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }

        // The same listener object serves both modes, so earlier GPS status and update
        // registrations are cleared before a new request starts.
        locationManager.removeGpsStatusListener(this);
        locationManager.removeUpdates(this);

        continuous = false;
        // A large distance suits a single fix, since only the first update is used.
        minDistance = 1000;
        callbackId = cb;

        boolean provider = false;
        // Only GPS adds the satellite-status check, and each provider is asked for updates no more
        // than once per 1000 ms.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = true;
            gpsFixed = false;
            locationManager.addGpsStatusListener(this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, minDistance, this);
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = true;
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, minDistance, this);
        } else if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            provider = true;
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000, minDistance, this);
        }
        // When no provider is enabled, the function is called once with false and then set to
        // undefined.
        if (!provider && callbackId != null && !callbackId.isEmpty()) {
            String js = String.format(Locale.US, "javascript:(function(){if(typeof %s ==='function'){%s(false);%s=undefined;}})();", cb, cb, cb);
            webView.evaluateJavascript(js, null);
        }
    }

    private void startContinuousLocate(final float distance, String cb) {
        if (activity == null) {
            return;
        }
        String[] perms = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
        // Only Android 10 grants background location together with foreground location.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
            perms = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION };

        if (!EasyPermissions.hasPermissions(activity, perms)) {
            EasyPermissions.requestPermissions(activity, activity.getString(StringRes.location_permission_rationale),
                    1, perms);
            return;
        }

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }

        locationManager.removeGpsStatusListener(this);
        locationManager.removeUpdates(this);

        continuous = true;
        minDistance = distance;
        // Example: an accuracy of 0.5 becomes 1.0, while 25 stays 25.
        if (minDistance < 1.0f) {
            minDistance = 1.0f;
        }

        callbackId = cb;

        boolean provider = false;
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = true;
            gpsFixed = false;
            locationManager.addGpsStatusListener(this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, minDistance, this);
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = true;
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, minDistance, this);
        } else if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            provider = true;
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000, minDistance, this);
        }
        if (!provider && callbackId != null && !callbackId.isEmpty()) {
            String js = String.format(Locale.US, "javascript:(function(){if(typeof %s ==='function'){%s(false);%s=undefined;}})();", cb, cb, cb);
            webView.evaluateJavascript(js, null);
        }
    }

    /**
     * Removes both registrations but leaves the fields and the JavaScript function as they are.
     */
    private void stopLocation() {
        if (activity == null) {
            return;
        }
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        locationManager.removeGpsStatusListener(this);
        locationManager.removeUpdates(this);
    }

    private void notifyLocation(Location location) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }

        // A single fix unregisters at once, so later updates cannot call the function again.
        if (!continuous) {
            locationManager.removeGpsStatusListener(this);
            locationManager.removeUpdates(this);
        }

        if (callbackId != null && !callbackId.isEmpty()) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            Log.d("XLocationManager", "Location Changed: latitude=" + latitude + " longitude=" + longitude);
            String js;
            // Continuous mode keeps the function defined for further fixes; a single fix sets it
            // to undefined afterwards.
            if (continuous) {
                js = "javascript:(function(){if(typeof %s ==='function'){%s(true," + latitude + ","
                        + longitude + ");}})();";
            } else {
                js = "javascript:(function(){if(typeof %s ==='function'){%s(true," + latitude + ","
                        + longitude + ");%s=undefined;}})();";
            }
            // String.format ignores the third argument when the continuous template has only two
            // placeholders; the coordinates were already joined in using Double's dot notation.
            js = String.format(Locale.US, js, callbackId, callbackId, callbackId);
            webView.evaluateJavascript(js, null);
        }
    }

    /**
     * Reads callbackId when the posted task runs, then calls that function with false and clears
     * it.
     */
    private void notifyFailure() {
        String js = String.format(Locale.US, "javascript:(function(){if(typeof %s ==='function'){%s(false);%s=undefined;}})();", callbackId, callbackId, callbackId);
        webView.evaluateJavascript(js, null);
    }

    /**
     * Defers locateOnce to the WebView's queue, so the permission check and the LocationManager
     * calls run on its thread; without a WebView nothing happens.
     */
    private void locate(final String cb) {
        if (webView == null) {
            return;
        }
        webView.post(() -> locateOnce(cb));
    }

    private void startLocate(final float distance, final String cb) {
        if (webView == null) {
            return;
        }
        webView.post(() -> startContinuousLocate(distance, cb));
    }

    private void stopLocate() {
        if (webView == null) {
            return;
        }
        webView.post(this::stopLocation);
    }
}
