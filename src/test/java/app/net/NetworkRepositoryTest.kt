/*
 * Checks that NetworkRepository publishes a connectivity state on connectedLive only once it has
 * held for three seconds. The test writes straight into the repository's private connectedState
 * LiveData through reflection and moves the main looper clock forward. The repository is a shared
 * instance, so the finally block leaves it online and removes the observer.
 */
package app.net

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.miderex.core.ShadowVpnServiceBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBinding::class])
class NetworkRepositoryTest {

    @Test
    fun onlyAConnectivityStateThatHoldsForThreeSecondsIsPublished() {
        val repository = NetworkRepository.getInstance()
        // what the platform's network callback reports into
        @Suppress("UNCHECKED_CAST")
        val reported = NetworkRepository::class.java.getDeclaredField("connectedState")
            .apply { isAccessible = true }.get(repository) as MutableLiveData<Boolean>
        val published = mutableListOf<Boolean>()
        val observer = Observer<Boolean> { published += it }
        repository.connectedLive.observeForever(observer)
        // Each report sets a state and then moves the clock forward by the given seconds, so the
        // calls below make a timeline.
        fun report(connected: Boolean, thenSeconds: Long) {
            reported.value = connected
            ShadowLooper.idleMainLooper(thenSeconds, TimeUnit.SECONDS)
        }
        try {
            // Four seconds of true is longer than the three-second hold, so the test starts from a
            // published online state; clearing then keeps only what comes later.
            report(true, 4)
            published.clear()
            // the same state twice, then another, a second apart: only the last, once it has held 3 s
            report(true, 1)
            report(true, 1)
            report(false, 2)
            // In this trace, true is set at t=0 and t=1 and false at t=2; by t=4 false has held
            // only two seconds, so nothing is published yet.
            assertEquals(emptyList<Boolean>(), published)
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
            // At t=6 false has held four seconds, so it is published exactly once.
            assertEquals(listOf(false), published)
        } finally {
            // online again for the JVM's later tests
            report(true, 4)
            repository.connectedLive.removeObserver(observer)
        }
    }
}
