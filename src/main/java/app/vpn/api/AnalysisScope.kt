package app.vpn.api

import analysis.BuryingPoint
import analysis.ConnectStrategyTask

/**
 * The connect-flow analytics ConnectionRepository reports through: stages, the reported strategy
 * code and the time stamp of the server list, handed on to BuryingPoint.
 */
object AnalysisScope {
    fun trackStage(stage: Int) = BuryingPoint.markStage(stage)

    fun trackStrategy(strategy: Int) = ConnectStrategyTask(strategy)

    fun reportServersTime(ts: Long) = BuryingPoint.launchConfigTimeStamp(ts)
}
