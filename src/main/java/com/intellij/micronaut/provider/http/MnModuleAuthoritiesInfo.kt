/*
 * Works out the scheme and localhost authority where a module's server answers, by reading its
 * Micronaut config settings. Each setting is looked up lazily at most once per instance, with
 * defaults of port 8080 for HTTP and 8443 for SSL.
 */
package com.intellij.micronaut.provider.http

import com.intellij.micronaut.config.MnConfigValueSearcher
import com.intellij.microservices.url.Authority
import com.intellij.openapi.module.Module

class MnModuleAuthoritiesInfo(val module: Module) {
  private val sslEnabled: Boolean by lazy {
    MnConfigValueSearcher(module, false, "micronaut.server.ssl.enabled").findValueText()?.toBoolean() ?: false
  }

  private val deprecatedSslEnabled: Boolean by lazy {
    MnConfigValueSearcher(module, false, "micronaut.ssl.enabled").findValueText()?.toBoolean() ?: false
  }

  private val sslPortOrNull: Int? by lazy {
    MnConfigValueSearcher(module, false, "micronaut.server.ssl.port").findValueText()?.toIntOrNull()
  }

  /**
   * The nullable port is kept separate so the dual-protocol case can fall back to the deprecated
   * SSL port before using 8443.
   */
  private val sslPort: Int
    get() = sslPortOrNull ?: 8443

  private val deprecatedSslPort: Int by lazy {
    MnConfigValueSearcher(module, false, "micronaut.ssl.port").findValueText()?.toIntOrNull() ?: 8443
  }

  private val serverPort: Int by lazy {
    MnConfigValueSearcher(module, false, "micronaut.server.port").findValueText()?.toIntOrNull() ?: 8080
  }

  private val dualProtocolEnabled: Boolean by lazy {
    MnConfigValueSearcher(module, false, "micronaut.server.dual-protocol").findValueText()?.toBoolean() ?: false
  }

  /**
   * With dual protocol on and neither SSL flag set, HTTPS is still reported. Otherwise the current
   * SSL flag beats the deprecated one, and no flag means no HTTPS.
   */
  private fun httpsAuthority(): Authority.Exact? {
    return when {
      dualProtocolEnabled && !sslEnabled && !deprecatedSslEnabled -> localhost(sslPortOrNull ?: deprecatedSslPort)
      sslEnabled -> localhost(sslPort)
      deprecatedSslEnabled -> localhost(deprecatedSslPort)
      else -> null
    }
  }

  val schemeAndAuthorityList: List<Pair<String, Authority.Exact>>
    get() =
      if (dualProtocolEnabled) {
        listOf(HTTPS to httpsAuthority()!!, HTTP to localhost(serverPort))
      }
      else listOf(httpsAuthority()?.let { HTTPS to it } ?: (HTTP to localhost(serverPort)))


  private fun localhost(port: Int) = Authority.Exact("localhost:$port")

  private companion object {
    /**
     * Standard HTTP URL prefix.
     */
    const val HTTP: String = "http://"

    /**
     * Standard HTTPS URL prefix.
     */
    const val HTTPS: String = "https://"
  }
}
