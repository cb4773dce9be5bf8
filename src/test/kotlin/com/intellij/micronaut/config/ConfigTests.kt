/*
 * Tests Micronaut config support on projects built by the test host. It covers metadata keys from
 * libraries and build output, completion, value lookup across environment files, and references
 * from .properties keys and values. The shared constants name the server configuration class, the
 * port key and the build-output metadata path, and keys() reads the first module's keys. Each test
 * class builds its project in a field initializer. ConfigReferencesTest indexes properties by
 * their position in application-dev.properties, so reordering that text changes which property
 * each assertion checks.
 */
package com.intellij.micronaut.config

import com.intellij.codeInsight.completion.CompletionService.complete
import com.intellij.codeInsight.completion.CompletionService.insert
import com.intellij.lang.properties.psi.PropertiesFile
import com.intellij.lang.properties.psi.impl.PropertyImpl
import com.intellij.micronaut.config.hints.MnHintReferencesProvider
import com.intellij.micronaut.config.properties.MnPropertiesUtils.getPropertyKey
import com.intellij.micronaut.config.properties.MnPropertiesUtils.getPropertyValue
import com.intellij.microservices.jvm.config.MetaConfigKey.*
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.*
import com.intellij.psi.impl.beanProperties.BeanPropertyElement
import com.intellij.util.ProcessingContext
import host.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

private const val SERVER_CONFIG = "io.micronaut.http.server.HttpServerConfiguration"
private const val PORT = "micronaut.server.port"
private fun Project.keys() = MnMetaConfigKeyManager.getInstance().getAllMetaConfigKeys(modules[0])
private const val OUTPUT_METADATA = "target/classes/META-INF/spring-configuration-metadata.json"

class ConfigKeysTest {
  /**
   * Wraps entries in a metadata JSON placed at the build-output path; `metadata(a, b)` gives
   * `{"properties":[a, b]}`.
   */
  private fun metadata(vararg properties: String) = OUTPUT_METADATA to """{"properties":[${properties.joinToString()}]}"""

  @Test
  fun `job 1 - keys of the libraries, the build output and logger levels`() {
    // Because the own key has a `String[]` type and no sourceType, it should be INDEXED and
    // JSON_UNRESOLVED_SOURCE_TYPE.
    val keys = testProject(metadata("""{"name":"own.key","type":"java.lang.String[]"}""")).keys().associateBy { it.name }
    val port = keys[PORT] as MnMetaConfigKey
    assertEquals("int", port.type?.getCanonicalText())
    assertEquals(DeclarationResolveResult.PROPERTY, port.declarationResolveResult)
    // The port key must resolve through its source type to a bean property of the server
    // configuration class.
    assertEquals(SERVER_CONFIG, (port.getDeclaration() as BeanPropertyElement).member.containingClass?.qualifiedName)
    assertEquals(AccessType.MAP, keys["logger.levels"]!!.accessType)
    val own = keys["own.key"]!!
    assertEquals(DeclarationResolveResult.JSON_UNRESOLVED_SOURCE_TYPE, own.declarationResolveResult)
    assertEquals(AccessType.INDEXED, own.accessType)
    // Without the Micronaut library, a project has no keys at all.
    assertTrue(testProject(micronaut = false).keys().isEmpty())
  }

  @Test
  fun `job 2 - completion of keys, parametrized ones included`() {
    // Both files end in `micronaut.http.services.foo.`, but only the file at PROPS gets
    // completion, as other.properties does not match the config file name pattern.
    val project = testProject(PROPS to "micronaut.http.services.foo.", RES + "other.properties" to "micronaut.http.services.foo.")
    val file = project.file(PROPS)
    val end = file.text.length
    // Completing after `foo.` offers the parametrized key, and inserting it puts `foo` in place of
    // `*`.
    val url = complete(file, end).single { it.lookupString == "micronaut.http.services.*.url" }
    assertEquals("micronaut.http.services.foo.url", insert(file, end, url))
    // At offset 10 the typed prefix is `micronaut.`, which the port key still matches.
    assertTrue(complete(file, 10).any { it.lookupString == PORT })
    assertTrue(complete(project.file(RES + "other.properties"), end).isEmpty())
  }

  @Test
  fun `source edits drop source keys only, a bad file is skipped, duplicates in a file are dropped`() {
    // Two entries named own.a plus a truncated metadata file under resources set up the duplicate
    // case and the parse-error case.
    val project = testProject(metadata("""{"name":"own.a","type":"int"}""", """{"name":"own.a","type":"long"}"""),
      RES + "META-INF/spring-configuration-metadata.json" to "{\"properties\": [")
    val before = project.keys()
    // The broken resources file is logged and skipped instead of failing the whole key list.
    assertTrue(Logger.messages.any { it.contains("Error parsing") && it.contains("src/main/resources") })
    // Only the first own.a entry, typed int, is kept.
    assertEquals(setOf("int"), before.filter { it.name == "own.a" }.map { (it as MnMetaConfigKey).type?.getCanonicalText() }.toSet())
    // Rewriting the output metadata must refresh the source keys.
    project.file(OUTPUT_METADATA).virtualFile!!.setText(metadata("""{"name":"own.b"}""").second)
    val after = project.keys()
    assertTrue(after.any { it.name == "own.b" } && after.none { it.name == "own.a" })
    // Library keys stay the same instance after a source edit.
    assertSame(before.first { it.name == PORT }, after.first { it.name == PORT })
  }

