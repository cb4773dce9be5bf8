// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.openapi.application

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ThrowableComputable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

object ApplicationManager {
  private val application = Application()
  @JvmStatic fun getApplication(): Application = application
}

object ReadAction {
  @JvmStatic fun <T, E : Throwable> compute(action: ThrowableComputable<T, E>): T = action.compute()
  @JvmStatic fun nonBlocking(task: Runnable) = NonBlockingReadAction(task)
}

/** Runs its task on the executor it is submitted to, unless a disposable it expires with is disposed by then. */
class NonBlockingReadAction(private val task: Runnable) {
  private val expirables = ArrayList<Disposable>()
  fun inSmartMode(project: Project) = this
  fun expireWith(disposable: Disposable) = apply { expirables.add(disposable) }
  fun coalesceBy(vararg equality: Any) = this
  fun submit(executor: Executor): CompletableFuture<Void> = CompletableFuture.runAsync({
    if (expirables.none { com.intellij.openapi.util.Disposer.isDisposed(it) }) task.run()
  }, executor).also { submitted.add(it) }

  companion object {
    private val submitted = java.util.concurrent.ConcurrentLinkedQueue<CompletableFuture<Void>>()
    /** Waits until every task submitted so far has run: the host's way to let background work finish. */
    @JvmStatic fun waitForSubmitted() { while (true) (submitted.poll() ?: return).join() }
  }
}
