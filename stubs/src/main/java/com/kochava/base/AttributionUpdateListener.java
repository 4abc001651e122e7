// Stand-in for the Kochava tracker SDK (not served here): the attribution listener.
package com.kochava.base;

import org.json.JSONException;

public interface AttributionUpdateListener {
    /** Called with the attribution as a JSON object text. */
    void onAttributionUpdated(String attribution) throws JSONException;
}
