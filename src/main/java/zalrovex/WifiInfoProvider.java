package zalrovex;

import android.net.wifi.WifiInfo;

/**
 * Handed by ZalroVexManager.getInstance to the SDK factory along with the context.
 */
public interface WifiInfoProvider {
    WifiInfo getWifiInfo();
}
