/*
 * Stores a known config timestamp under key "ts" in the connection overview logger, but only while
 * that logger is not done, and in the connect start logger unconditionally; each write happens
 * only when that logger exists.
 */
package analysis

class ConfigTimeStampTrack {

    object ConfigTimeStampLog : Function0<String> {
        override fun invoke(): String {
            return "on config time stamp known"
        }
    }

    suspend fun onConfigTimeStamp(ts: Long) {
        BuryingPoint.instance.log(BuryingPoint.tag, ConfigTimeStampLog)

        AnalysisRepository.getInstance().connectionOverviewLogger?.let {
            if (!it.isDone()) {
                it.put("ts", ts)
            }
        }

        AnalysisRepository.getInstance().connectStartLogger?.let {
            it.put("ts", ts)
        }
    }


}
