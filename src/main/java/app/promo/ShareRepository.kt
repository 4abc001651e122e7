/*
 * Supplies the share screen with its data: a ranked list of share targets, an invitation deep link
 * and the user's invitation info. The constructor launches a main-thread coroutine that wires two
 * MediatorLiveData sources. App list changes are filtered and ranked. Each connectivity change
 * starts a background loop that builds a long link and then a short Firebase Dynamic Link, backing
 * off between failed steps. queryInvitationInfo fetches invitation info and, on success, starts
 * loopInvitationInfo to refresh it every 12 hours; both feed saveInvitationInfo, which posts
 * invitee increases separately. AtomicBoolean flags stop overlapping link builds, queries and
 * refresh loops, and getInstance keeps a single shared instance.
 */
package app.promo

import android.content.Context
import android.net.Uri
import android.provider.Telephony
import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.data.AppPreferences
import app.data.Injection
import app.data.MemoryDataProvider
import app.home.AppsRepository
import app.lock.InstanceLock
import app.net.NetworkRepository
import app.network.LocationStore
import app.promo.api.InvitationApi
import com.free.vpn.mango.proxy.unblock.R
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.home.model.AppInfo
import com.miderex.mangovpn.slider.model.InvitationInfo
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import retrofit2.Response

/**
 * Repository used for data related operations.
 */
