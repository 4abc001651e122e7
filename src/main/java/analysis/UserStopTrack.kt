package analysis

import kotlinx.coroutines.launch

class UserStopTrack {

    // the SDK's disconnect builds this inside a launch and goes on, so building it records the stop
    init {
        BuryingPoint.launch { userStop() }
    }

    object UserStopLog : Function0<String> {
        override fun invoke(): String {
            return "userStop analysis thread id=" + Thread.currentThread().getId()
        }
    }

    suspend fun userStop() {
        BuryingPoint.instance.log(BuryingPoint.tag, UserStopLog)

        // Records 0 on the disconnect logger when the user stops; nothing happens if there is no
        // logger.
        AnalysisRepository.getInstance().disconnectLogger
            ?.putInt(0)
    }


}
