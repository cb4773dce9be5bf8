// Stand-in of the host IDE's API.
package com.intellij.util.containers

object ContainerUtil { fun <T> concat(first: List<T>, second: List<T>) = first + second }
