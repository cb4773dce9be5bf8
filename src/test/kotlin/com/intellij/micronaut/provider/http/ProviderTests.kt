/*
 * Checks three parts of the Micronaut support on small Java projects built by testProject. The
 * first is which methods count as HTTP request handlers and the verb and path each maps to. The
 * second is which scheme and authority pairs a mapping's module serves according to
 * application.properties. The third is which string literals get references to configuration keys.
 * Each test class has one helper that builds a project, walks it through the feature's functions
 * and flattens the result to strings in visiting order, so each test compares ordered lists.
 */
package com.intellij.micronaut.provider.http

import com.intellij.micronaut.config.MnConfigPlaceholderReference
import com.intellij.micronaut.jam.http.*
import com.intellij.psi.PsiLiteralExpression
import com.intellij.psi.util.PsiTreeUtil
import host.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class MnHttpUtilsTest {
  /**
   * A client interface with one handler, which shows as "GET /api/items Api.items": the client's
   * path is joined with the verb's path, and the id "svc" does not appear in the result.
   */
  private val api = "Api" to """@Client(id = "svc", path = "/api") public interface Api { @Get("/items") String items(); }"""

  /** Each request handler of the classes as `VERB path Class.method`. */
  private fun handlers(vararg classes: Pair<String, String>): List<String> {
    // Each pair becomes demo/<name>.java, with the package line and the imports for the HTTP and
    // client annotations placed before its body. All classes share one project, so one class can
    // implement another.
    val project = testProject(*classes.map { (name, body) ->
      "src/main/java/demo/$name.java" to "package demo;import io.micronaut.http.annotation.*;import io.micronaut.http.client.annotation.Client;$body"
    }.toTypedArray())
    // Classes are visited in argument order and their handlers in declaration order, which is why
    // the rules test can drop the first entry, the one from Api.
    return classes.flatMap { (name) ->
      val cls = project.findClass("demo.$name")
      // Both carries @Controller and @Client, and its holder must be taken as the controller,
      // which is why its paths start with "/c".
      if (name == "Both") assertTrue(getHttpMappingsHolder(cls) is MnController)
      // Non-handlers such as helper are filtered out first, so getHttpMapping can be forced
      // non-null on what remains.
      cls.methods.filter(::isHttpRequestHandler).map { m ->
        val mapping = getHttpMapping(m)!!
        "${mapping.method} ${getHttpResourcePath(MnHttpMappingInfo(mapping, cls))} $name.${m.name}"
      }
    }
  }

  @Test
  fun controllerAndClientMappings() {
    // "save" has no leading slash yet comes out as "/hello/save", so the join supplies the
    // separator; helper has no verb annotation and gives no entry.
    assertEquals(listOf("GET /hello/{name} Hello.hi", "POST /hello/save Hello.save", "GET /api/items Api.items"), handlers("Hello" to """
      @Controller("/hello") public class Hello {
        @Get("/{name}") public String hi(String name) { return name; }
        @Post(uri = "save") public void save() {}
        public void helper() {}
      }""", api))
  }

  /**
   * Api is passed first so that Both can implement it, and drop(1) then removes Api's own entry
   * from the result.
   */
  @Test
  fun rules() {
    // The controller's path wins over the client's, a method's @UriMapping over its verb's value; private and
    // static methods are no handlers; an override takes the mapping of the method it overrides.
    assertEquals(listOf("GET /c/u Both.a", "GET /c/items Both.items"), handlers(api, "Both" to """
      @Controller("/c") @Client(path = "/k") public class Both implements Api {
        @Get("/a") @UriMapping("/u") public void a() {}
        @Get("/p") private void p() {}
        @Get("/s") public static void s() {}
        public String items() { return ""; }
      }""").drop(1))
  }
}

/**
 * Runs the authority lookup for one controller method under different application.properties
 * contents and compares the pairs in order.
 */
class MnModuleAuthoritiesInfoTest {
  private fun authorities(properties: String): List<String> {
    // The properties file is written even when the text is empty, so the file exists and every
    // default applies.
    val project = testProject(PROPS to properties, "src/main/java/demo/Hello.java" to
      "package demo;import io.micronaut.http.annotation.*;@Controller(\"/h\") public class Hello { @Get public void hi() {} }")
    val holder = project.findClass("demo.Hello")
    // hi is the class's only method, so methods[0] is the handler. The authority result is forced
    // non-null, so a missing result fails here instead of giving an empty list.
    val info = MnHttpMappingInfo(getHttpMapping(holder.methods[0])!!, holder)
    // Scheme and authority text are joined with nothing between them, so the expected strings read
    // as URLs.
    return authoritiesForMapping(info)!!.schemeAndAuthorityList.map { (scheme, authority) -> scheme + authority.text }
  }

