package analysis

class SingleConnectEndTrack {

    object SingleConnectEndLog : Function0<String> {
        override fun invoke(): String {
            return "single connect end"
        }
    }

    /**
     * Only writes the log line; no logger state is changed here.
     */
    suspend fun singleConnectEnd() {
        BuryingPoint.instance.log(BuryingPoint.tag, SingleConnectEndLog)
    }


}
