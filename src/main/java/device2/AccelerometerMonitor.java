/*
 * Singleton that takes an accelerometer reading on demand and keeps a short history of readings as
 * text. sample registers the listener, polls until onSensorChanged sets hasReading or about one
 * second passes, formats the latest three axis values, then unregisters and resets the flag.
 * recordSample appends that text to history, and getHistoryString joins the newest entries.
 * register and unregister keep a count, so the listener stays attached to the SensorManager only
 * while a sample is in progress.
 */
package device2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class AccelerometerMonitor implements SensorEventListener {
    public SensorManager sensorManager = null;
    public int listenerCount;
    public int hasReading = 0;
    public float[] lastValues = new float[3];
    public List<String> history = new ArrayList<String>();
    public static AccelerometerMonitor instance;

    /**
     * A failure to get the SensorManager is swallowed and leaves it null. register and unregister
     * then do nothing, and sample waits out its full timeout and returns the starting values,
     * "0.0,0.0,0.0".
     */
    public AccelerometerMonitor(Context context){
        Context applicationContext = context.getApplicationContext();
        if (null != applicationContext){
            try{
                sensorManager = (SensorManager)applicationContext.getSystemService(Context.SENSOR_SERVICE);
            }catch (Throwable ignored){
            }
        }
    }

    /**
     * The context is used only on the first call; later calls return the existing instance,
     * whatever context they pass.
     */
    public static AccelerometerMonitor getInstance(Context context){
        if (instance == null) {
            synchronized (AccelerometerMonitor.class) {
                if (instance == null) {
                    instance = new AccelerometerMonitor(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        lastValues = sensorEvent.values;
        hasReading = 1;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        
    }

    public String sample(){
        String result = null;
        try{
            register();
            synchronized (this) {
                int time = 0;
                // onSensorChanged does not notify, so this polls every 100 ms, at most 10 times,
                // giving up after about one second.
                while (hasReading == 0 && time < 10) {
                    time++;
                    this.wait(100);
                }
            }
        }catch (Throwable e){
        }
        try {
            // One decimal place: an axis value of 9.81 becomes "9.8", giving text such as
            // "9.8,0.1,-0.3".
            DecimalFormat oneDecimal = new DecimalFormat("0.0");
            result = oneDecimal.format(lastValues[0])
                    + "," + oneDecimal.format(lastValues[1])
                    + "," + oneDecimal.format(lastValues[2]);
        }catch (Throwable ignored){
        }
        unregister();
        // Cleared so the next sample waits for a fresh event instead of reusing this one.
        hasReading = 0;
        return result;
    }

    public void recordSample(){
        String code = sample();
        if (code == null) {
            return;
        }
        history.add(code);
        try {
            int size = history.size();
            // Once history passes 20 entries, it is cut to its newest 10: with 21 entries, indices
            // 11 to 20 are kept.
            if (size > 20) {
                List<String> sub = new ArrayList<String>(history.subList(size - 10, size));
                history.clear();
                history = sub;
            }
        }catch (Throwable ignored){
        }
    }

    public synchronized String getHistoryString(){
        String result = "";
        int size = history.size();
        if (size<=0){
             return "";
        }else if (size==1){
            return history.get(0);
        }else {
            try {
                // Only the newest 10 entries are joined, separated by '|'; the substring call
                // drops the trailing separator.
                int fromIndex = size-10;
                if (fromIndex <= 0){
                    fromIndex = 0;
                }
                List<String> sub = history.subList(fromIndex, size);
                for (int i=0; i<sub.size(); i++){
                    result += sub.get(i) + "|";
                }
                result = result.substring(0, result.length()-1);
            }catch (Throwable ignored){
            }
            return result;
        }
    }

    public final synchronized void register(){
        try {
            if (null == sensorManager){
                return;
            }
            // Only the first registration attaches to the sensor; if registerListener refuses, the
            // count is left unchanged.
            if (listenerCount == 0) {
                Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                if (sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)) {
                } else {
                    return;
                }
            }
            listenerCount++;
        }catch (Exception e){
        }
    }

    public final synchronized void unregister() {
        try {
            if (null == sensorManager){
                return;
            }
            listenerCount--;
            if (listenerCount == 0) {
                sensorManager.unregisterListener(this);
            }
        }catch (Exception e){
        }
    }

}