  private val s = "micronaut.server."
  private fun assertAuthorities(properties: String, vararg expected: String) = assertEquals(expected.toList(), authorities(properties))

  @Test
  fun `job 8 - the authorities of the mapping's module come from its configuration`() {
    // With no keys the result is plain http on 8080, and server.port changes only the port.
    assertAuthorities("", "http://localhost:8080")
    assertAuthorities("${s}port=9000", "http://localhost:9000")
  }

  @Test
  fun `ssl, deprecated ssl and dual protocol with their defaults`() {
    // SSL alone switches to https on 8443 unless ssl.port is set; the older micronaut.ssl.* keys
    // give the same result with their own port.
    assertAuthorities("${s}ssl.enabled=true", "https://localhost:8443")
    assertAuthorities("${s}ssl.enabled=true\n${s}ssl.port=9443", "https://localhost:9443")
    assertAuthorities("micronaut.ssl.enabled=true\nmicronaut.ssl.port=7443", "https://localhost:7443")
    // dual-protocol lists the https authority before the http one, each with its own default, and
    // each port is overridden separately: 7443 from the older SSL key and 9000 from server.port.
    assertAuthorities("${s}dual-protocol=true", "https://localhost:8443", "http://localhost:8080")
    assertAuthorities("${s}dual-protocol=true\nmicronaut.ssl.port=7443\n${s}port=9000", "https://localhost:7443", "http://localhost:9000")
  }
}

class MnPropertyReferenceContributorTest {
  /** Each string literal of class `demo.C` with its references as `text(start,end)`. */
  private fun references(body: String): List<List<String>> {
    // a.b is the only key defined, so each reference must resolve into application.properties.
    val project = testProject(PROPS to "a.b=1", "src/main/java/demo/C.java" to "package demo;import io.micronaut.context.annotation.*;$body")
    // Literals are collected from the whole file of demo.C in tree order. Each becomes the sorted
    // list of its references, written as canonical text plus the range inside the literal, whose
    // text includes the quotes.
    return PsiTreeUtil.collectElementsOfType(project.findClass("demo.C").containingFile, PsiLiteralExpression::class.java).map { literal ->
      literal.references.map { ref ->
        assertTrue(ref is MnConfigPlaceholderReference)
        // A reference that does not resolve, or resolves outside the properties file, fails the
        // test here.
        assertEquals("application.properties", ref.resolve()?.containingFile?.name)
        "${ref.canonicalText}${ref.rangeInElement}"
      }.sorted()
    }
  }

  @Test
  fun propertyKeysInCode() {
    // (1,4) skips the opening quote, since a.b covers characters 1 to 3 of the quoted literal. The
    // fourth literal is the empty string in orElse, which has no reference, so singleOrNull gives
    // null.
    assertEquals(listOf("a.b(1,4)", "a.b(1,4)", "a.b(1,4)", null), references("""
      @Requires(property = "a.b") public class C {
        @Property(name = "a.b") String p;
        String read(io.micronaut.context.env.Environment env) { return env.getProperty("a.b", String.class).orElse(""); }
      }""").map { it.singleOrNull() })
  }

  @Test
  fun rules() {
    // A default after `:` is left out, only the innermost of nested placeholders counts, and neither a call on
    // a receiver that is no PropertyResolver nor a string in an annotation that is not listed gets one.
    val d = '$'
    // Counting the quote as 0, the first a.b spans 3 to 6 and the nested one spans 16 to 19. The
    // list is sorted as strings, so "a.b(16,19)" comes first. The System.getProperty literal and
    // the @Deprecated value give empty lists.
    assertEquals(listOf(listOf("a.b(16,19)", "a.b(3,6)"), emptyList(), emptyList()), references("""
      public class C {
        @Value("$d{a.b:x} $d{c.$d{a.b}}") String v;
        String read() { return System.getProperty("a.b"); }
        @Deprecated(since = "$d{a.b}") void old() {}
      }"""))
  }
}
