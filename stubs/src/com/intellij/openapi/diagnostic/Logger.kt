// Stand-in of the host IDE's API.
package com.intellij.openapi.diagnostic

class Logger(private val category: String) {
  fun warn(message: String, t: Throwable? = null) = log("WARN", message, t)
  fun error(message: String, t: Throwable? = null) = log("ERROR", message, t)

  private fun log(level: String, message: String, t: Throwable?) {
    val line = "$level [$category] $message" + (t?.let { ": $it" } ?: "")
    synchronized(messages) { messages.add(line) }
    System.err.println(line)
  }

  companion object {
    val messages = ArrayList<String>()
    fun getInstance(cls: Class<*>) = Logger(cls.simpleName)
  }
}
