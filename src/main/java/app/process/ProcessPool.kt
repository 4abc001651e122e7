/*
 * Runs each named helper command as a child process in the app's no-backup directory, and starts
 * it again after it exits. startProcess records a GuardedProcess under the name and launches its
 * looper on the IO dispatcher. The looper starts the command, blocks until it exits and repeats.
 * An exit under 1000 ms after starting throws IOException, which reaches onError. Cancellation
 * ends the loop silently, and the launched block's finally always destroys the last process.
 */
package app.process

import android.content.Context
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * Runs the native helpers from nativeLibraryDir and restarts one that exits. A helper that cannot
 * start, or exits within a second of starting, is a failure: onError gets the exception.
 */
class ProcessPool(private val onError: suspend (Exception) -> Unit) : CoroutineScope {
    override val coroutineContext: CoroutineContext = Dispatchers.IO + SupervisorJob()

    val processes = ConcurrentHashMap<String, GuardedProcess>()

    inner class GuardedProcess(private val cmd: List<String>, private val context: Context) {
        @Volatile
        var process: Process? = null
        var job: Job? = null

        suspend fun looper(onRestart: suspend () -> Unit) {
            var restart = false
            while (isActive) {
                val startTime = System.currentTimeMillis()
                val started = ProcessBuilder(cmd).directory(context.noBackupFilesDir)
                    .redirectErrorStream(true).start()
                process = started
                // The first start is announced by the caller itself; a restarted helper gets the
                // callback so it can be handed its state again.
                if (restart) onRestart()
                restart = true
                // runInterruptible lets a job cancel interrupt the blocking waitFor, which then
                // surfaces as CancellationException.
                val exitCode = runInterruptible { started.waitFor() }
                // Example: a helper that exits 400 ms after start throws here and is not
                // restarted; one that runs 5 s and then exits goes round again, and onRestart is
                // called at the next start.
                if (System.currentTimeMillis() - startTime < 1000) {
                    throw IOException("${cmd.first()} exits too fast (exit code: $exitCode)")
                }
            }
        }
    }

    fun startProcess(name: String, cmd: List<String>, context: Context, onRestart: suspend () -> Unit) {
        val guarded = GuardedProcess(cmd, context)
        // A name already in use is replaced: the old job is cancelled and its process destroyed,
        // without waiting for the old looper to finish.
        processes.put(name, guarded)?.let { old ->
            old.job?.cancel()
            old.process?.destroy()
        }
        guarded.job = launch {
            try {
                guarded.looper(onRestart)
            } catch (e: CancellationException) {
            } catch (e: Exception) {
                onError(e)
            } finally {
                guarded.process?.destroy()
            }
        }
    }

    suspend fun stop(name: String) {
        processes.remove(name)?.let {
            // cancelAndJoin returns only after the launched block's finally has destroyed the
            // process.
            it.job?.cancelAndJoin()
            it.process?.destroy()
        }
    }

    suspend fun stopAll() {
        // The names are snapshotted first, so stop's removals do not change what is being
        // iterated; after that the pool's own job is cancelled.
        processes.keys.toList().forEach { stop(it) }
        coroutineContext[Job]?.cancel()
    }
}
