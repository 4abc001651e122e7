/*
 * Turns each Kochava attribution update into a pair of network and campaign strings and offers it
 * to the result channel. onAttributionUpdated parses the text as a JSON object. Text that is not a
 * JSON object throws JSONException to the caller, and null fails the not-null check before any
 * parsing.
 */
package app.attribution;

import com.kochava.base.AttributionUpdateListener;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import org.json.JSONException;
import kotlinx.coroutines.channels.Channel;
import org.json.JSONObject;
import kotlinx.coroutines.channels.Channel;

/**
 * Listener for Kochava SDK attribution update.
 *
 * @property repository Associated attribution manager
 * @property channel Result channel
 */
public final class KochavaAttributionListener implements AttributionUpdateListener {

  public final KochavaAttributionSource repository;

  public final Channel channel;

  @Override
  public final void onAttributionUpdated(final String attribution) throws JSONException {
    Intrinsics.checkNotNullParameter(attribution, "attribution");
    JSONObject json = new JSONObject(attribution);
    // optString gives an empty string for a missing key, so neither half of the pair is null in
    // that case.
    String network = json.optString("network");
    String campaign = json.optString("campaign");
    // offer never suspends; when the channel has no room it returns false and this pair is not
    // delivered.
    channel.offer(new Pair<>(network, campaign));
  }

  public KochavaAttributionListener(KochavaAttributionSource repository, Channel channel) {
    this.repository = repository;
    this.channel = channel;
  }
}
