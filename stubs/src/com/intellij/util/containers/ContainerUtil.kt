// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.util.containers

object ContainerUtil {
  @JvmStatic fun <T> concat(first: List<T>, second: List<T>): List<T> = first + second
}
