package com.intellij.micronaut.config

import com.intellij.lang.properties.psi.PropertiesFile
import com.intellij.lang.properties.psi.impl.PropertyImpl
import com.intellij.micronaut.config.hints.MnHintReferencesProvider
import com.intellij.micronaut.config.properties.MnPropertiesUtils
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiEnumConstant
import com.intellij.psi.PsiReference
import com.intellij.psi.impl.beanProperties.BeanPropertyElement
import com.intellij.util.ProcessingContext
import host.testProject
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ConfigReferencesTest {
  private val project = testProject(
    OUTPUT_METADATA to """{"properties": [
      {"name": "my.cors", "type": "java.util.Map<java.lang.String,io.micronaut.http.server.cors.CorsOriginConfiguration>"},
      {"name": "my.number-class", "type": "java.lang.Class<? extends java.lang.Number>"}]}""",
    "src/main/resources/application-dev.properties" to """
      micronaut.server.port=8080
      micronaut.server.http-version=HTTP_2_0
      micronaut.server.idle-timeout=10m
      micronaut.server.host=localhost
      micronaut.http.services.foo.url=http://localhost:9000
      logger.levels.io.micronaut.http=DEBUG
      my.cors.web.allow-credentials=true
      my.number-class=java.lang.Integer
      micronaut.http.client.thread-factory=java.util.concurrent.Executors
      unknown.key=1
      logger.levels.io.micronaut.nothing=LOUD
      micronaut.server.read-idle-timeout=soon
      my.cors.web.allow-credentials=yes
      my.number-class=java.lang.String
      micronaut.server.port=abc""",
    "src/main/resources/other.properties" to "micronaut.server.port=abc")

  private fun Project.properties(path: String) = (file(path) as PropertiesFile).properties.map { it as PropertyImpl }
  private val lines = project.properties("src/main/resources/application-dev.properties")
  private fun PsiReference.resolves() = resolve() != null
  private fun keyReferences(line: Int) = MnPropertiesUtils.getPropertyKey(lines[line])!!.references
  private fun valueReferences(line: Int) = MnPropertiesUtils.getPropertyValue(lines[line])!!.references

  @Test
  fun `job 3 - keys refer to their declarations, logger names and bean-property paths`() {
    val port = keyReferences(0).first().resolve() as BeanPropertyElement
    assertEquals("io.micronaut.http.server.HttpServerConfiguration", port.member.containingClass?.qualifiedName)
    assertEquals(listOf("io.micronaut.http" to true, "io.micronaut.nothing" to false),
                 listOf(5, 10).map { line -> keyReferences(line).last().let { it.canonicalText to it.resolves() } })
    assertEquals("allowCredentials", (keyReferences(6).last().resolve() as BeanPropertyElement).name)
    assertFalse(keyReferences(9).single().resolves())
  }

  @Test
  fun `job 4 - values are checked against the key's type`() {
    assertInstanceOf(PsiEnumConstant::class.java, valueReferences(1).single().resolve())
    assertTrue((0..8).filter { it != 4 }.all { valueReferences(it).single().resolves() })
    assertTrue((10..14).none { valueReferences(it).single().resolves() })
    assertEquals(0, valueReferences(4).size)
  }

  @Test
  fun `value with no key element, key of a file that is not a config file`() {
    val host = findMetaConfigKey(project.modules[0], "micronaut.server.host")!!
    val value = MnPropertiesUtils.getPropertyValue(lines[3])!!
    val ranges = listOf(TextRange(0, value.text.length))
    assertEquals(0, MnHintReferencesProvider.getInstance().getValueReferences(host, null, value, ranges, ProcessingContext()).size)
    assertSame(value, MnHintReferencesProvider.getInstance()
      .getValueReferences(host, MnPropertiesUtils.getPropertyKey(lines[3]), value, ranges, ProcessingContext()).single().resolve())
    val other = project.properties("src/main/resources/other.properties").single()
    assertTrue(other.children.all { it.references.isEmpty() })
  }
}
