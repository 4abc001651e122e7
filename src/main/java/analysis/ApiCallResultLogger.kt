/*
 * A function object that returns a message naming the calling thread's id.
 */
package analysis

object ApiCallResultLogger : () -> String {
    override fun invoke(): String {
        return "apiCallResult analysis thread id=${Thread.currentThread().id}"
    }
}
