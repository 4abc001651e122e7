/*
 * Each function is a single forward to BuryingPoint, returning what that call returns; no checks,
 * mapping or state are added here.
 */
package app.vpn.api

import analysis.BuryingPoint

/**
 * The connect-flow analytics ConnectionRepository reports through: stages, the connect mode its
 * strategy maps to (the codes of setConnectMode) and the time stamp of the server list, handed on
 * to BuryingPoint.
 */
object AnalysisScope {
    fun trackStage(stage: Int) = BuryingPoint.markStage(stage)

    fun trackStrategy(strategy: Int) = BuryingPoint.setConnectMode(strategy)

    fun reportServersTime(ts: Long) = BuryingPoint.launchConfigTimeStamp(ts)
}
