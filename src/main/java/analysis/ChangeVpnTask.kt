package analysis

import kotlinx.coroutines.launch

fun BuryingPoint.changeVpn() {
    launch {
        trace(tag) { "changeVpn analysis thread id=${Thread.currentThread().id}" }
        Pro.get().disconnectLogger?.putInt(1)
    }
}

// the name the SDK's server change uses
fun ChangeVpnTask() = BuryingPoint.changeVpn()
