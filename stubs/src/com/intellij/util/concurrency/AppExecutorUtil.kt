// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object AppExecutorUtil {
  /** A pool of at most [maxThreads] daemon threads named after [name]. */
  @JvmStatic fun createBoundedApplicationPoolExecutor(name: String, maxThreads: Int): ExecutorService =
    ThreadPoolExecutor(maxThreads, maxThreads, 1, TimeUnit.SECONDS, LinkedBlockingQueue()) { task ->
      Thread(task, name).apply { isDaemon = true }
    }
}
