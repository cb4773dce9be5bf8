package com.intellij.micronaut.config

import com.intellij.codeInsight.completion.CompletionService
import com.intellij.microservices.jvm.config.MetaConfigKey.AccessType
import com.intellij.microservices.jvm.config.MetaConfigKey.DeclarationResolveResult
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.beanProperties.BeanPropertyElement
import host.testProject
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

internal fun Project.file(path: String) = PsiManager.getInstance(this).findFile(VirtualFile.local(Path.of(basePath, path)))!!

internal fun Project.keys() = MnMetaConfigKeyManager.getInstance().getAllMetaConfigKeys(modules[0])

internal const val OUTPUT_METADATA = "target/classes/META-INF/spring-configuration-metadata.json"

class ConfigKeysTest {
  @Test
  fun `job 1 - keys of the libraries, the build output and logger levels`() {
    val keys = testProject(OUTPUT_METADATA to """{"properties": [{"name": "own.key", "type": "java.lang.String[]"}]}""").keys()
    val port = keys.first { it.name == "micronaut.server.port" } as MnMetaConfigKey
    assertEquals("int", port.type?.getCanonicalText())
    assertEquals(DeclarationResolveResult.PROPERTY, port.declarationResolveResult)
    assertEquals("io.micronaut.http.server.HttpServerConfiguration",
                 (port.getDeclaration() as BeanPropertyElement).member.containingClass?.qualifiedName)
    assertEquals(AccessType.MAP, keys.first { it.name == "logger.levels" }.accessType)
    val own = keys.first { it.name == "own.key" }
    assertEquals(DeclarationResolveResult.JSON_UNRESOLVED_SOURCE_TYPE, own.declarationResolveResult)
    assertEquals(AccessType.INDEXED, own.accessType)
    assertTrue(testProject(micronaut = false).keys().isEmpty())
  }

  @Test
  fun `job 2 - completion of keys, parametrized ones included`() {
    val project = testProject("src/main/resources/application.properties" to "micronaut.http.services.foo.",
                              "src/main/resources/other.properties" to "micronaut.http.services.foo.")
    val file = project.file("src/main/resources/application.properties")
    val url = CompletionService.complete(file, file.text.length).single { it.lookupString == "micronaut.http.services.*.url" }
    assertEquals("micronaut.http.services.foo.url", CompletionService.insert(file, file.text.length, url))
    assertTrue(CompletionService.complete(file, 10).any { it.lookupString == "micronaut.server.port" })
    val other = project.file("src/main/resources/other.properties")
    assertTrue(CompletionService.complete(other, other.text.length).isEmpty())
  }

  @Test
  fun `source edits drop source keys only, a bad file is skipped, duplicates in a file are dropped`() {
    val project = testProject(OUTPUT_METADATA to """{"properties": [{"name": "own.a", "type": "int"}, {"name": "own.a", "type": "long"}]}""",
                              "src/main/resources/META-INF/spring-configuration-metadata.json" to "{\"properties\": [")
    val before = project.keys()
    assertTrue(Logger.messages.any { it.contains("Error parsing") && it.contains("src/main/resources") })
    assertEquals(setOf("int"), before.filter { it.name == "own.a" }.map { (it as MnMetaConfigKey).type?.getCanonicalText() }.toSet())
    project.file(OUTPUT_METADATA).virtualFile!!.setText("""{"properties": [{"name": "own.b"}]}""")
    val after = project.keys()
    assertTrue(after.any { it.name == "own.b" } && after.none { it.name == "own.a" })
    assertSame(before.first { it.name == "micronaut.server.port" }, after.first { it.name == "micronaut.server.port" })
  }

  @Test
  fun `parametrized key ranges`() {
    val key = MnParametrizedConfigKey.getParametrizedConfigKey("endpoints.*.data-format")!!
    assertEquals("endpoints" to "data-format", key.prefix to key.suffix)
    assertEquals(TextRange(10, 11), key.getParameterRange("endpoints.a.d"))
    assertNull(key.getParameterRange("endpoints.a"))
    assertNull(key.getParameterRange("other.a.d"))
    assertNull(MnParametrizedConfigKey.getParametrizedConfigKey("endpoints.all"))
  }
}
