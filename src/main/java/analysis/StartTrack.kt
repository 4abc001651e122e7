/*
 * Begins an analysis session by creating a fresh session id in SessionState and handing it to each
 * logger present here: connection overview, disconnect, proxy traffic and connect start. The
 * overview logger is reset if it is recordable. If it is not recordable, it is seeded with
 * placeholder values and started. The disconnect logger also receives placeholders and the current
 * time in milliseconds.
 */
package analysis

import java.util.UUID
import app.tracking.SessionState
import qd.AndroidNetHelper

class StartTrack {

    object StartLog : Function0<String> {
        override fun invoke(): String {
            return "start analysis thread id=" + Thread.currentThread().getId()
        }
    }

    suspend fun start() {
        BuryingPoint.instance.log(BuryingPoint.tag, StartLog)

        // a new session id: the first 16 characters of the digest of a random UUID
        SessionState.sessionId = AndroidNetHelper.digest(UUID.randomUUID().toString()).take(16)

        AnalysisRepository.getInstance().connectionOverviewLogger?.let {
            if (it.isRecordable()) {
                it.reset()
            }
        }
        AnalysisRepository.getInstance().connectionOverviewLogger?.let {
            // The condition holds exactly when the logger is not recordable; the isDone check
            // never changes the outcome.
            if ((!it.isRecordable() || !it.isDone())
                && !it.isRecordable()
            ) {
                it.sessionId = SessionState.sessionId
                it.put("u", it.sessionId)
                // The placeholders are e at 0 and c, v and d at -1. A failed fetch later
                // overwrites e with 1.
                it.put("e", 0)
                it.put("c", -1)
                it.put("v", -1)
                it.put("d", -1)
                it.enable(true)
                it.beginNow()
            }
        }

        AnalysisRepository.getInstance().disconnectLogger?.let {
            it.putSessionId(SessionState.sessionId)
            it.put("u", SessionState.sessionId)
            it.put("c", -1)
            it.put("v", -1)
            it.putTimeStamp(System.currentTimeMillis())
        }

        AnalysisRepository.getInstance().getProxyState()?.let {
            it.getTrafficLog().setSessionId(SessionState.sessionId)
        }

        AnalysisRepository.getInstance().connectStartLogger?.let {
            it.sessionId = SessionState.sessionId
            it.put("u", it.sessionId)
        }
    }


}
