// Stand-in of the host IDE's API.
package com.intellij.openapi.diagnostic

class Logger(private val category: String) {
  fun warn(message: String, t: Throwable) = log("WARN [$category] $message: $t")
  fun error(message: String, t: Throwable) = log("ERROR [$category] $message: $t")
  private fun log(line: String) { synchronized(messages) { messages.add(line) }; System.err.println(line) }

  companion object {
    val messages = ArrayList<String>()
    /**
     * Simple name, unlike the platform's #-prefixed one.
     */
    fun getInstance(cls: Class<*>) = Logger(cls.simpleName)
  }
}
