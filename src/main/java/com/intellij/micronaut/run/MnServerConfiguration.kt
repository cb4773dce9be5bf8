package com.intellij.micronaut.run

/** The HTTP server a Micronaut run listens with. */
data class MnServerConfiguration(val serverPort: Int, val sslEnabled: Boolean) {
  val applicationUrl get() = (if (sslEnabled) "https" else "http") + "://localhost:$serverPort"
}
