/*
 * Answers each random request from the calling thread's own ThreadLocalRandom, so threads share no
 * generator state or locking.
 */
package app.random

import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : qc.a_2() {
    /**
     * Upper bounds are exclusive, and ThreadLocalRandom throws IllegalArgumentException when until
     * is not positive or from is not below until.
     */
    override fun d(until: Double): Double {
        return ThreadLocalRandom.current().nextDouble(until)
    }

    override fun i(from: Int, until: Int): Int {
        return ThreadLocalRandom.current().nextInt(from, until)
    }

    override fun k(until: Long): Long {
        return ThreadLocalRandom.current().nextLong(until)
    }

    override fun l(from: Long, until: Long): Long {
        return ThreadLocalRandom.current().nextLong(from, until)
    }

    /**
     * The returned instance belongs to the current thread and should not be handed to others.
     */
    override fun m(): java.util.Random {
        return ThreadLocalRandom.current()
    }
}
