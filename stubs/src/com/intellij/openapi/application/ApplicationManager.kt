// Stand-in of the host IDE's API.
package com.intellij.openapi.application

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.*
import java.util.concurrent.*

object ApplicationManager {
  private val application = Application()
  fun getApplication() = application
}

object ReadAction {
  fun <T, E : Throwable> compute(action: ThrowableComputable<T, E>) = action.compute()
  fun nonBlocking(task: Runnable) = NonBlockingReadAction(task)
}

class NonBlockingReadAction(private val task: Runnable) {
  private val expirables = ArrayList<Disposable>()
  /**
   * No wait for smart mode.
   */
  fun inSmartMode(project: Project) = this
  fun expireWith(disposable: Disposable) = apply { expirables.add(disposable) }
  /**
   * Ignored here: equal submissions all run rather than being merged.
   */
  fun coalesceBy(vararg equality: Any) = this
  fun submit(executor: Executor): CompletableFuture<Void> =
    CompletableFuture.runAsync({ if (expirables.none { Disposer.isDisposed(it) }) task.run() }, executor).also { submitted.add(it) }

  companion object {
    private val submitted = ConcurrentLinkedQueue<CompletableFuture<Void>>()
    fun waitForSubmitted() { while (true) (submitted.poll() ?: return).join() }
  }
}
