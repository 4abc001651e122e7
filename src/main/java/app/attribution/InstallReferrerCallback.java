package app.attribution;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.channels.Channel;

/**
 * Callback for Google Play Referrer
 *
 * @property repository Install referrer repository
 * @property client Google play install referrer API instance
 * @property channel Result channel
 */
public final class InstallReferrerCallback implements InstallReferrerStateListener {

  public final InstallReferrerSource repository;

  public final InstallReferrerClient client;

  public final Channel channel;

  @Override
  public void onInstallReferrerSetupFinished(final int response) {
    // Runs on GlobalScope, so the fetch is not cancelled with any caller. The 2 is the
    // default-argument mask, which leaves the start mode at its default.
    kotlinx.coroutines.BuildersKt.launch$default(GlobalScope.INSTANCE, Dispatchers.getMain(), null, new ReferrerFetchCoroutine(this, response, null), 2,
        null);
  }

  @Override
  public void onInstallReferrerServiceDisconnected() {
    // A disconnect pushes null, so a receiver waiting on the channel resumes with no referrer
    // rather than hanging.
    channel.offer(null);
  }

  public InstallReferrerCallback(InstallReferrerSource repository, InstallReferrerClient client,
      Channel channel) {
    this.repository = repository;
    this.client = client;
    this.channel = channel;
  }
}
