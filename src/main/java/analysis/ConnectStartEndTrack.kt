/*
 * Decides, at the end of a connect start, whether the connect start logger sends its JSON. It
 * returns without doing anything when the logger is absent, when the hashed package name is
 * blacklisted, or when the logger's session id is empty or differs from the current session.
 */
package analysis

import android.text.TextUtils
import app.tracking.SessionState
import carrier.config.DeviceStore
import qd.AndroidNetHelper
import java.util.Locale

class ConnectStartEndTrack {

    object ConnectStartEndLog : Function0<String> {
        override fun invoke(): String {
            return "on connect start end"
        }
    }

    suspend fun onConnectStartEnd() {
        BuryingPoint.instance.log(BuryingPoint.tag, ConnectStartEndLog)

        val logger = AnalysisRepository.getInstance().connectStartLogger
        if (logger != null) {
            // nothing is reported when the hashed package name is blacklisted
            if (AndroidNetHelper.digest(DeviceStore.instance.context.packageName).lowercase(Locale.ENGLISH) in logger.blacklist) {
                return
            }
            if (!TextUtils.isEmpty(logger.sessionId) && logger.sessionId == SessionState.sessionId) {
                if (logger.enabled) {
                    // When the pair count equals the capacity, the logger is full and is sent. Any
                    // other count disables the logger instead, so later calls send nothing.
                    if (logger.pairs.size == logger.capacity) {
                        logger.sink.send(logger.toJson())
                    } else {
                        logger.enabled = false
                    }
                }
            }
        }
    }


}
