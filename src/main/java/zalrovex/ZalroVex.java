package zalrovex;

import java.util.HashMap;

/**
 * The instance in use is whatever ZalroVexManager.getInstance created on first call.
 */
public interface ZalroVex {
    String pullSg();

    String pullVer(String value);

    void reportNow(String event);

    void setCustomInfo(HashMap<String, Object> customInfo);

    void setParams(String key, String value);
}
