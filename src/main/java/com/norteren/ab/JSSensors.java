/*
 * Forwards Android sensor readings to the page: JavaScript enables sensor types by number, and
 * each reading or accuracy change is sent as JSON through the web view's fireEvent. Enabled
 * sensors are kept in a map so they can be unregistered on activity pause and registered again on
 * resume, which only happens when the activity provides activity events. The methods that change
 * the map or registrations are synchronized on the instance.
 */
package com.norteren.ab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSSensors implements SensorEventListener, ActivityEventListener {
    final private AdvancedWebView webView;
    /**
     * Maps each sensor type number JavaScript enabled to the default sensor of that type.
     */
    private final HashMap<Integer,Sensor> enabledSensors = new HashMap();

    /**
     * The web view must be an AdvancedWebView, or the cast throws ClassCastException.
     */
    public JSSensors( WebView webview ) {
        this.webView = (AdvancedWebView)webview;
        Activity activity = Utils.toActivity(this.webView.getContext());
        if ( activity instanceof ActivityEventProvider )
            ((ActivityEventProvider)activity).addActivityEventListener(this);
        sensorManager = (SensorManager)webView.getContext().getSystemService(Context.SENSOR_SERVICE);
    }

    private final SensorManager sensorManager;

    @JavascriptInterface
    /**
     * Enables a sensor, provided the sensor type.
     * Returns true if a sensor is available, false otherwise.
     */
    public synchronized boolean enableSensor( int sensorType ) {
        // An already enabled type returns true without registering again. A new sensor is
        // registered at once only while active; otherwise onActivityResume registers it.
        boolean res = true;
        Sensor sensor = enabledSensors.get(sensorType);
        if ( sensor == null ) {
            sensor = sensorManager.getDefaultSensor(sensorType);
            if ( sensor == null )
                res = false;
            else {
                enabledSensors.put(sensorType, sensor);
                if (active)
                    sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        return res;
    }

    @JavascriptInterface
    public synchronized void disableSensor( int sensorType ) {
        // Removing the entry also keeps a later resume from registering it again.
        Sensor sensor = enabledSensors.remove(sensorType);
        if ( sensor != null )
            sensorManager.unregisterListener(this, sensor);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            // Payload shape: {"accuracy":3,"timestamp":...,"values":[x,y,z],"sensor":1}; JSON or
            // delivery failures are dropped.
            JSONObject jo = new JSONObject();
            jo.put( "accuracy", event.accuracy );
            jo.put( "timestamp", event.timestamp );
            JSONArray ja = new JSONArray();
            for ( int i=0; i<event.values.length; i++ )
                ja.put(i,event.values[i]);
            jo.put( "values", ja );
            jo.put( "sensor", event.sensor.getType() );
            webView.fireEvent( "onSensorChanged", jo.toString() );
        } catch ( Throwable ex ) {
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("accuracy", accuracy);
            jo.put("sensor", sensor.getType());
            webView.fireEvent( "onSensorAccuracyChanged", jo.toString() );
        } catch ( Throwable ex ) {
        }
    }

    /**
     * False until the first resume callback, so enableSensor before then only records the sensor.
     */
    private boolean active;

    @Override
    public synchronized void onActivityPause(Activity activity) {
        // Unregisters all sensors but keeps the map, so resume restores the same set.
        sensorManager.unregisterListener(this);
        active = false;
    }

    @Override
    public synchronized void onActivityResume(Activity activity) {
        active = true;
        Iterator<Sensor> it = enabledSensors.values().iterator();
        for ( ; it.hasNext(); )
            sensorManager.registerListener( this, it.next(), SensorManager.SENSOR_DELAY_NORMAL );
    }

    @Override
    public void onActivityDestroy(Activity activity) {

    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {

    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {

    }
}
