/*
 * Writes the calling thread's id to the log when run, and does nothing else.
 */
package analysis

class ApiCallResultJob {
    fun run() {
        logi {
            "apiCallResult analysis thread id=${Thread.currentThread().id}"
        }

    }
}
