/*
 * A function object that returns a message naming the calling thread's id for vpsId analysis.
 */
package analysis

object ThreadIdLogger : () -> String {
    override fun invoke(): String {
        return "vpsId analysis thread id=${Thread.currentThread().id}"
    }
}
