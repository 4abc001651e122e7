/*
 * Holds one named on/off flag, and GateKeeperCache uses the name as its key.
 */
package app.gatekeeper

data class GateKeeper(val name: String, val value: Boolean)
