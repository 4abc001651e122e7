/*
 * Singleton that reads the battery level and charging source from the sticky battery-changed
 * broadcast, and keeps a short history of combined status codes. getStatusCode packs both readings
 * into one number, and recordStatus appends it to history, trimming as it goes. getHistoryString
 * joins the newest entries with commas.
 */
package device2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.List;

public class BatteryMonitor {
    public Context context = null;

    public List<String> history = new ArrayList<String>();
    public static BatteryMonitor instance;

    public BatteryMonitor(Context context){
        this.context = context;
    }

    public static BatteryMonitor getInstance(Context context){
        if (instance == null) {
            synchronized (BatteryMonitor.class) {
                if (instance == null) {
                    instance = new BatteryMonitor(context);
                }
            }
        }
        return instance;
    }

    public int getBatteryLevel(){
        // Registering a null receiver only returns the last sticky battery broadcast, or null when
        // there is none.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) {
            return -1;
        }

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);     // -1 means get but failed
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        float percent =  (float)level / scale;
        // Example: level 1 of scale 3 gives 0.3333 * 1000 = 333.3, rounded to 333, then integer
        // division by 10 gives 33.
        return Math.round(percent * 100 * 10) / 10;    // percent, 0 to 100
    }

    public int getPluggedState(){
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) {
            return -1;
        }
        return intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);         // -1 means get but failed
    }

    @SuppressLint("DefaultLocale")
    public String getStatusCode(){
        int plugged;
        int level;
        try{
            synchronized (this) {
                plugged = getPluggedState();
                level = getBatteryLevel();
            }
        }catch (Exception e){
            return -10001 + "";
        }
        // Code is plugged * 10000 + level: plugged 2 at 57 percent gives "20057". With no
        // broadcast, both readings are -1, giving "-10001", the same text as the exception case.
        return "" + (plugged * 10000 + level);
    }

    public void recordStatus(){
        String code = getStatusCode();
        if (code == null) {
            return;
        }
        history.add(code);
        try {
            int size = history.size();
            // Past 20 entries, history is cut to its newest 10, the same rule AccelerometerMonitor
            // uses.
            if (size > 20) {
                List<String> sub = new ArrayList<String>(history.subList(size-10, size));
                history.clear();
                history = sub;
            }
        }catch (Throwable e){
        }
    }

    public synchronized String getHistoryString(){
        String result = "";
        int size = history.size();
        if (size <= 0){
            return "";
        }else if (size==1){
            return history.get(0);
        }else {
            try {
                // Joins at most the newest 10 codes with commas, then drops the trailing comma.
                int fromIndex = size-10;
                if (fromIndex <= 0){
                    fromIndex = 0;
                }
                List<String> sub = history.subList(fromIndex, size);
                for (int i=0; i<sub.size(); i++){
                    result += sub.get(i) + ",";
                }
                result = result.substring(0, result.length()-1);
            }catch (Throwable ignored){
            }
            return result;
        }
    }

}
