// Stand-in of the host IDE's API.
package com.intellij.util.concurrency

import java.util.concurrent.*

object AppExecutorUtil {
  // Starts its own fixed pool of daemon threads, unlike the platform, whose bounded executor runs
  // its tasks on the shared application pool.
  fun createBoundedApplicationPoolExecutor(name: String, maxThreads: Int): ExecutorService =
    ThreadPoolExecutor(maxThreads, maxThreads, 1, TimeUnit.SECONDS, LinkedBlockingQueue()) { Thread(it, name).apply { isDaemon = true } }
}
