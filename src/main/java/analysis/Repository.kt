/*
 * A getter that returns AnalysisRepository's shared instance on every read.
 */
package analysis

// The app's log repository, under the name RewardNotifier uses
object Repository {
    val instance get() = app.analysis.AnalysisRepository.getInstance()
}
