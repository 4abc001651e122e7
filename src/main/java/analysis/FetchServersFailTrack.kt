/*
 * Reports a failed server fetch through the connection overview logger. It starts a retry, writes
 * the failure markers (c, v and d set to -1, e set to 1) while the session is not done, closes it
 * with withEnd(false), and sends the built result tagged with the global proxy flag.
 */
package analysis

import com.miderex.sdk.exposed.VpnManager

class FetchServersFailTrack {

    object FetchServersFailThreadLog : Function0<String> {
        override fun invoke(): String {
            return "fetchServersFail analysis thread id=" + Thread.currentThread().getId()
        }
    }

    suspend fun fetchServersFail() {
        BuryingPoint.instance.log(BuryingPoint.tag, FetchServersFailThreadLog)

        val logger = AnalysisRepository.getInstance().connectionOverviewLogger
        if (logger != null) {
            val session = logger.retry()
            // values are only written while the overview is not done yet
            if (!session.isDone()) {
                session.put("c", -1)
            }
            if (!session.isDone()) {
                session.put("e", 1)
            }
            if (!session.isDone()) {
                session.put("v", -1)
            }
            // The "d" check and the build both run on the object that withEnd returns, so the
            // write to "d" is made after the session has been closed.
            val ended = session.withEnd(false)
            if (!ended.isDone()) {
                ended.put("d", -1L)
            }
            ended.build()
                .proxy(VpnManager.isGlobalProxy())
                .send()
        }
    }


}
