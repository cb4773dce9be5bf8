// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package org.jetbrains.concurrency

interface Promise<T> {
  fun blockingGet(timeout: Int): T?
}

fun <T> resolvedPromise(value: T): Promise<T> = object : Promise<T> {
  override fun blockingGet(timeout: Int) = value
}
