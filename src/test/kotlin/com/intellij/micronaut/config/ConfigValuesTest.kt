package com.intellij.micronaut.config

import host.testProject
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ConfigValuesTest {
  private val module = testProject(
    "src/main/resources/application.properties" to "micronaut.server.port=1\nmicronaut.server.port=2\nMICRONAUT_SERVER_HOST=h",
    "src/main/resources/application-a.properties" to "micronaut.server.port=3",
    "src/main/resources/application-b.properties" to "micronaut.server.port=4").modules[0]

  private fun value(key: String, vararg environments: String, relaxed: Boolean = false) =
    MnConfigValueSearcher(module, false, key, relaxed, linkedSetOf(*environments)).findValueText()

  @Test
  fun `job 5 - an active environment's file overrides application properties`() {
    assertEquals("2", value("micronaut.server.port"))
    assertEquals("3", value("micronaut.server.port", "a"))
  }

  @Test
  fun `later environment wins, relaxed names only when asked`() {
    assertEquals("4", value("micronaut.server.port", "a", "b"))
    assertEquals("3", value("micronaut.server.port", "b", "a"))
    assertNull(value("micronaut.server.host"))
    assertEquals("h", value("micronaut.server.host", relaxed = true))
  }
}
