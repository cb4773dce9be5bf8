// Stand-in of the host IDE's API.
package com.intellij.openapi.progress

class ProcessCanceledException : RuntimeException()

object ProgressManager { fun checkCanceled() { if (Thread.currentThread().isInterrupted) throw ProcessCanceledException() } }
