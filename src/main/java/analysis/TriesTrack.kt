/*
 * Logs the thread id and calls retry on the connection overview logger if one exists; the returned
 * object is discarded.
 */
package analysis

class TriesTrack {

    object TriesLog : Function0<String> {
        override fun invoke(): String {
            return "tries analysis thread id=" + Thread.currentThread().getId()
        }
    }

    suspend fun tries() {
        BuryingPoint.instance.log(BuryingPoint.tag, TriesLog)

        AnalysisRepository.getInstance().connectionOverviewLogger
            ?.retry()
    }


}
