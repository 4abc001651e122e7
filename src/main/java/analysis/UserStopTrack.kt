package analysis

class UserStopTrack {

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