class ShareRepository(appsRepository: AppsRepository,
                      email: AppInfo, copyLink: AppInfo, more: AppInfo,
                      private val network: NetworkRepository,
                      private val api: InvitationApi
) {
  /**
   * Fixed entries appended after the matched share apps, always in the order email, copy link,
   * more.
   */
  private val emailApp = email
  private val copyLinkApp = copyLink
  private val moreApp = more

  /**
   * Holds at most MAX_APP_SIZE installed apps from SHARE_PACKAGES in list order, followed by the
   * three fixed entries; with three listed apps installed, it holds two of them plus the three
   * fixed ones, five entries in all.
   */
  private val appsLiveData: MediatorLiveData<List<AppInfo>> = MediatorLiveData()
  /**
   * The explicit getDeepLinkLiveData() function would clash on the JVM with this property's
   * generated getter, so the getter is given another name.
   */
  @get:JvmName("deepLinkLiveDataValue")
  val deepLinkLiveData: MediatorLiveData<Uri> = MediatorLiveData()

  @get:JvmName("invitationLiveDataValue")
  val invitationLiveData: MutableLiveData<InvitationInfo> = MutableLiveData()
  /**
   * Receives copies whose invitees field holds only the increase, while invitationLiveData
   * receives the totals.
   */
  private val invitationUpdates: MutableLiveData<InvitationInfo> = MutableLiveData()

  /**
   * isBuildingLink marks a running build loop; isLinkReady turns true once a short link is
   * obtained, making later connectivity events exit right away.
   */
  private var isBuildingLink = AtomicBoolean(false)
  private var isLinkReady = AtomicBoolean(false)
  private var shortLink: Uri? = null
  private var longLink: Uri? = null
  /**
   * Indexes powerBase, whose values are retry delays in seconds; the index is raised before each
   * wait, so the first wait is 4 s, then 8 s, up to a cap of 128 s.
   */
  private var powerIndex = 0
  private val powerBase                 = arrayListOf(2, 4, 8, 16, 32, 64, 128)
  private var shortLinkBuilder: DynamicLink.Builder? = null
  private var shareMessage: String? = null

  init {
    // MediatorLiveData.addSource has to be called on the main thread, which is why this runs on
    // Dispatchers.Main.
    GlobalScope.launch (Dispatchers.Main) {
      appsLiveData.addSource(appsRepository.getAppsLiveData()) { appList ->
        val shareApps = appList?.filter { SHARE_PACKAGES.contains(it.packageName) }
            ?.sortedBy { SHARE_PACKAGES.indexOf(it.packageName) }

        // A null app list yields a null result, so nothing is appended and null is posted.
        val result = shareApps?.take(MAX_APP_SIZE)?.toMutableList()
        result?.add(emailApp)
        result?.add(copyLinkApp)
        result?.add(moreApp)

        appsLiveData.postValue(result)
      }

      // Each connectivity emission launches its own IO job, and any short link saved earlier is
      // posted first, so observers get a link before any building starts.
      deepLinkLiveData.addSource(network.connectedLive) { connected ->
        GlobalScope.launch(Dispatchers.IO) {
          AppPreferences.getShareLink()?.let {
            deepLinkLiveData.postValue(Uri.parse(it))
          }

          // Only one run builds the link; it keeps the flag through its retries.
          if (!isBuildingLink.compareAndSet(false, true)) return@launch
          // Builds the long link first, then the short link, waiting longer after each failed step
          while (true) {
            // connected is the value captured for this emission; when it is false, a later
            // emission starts a fresh job once this one has released the flag.
            if (connected != true || isLinkReady.get()) {
              isBuildingLink.set(false)
              return@launch
            }

            // Throws if the application context is null; a missing advertising id becomes an empty
            // campaign value.
            val shortLinkBuilder = shortLinkBuilder ?: createShortLinkBuilder(AppApplication.ctx()!!, LocationStore.advertisingId ?: "")
            if (longLink == null) {
              // buildDynamicLink assembles the long link locally, without a network call.
              longLink = shortLinkBuilder.buildDynamicLink().uri
              longLink?.let { deepLinkLiveData.postValue(it) }
            }

            if (longLink == null) {
              powerIndex =  if(powerIndex < powerBase.size -1) powerIndex+1 else powerBase.size -1
              delay(powerBase[powerIndex] * 1000L)
              continue
            }

            if (shortLink == null) {
              // Suspends until one of the Firebase callbacks delivers a link or null.
              shortLink = fetchShortLink(shortLinkBuilder)
              shortLink?.apply {
                AppPreferences.saveShareLink(this.toString())
                deepLinkLiveData.postValue(this)
                // After this, the next pass through the loop exits at the connectivity and
                // readiness check.
                isLinkReady.compareAndSet(false, true)
                isBuildingLink.set(false)
              }
            }

            if (shortLink == null) {
              powerIndex =  if(powerIndex < powerBase.size -1) powerIndex+1 else powerBase.size -1
              delay(powerBase[powerIndex] * 1000L)
            }
          }
        }
      }
    }
  }

  /**
   * The latest body received; it is kept when later requests fail, so the refresh loop posts it
   * again.
   */
  private var invitationInfo: InvitationInfo? = null
  private var isQuerying = AtomicBoolean(false)
  private var isLooping = AtomicBoolean(false)
  /**
   * 12 × 60 × 60 × 1000 = 43,200,000 ms.
   */
  private val refreshIntervalMs : Long = (12 * 60 * 60 * 1000L)
  /**
   * When null, requests send "{}" as the share data.
   */
  private var requestBody: String? = null

  fun getAppsLiveData(): LiveData<List<AppInfo>> = appsLiveData

  fun getDeepLinkLiveData(): MediatorLiveData<Uri> = deepLinkLiveData

  /** The user's own invitation code, once the invitation info has arrived. */
  val invitationCode: String?
    get() = invitationInfo?.invitationCode

  fun getShareMessage() : String? {
    return shareMessage
  }

  fun getShareLinkText() : String {
    return AppApplication.ctx()!!.getString((R.string.share_link_text))
  }

  /**
   * The capacity-1 channel lets a callback offer its result without suspending, and a failure is
   * offered as null, so receive gets a value on either outcome.
   */
  suspend fun fetchShortLink(shortLinkBuilder: DynamicLink.Builder) : Uri? {
    val channel = Channel<ShortDynamicLink?>(1)
    shortLinkBuilder.buildShortDynamicLink()
      .addOnSuccessListener { channel.offer(it) }
      .addOnFailureListener { channel.offer(null) }
    var uri: Uri? = null
    val shortDynamicLink = runBlocking { channel.receive() }
    shortDynamicLink?.shortLink?.let { uri = it }
    return uri
  }

  /**
   * Only one loop runs at a time. It waits a full interval before its first request because the
   * query that started it has just posted. It stops and clears its flag on any response code of
   * 400 or more, while a null response keeps it looping with the previous info.
   */
  suspend fun loopInvitationInfo() {
    when {
      isLooping.compareAndSet(false, true) -> {}
      else -> { return }
    }
    delay(refreshIntervalMs)
    while (true) {
      val shareData = requestBody ?: "{}"
      val resp = apiGetUserInvitationInfo(shareData)
      if (resp != null) {
        if (resp.body() != null) {
          invitationInfo = resp.body()
        }
        if (resp.code() >= 400) {
          isLooping.set(false)
          return
        }
      }

      val info = invitationInfo
      if (info != null) {
        invitationLiveData.postValue(info)
        saveInvitationInfo(info)
      }
      delay(refreshIntervalMs)
    }
  }

  /**
   * An empty permanent observer keeps deepLinkLiveData active, which MediatorLiveData needs before
   * it observes connectivity; link building therefore runs even while no screen observes it.
   */
  fun preload() {
    GlobalScope.launch(Dispatchers.Main) {
       deepLinkLiveData.observeForever { }
    }
  }

  /**
   * Returns null when another query is in progress or an exception is thrown. It returns the raw
   * response on a code of 400 or more or on a missing body, and a 404 error when the server
   * reports failure. Otherwise it posts the info, starts the refresh loop and returns the
   * response.
   */
  suspend fun queryInvitationInfo(): Response<InvitationInfo>? {
    when {
      isQuerying.compareAndSet(false, true) -> {}
      else -> { return null}
    }
    val shareData = requestBody ?: "{}"
    try {
      var resp = apiGetUserInvitationInfo(shareData)

      if (resp != null) {
        if (resp.body() != null) {
          invitationInfo = resp.body()
        }
        if (resp.code() >= 400 || resp.body() == null) return resp
      }

      val info = invitationInfo
      if (info != null) {
        when {
          !info.isSuccess -> {
            // Turns a reply without success into an error response, so callers can treat it like
            // an HTTP failure.
            resp = Response.error(404, okhttp3.internal.EMPTY_RESPONSE)
          }
          else -> {
            if (TextUtils.isEmpty(info.invitationCode)) {
              info.invitationCode = info.invitationCode
            }
            invitationLiveData.postValue(info)
            // The loop returns at once if one is already running, so repeated successful queries
            // do not stack loops.
            GlobalScope.launch(Dispatchers.IO) { loopInvitationInfo() }
            saveInvitationInfo(info)
          }
        }
      }
      return resp
    } catch (e: Exception) {
      return null
    } finally {
      // Runs on every exit, early returns included, so a later query is never locked out.
      isQuerying.set(false)
    }
  }

  /**
   * The stored invitee count is updated whenever it changes. For the notice, a copy's invitees
   * field holds the increase. For example, a previous count of 3 and a new count of
   * 5 posts invitees = 2. The notice is posted only while at most 5 notices have been counted.
   */
  private fun saveInvitationInfo(info: InvitationInfo) {
    val preferences = AppPreferences
    val previousNumInvitees = preferences.getInviteeCount()
    if (previousNumInvitees != info.invitees) {
      preferences.setInviteeCount(info.invitees)
    }
    // A negative count is stored, but no notice is posted for it.
    if (previousNumInvitees != info.invitees && info.invitees >= 0) {
      val memoryDataProvider = MemoryDataProvider
      if (memoryDataProvider.isInviteNoticeEnabled()
        && preferences.getInviteNoticeCount() <= 5) {
        // The notice gets a copy holding the increase; info itself was posted with the total.
        val update = info.copy()
        // When the previous count is 0 or less, the full count is kept; for example, going from 0
        // to 4 posts invitees = 4.
        if (previousNumInvitees > 0) update.invitees -= previousNumInvitees
        invitationUpdates.postValue(update)
      }
    }
  }

  /**
   * The loop condition allows a single attempt, which is bounded by a 10 s timeout. Exceptions,
   * timeouts included, are caught, so the result is null unless a response arrived.
   */
  private suspend fun apiGetUserInvitationInfo(shareData: String): Response<InvitationInfo>? {
    var i = 1
    val startTime = System.currentTimeMillis()
    var now = System.currentTimeMillis()
    var lastError: Exception? = null
    var resp: Response<InvitationInfo>? = null
    while (i <= 1 && now <= startTime + 10000) {
      if (lastError is UnknownHostException) {
        delay(i * 1000L)
      } else if (lastError != null) {
        delay(1000L)
      }
      try {
        val result = withTimeout(10000L) {
          api.getUserInvitationInfo(shareData) }
        // For example, code 200 with a body is returned at once, 500 is returned at once, and 204
        // without a body is kept and returned after the loop.
        if ((result?.code() ?: 0) <= 400 && result?.body() == null) {
          resp = result
        } else {
          return result
        }
      } catch (t: Exception) {
        lastError = t
      }

      i++
      now = System.currentTimeMillis()
    }
    return resp
  }

  /**
   * The builder is cached, so every later call reuses the first context's host and the first
   * advertising id as campaign.
   */
  private fun createShortLinkBuilder(context: Context, adId: String): DynamicLink.Builder {
    if (shortLinkBuilder != null) return shortLinkBuilder!!

    val builder = FirebaseDynamicLinks.getInstance().createDynamicLink()
      .setLink(Uri.parse("https://" + context.getString(R.string.deep_link_host) + "?s=mango_vpn_share"))
      .setDomainUriPrefix("https://share.example")
      .setAndroidParameters(DynamicLink.AndroidParameters.Builder(context.packageName)
        .setMinimumVersion(0).build())
      .setGoogleAnalyticsParameters(DynamicLink.GoogleAnalyticsParameters.Builder()
        .setSource("mango_vpn_share").setMedium("share").setCampaign(adId).build())
      .setSocialMetaTagParameters(DynamicLink.SocialMetaTagParameters.Builder()
        .setTitle("Install Mango VPN").setDescription("Enjoy Faster Server!")
        .setImageUrl(Uri.parse("https://media.example/static/img/share_img.png")).build())
    shortLinkBuilder = builder
    return shortLinkBuilder!!
  }

  fun getInvitationLiveData() : MutableLiveData<InvitationInfo> {
    return invitationLiveData
  }
  fun getInvitationUpdates() : MutableLiveData<InvitationInfo> {
    return invitationUpdates
  }

  companion object {
    /**
     * Caps how many matched apps from SHARE_PACKAGES appear before the fixed entries.
     */
    private const val MAX_APP_SIZE = 2
    var TAG = "ShareRepository"
      private set
    /**
     * Position in this list sets the display rank; earlier entries come first.
     */
    private val SHARE_PACKAGES = arrayListOf("com.facebook.katana", "com.whatsapp",
                                             "com.facebook.messenger", "jp.naver.line.android",
                                             "com.imo.android.imous",
                                             "org.telegram.messenger", "com.Shareitapplication.shareit",
                                             "com.twitter.android")
    private var instance: ShareRepository? = null

    fun getInstance(): ShareRepository {
      if (instance == null) {
        // Double-checked locking on a shared lock class, so concurrent first calls create only one
        // repository.
        synchronized(InstanceLock::class.java) {
          if (instance == null) {
            val applicationContext = AppApplication.ctx()!!
            val defaultSmsAppPackageName = Telephony.Sms.getDefaultSmsPackage(applicationContext)
            val emailApp = AppInfo.createEmailAppInfo(applicationContext)
            val copyLinkApp = AppInfo.createCopyLinkAppInfo(applicationContext)
            val moreApp = AppInfo.createMoreAppInfo(applicationContext)
            instance = ShareRepository(AppsRepository.getInstance(), emailApp, copyLinkApp, moreApp,
                                       NetworkRepository.getInstance(),
                                       Injection.createApi(InvitationApi::class.java))
            // Appended after construction and only once, so the default SMS app ranks after every
            // listed package.
            SHARE_PACKAGES.add(defaultSmsAppPackageName)
          }
        }
      }
      return instance!!
    }
  }
}
