// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.openapi.diagnostic

/** Writes warnings and errors to standard error, and keeps the last ones for whoever looks. */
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
    @JvmStatic fun getInstance(cls: Class<*>) = Logger(cls.simpleName)
  }
}