  @Test
  fun `parametrized key ranges`() {
    val key = MnParametrizedConfigKey.getParametrizedConfigKey("endpoints.*.data-format")!!
    assertEquals("endpoints" to "data-format", key.prefix to key.suffix)
    // For `endpoints.a.d` the parameter starts after `endpoints.` at 10 and ends at the next dot,
    // at 11.
    assertEquals(TextRange(10, 11), key.getParameterRange("endpoints.a.d"))
    // With no dot after the parameter yet, there is no range.
    assertNull(key.getParameterRange("endpoints.a"))
    assertNull(key.getParameterRange("other.a.d"))
    // A name without a `.*.` segment is not parametrized.
    assertNull(MnParametrizedConfigKey.getParametrizedConfigKey("endpoints.all"))
  }
}

class ConfigValuesTest {
  /**
   * application sets the port twice and holds an upper-case host; environments a and b set the
   * port to 3 and 4.
   */
  private val module = testProject(PROPS to "$PORT=1\n$PORT=2\nMICRONAUT_SERVER_HOST=h",
    RES + "application-a.properties" to "$PORT=3", RES + "application-b.properties" to "$PORT=4").modules[0]
  /**
   * A linked set keeps the environments in the order given, and that order decides which file is
   * searched first.
   */
  private fun value(key: String, vararg environments: String, relaxed: Boolean = false) =
    MnConfigValueSearcher(module, false, key, relaxed, linkedSetOf(*environments)).findValueText()

  @Test
  fun `job 5 - an active environment's file overrides application properties`() {
    // With two definitions in one file, the later one, 2, is returned.
    assertEquals("2", value(PORT))
    // Environment a's file is searched before application, so 3 wins.
    assertEquals("3", value(PORT, "a"))
  }

  @Test
  fun `later environment wins, relaxed names only when asked`() {
    // The last listed environment is searched first: `a, b` gives b's 4, and `b, a` gives a's 3.
    assertEquals("4", value(PORT, "a", "b"))
    assertEquals("3", value(PORT, "b", "a"))
    // MICRONAUT_SERVER_HOST binds to the dotted key only through relaxed names.
    assertNull(value("micronaut.server.host"))
    assertEquals("h", value("micronaut.server.host", relaxed = true))
  }
}

class ConfigReferencesTest {
  /**
   * In application-dev, properties 0 to 8 hold valid values, with 4, a service URL, having no
   * value references. Property 9 is an unknown key, and 10 to 14 hold invalid values. The keys
   * my.cors (a map) and my.number-class (a class type) come from output metadata.
   */
  private val project = testProject(OUTPUT_METADATA to """{"properties":[
      {"name":"my.cors","type":"java.util.Map<java.lang.String,io.micronaut.http.server.cors.CorsOriginConfiguration>"},
      {"name":"my.number-class","type":"java.lang.Class<? extends java.lang.Number>"}]}""",
    RES + "application-dev.properties" to """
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
    RES + "other.properties" to "$PORT=abc")
  /**
   * Every property of the file, cast to PropertyImpl so the key and value helpers apply.
   */
  private fun properties(path: String) = (project.file(RES + path) as PropertiesFile).properties.map { it as PropertyImpl }
  private val lines = properties("application-dev.properties")
  private fun PsiReference.resolves() = resolve() != null
  private fun keyReferences(line: Int) = getPropertyKey(lines[line])!!.references
  private fun valueReferences(line: Int) = getPropertyValue(lines[line])!!.references

  @Test
  fun `job 3 - keys refer to their declarations, logger names and bean-property paths`() {
    // The first reference on the port key resolves to the bean property.
    val port = keyReferences(0).first().resolve() as BeanPropertyElement
    assertEquals(SERVER_CONFIG, port.member.containingClass?.qualifiedName)
    // The last reference on a logger.levels key is the logger name: `io.micronaut.http` resolves,
    // and `io.micronaut.nothing` does not.
    assertEquals(listOf("io.micronaut.http" to true, "io.micronaut.nothing" to false),
      listOf(5, 10).map { line -> keyReferences(line).last().let { it.canonicalText to it.resolves() } })
    // Past the map key `web`, `allow-credentials` reaches the property allowCredentials of the
    // map's value type.
    assertEquals("allowCredentials", (keyReferences(6).last().resolve() as BeanPropertyElement).name)
    // An unknown key gets a single reference that resolves to nothing.
    assertFalse(keyReferences(9).single().resolves())
  }

  @Test
  fun `job 4 - values are checked against the key's type`() {
    // An enum-typed value like HTTP_2_0 resolves to its enum constant.
    assertInstanceOf(PsiEnumConstant::class.java, valueReferences(1).single().resolve())
    assertTrue((0..8).filter { it != 4 }.all { valueReferences(it).single().resolves() })
    assertTrue((10..14).none { valueReferences(it).single().resolves() })
    // The service URL key's value gets no value references at all.
    assertEquals(0, valueReferences(4).size)
  }

  @Test
  fun `value with no key element, key of a file that is not a config file`() {
    val host = findMetaConfigKey(project.modules[0], "micronaut.server.host")!!
    val value = getPropertyValue(lines[3])!!
    val references = { key: PsiElement? ->
      MnHintReferencesProvider.getInstance().getValueReferences(host, key, value, listOf(TextRange(0, value.text.length)), ProcessingContext())
    }
    // Without a key element, no value references are given.
    assertEquals(0, references(null).size)
    // With the key element, the host value's reference resolves to the value itself.
    assertSame(value, references(getPropertyKey(lines[3])).single().resolve())
    // other.properties is not a config file, so neither the key nor the value of its property has
    // references.
    assertTrue(properties("other.properties").single().children.all { it.references.isEmpty() })
  }
}
