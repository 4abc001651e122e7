/*
 * Logs the calling thread and then asks the analysis repository to count an SDK initialisation. It
 * skips this when the package name's digest appears in BuryingPoint.defaultTags; the digest is
 * lowercased with the English locale, so the match does not depend on the device locale.
 */
package analysis

import carrier.config.DeviceStore
import qd.AndroidNetHelper
import java.util.Locale

class SdkInitCountTrack {

    object SdkInitCountLog : Function0<String> {
        override fun invoke(): String {
            return "sdkInitCount analysis thread id=" + Thread.currentThread().getId()
        }
    }

    suspend fun sdkInitCount() {
        BuryingPoint.instance.log(BuryingPoint.tag, SdkInitCountLog)

        // skipped when the hashed package name is in the list
        if (AndroidNetHelper.digest(DeviceStore.instance.context.packageName).lowercase(Locale.ENGLISH)
            in BuryingPoint.defaultTags
        ) {
            return
        }

        AnalysisRepository.getInstance().logSdkInitCount()
    }


}
