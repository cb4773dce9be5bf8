// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.openapi.progress

class ProcessCanceledException : RuntimeException()

object ProgressManager {
  @JvmStatic fun checkCanceled() {
    if (Thread.currentThread().isInterrupted) throw ProcessCanceledException()
  }
}
