/*
 * Builds executors backed by a one-thread pool with an unbounded queue. newExecutor passes its
 * thread factory through, and the static method constructs the pool.
 */
package measurement.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Creates single-thread executors whose thread times out when idle.
 */
public final class SingleThreadExecutorFactory implements ExecutorProvider {

  public SingleThreadExecutorFactory() {}

  public SingleThreadExecutorFactory(ExecutorFactoryMarker marker) {
    this();
  }

  @Override
  public ExecutorService newExecutor(ThreadFactory factory, int priority) {
    return newSingleThreadExecutor(
        /* nThreads= */ 1, factory, priority);
  }

  public static ExecutorService newSingleThreadExecutor(
      int nThreads, ThreadFactory threadFactory, int threadPriority) {
    // The pool always has one thread; nThreads and threadPriority are not applied.
    ThreadPoolExecutor executor =
        new ThreadPoolExecutor(
            1,
            1,
            60,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            threadFactory);
    // Lets the single thread exit after 60 seconds idle, so an idle executor holds no thread; a
    // new thread starts on the next task.
    executor.allowCoreThreadTimeOut(true);
    // The wrapper hides the ThreadPoolExecutor, so callers cannot cast back to change the pool
    // size or timeout.
    return Executors.unconfigurableExecutorService(executor);
  }
}
