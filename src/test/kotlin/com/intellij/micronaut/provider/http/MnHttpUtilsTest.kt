package com.intellij.micronaut.provider.http

import com.intellij.micronaut.jam.http.MnController
import com.intellij.micronaut.jam.http.MnHttpMappingInfo
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.search.GlobalSearchScope
import host.testProject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MnHttpUtilsTest {
  private val api = "Api" to """
    @Client(id = "svc", path = "/api")
    public interface Api { @Get("/items") String items(); }"""

  /** Each request handler of the classes as `VERB path Class.method`. */
  private fun handlers(vararg classes: Pair<String, String>): List<String> {
    val project = testProject(*classes.map { (name, body) ->
      "src/main/java/demo/$name.java" to "package demo;\nimport io.micronaut.http.annotation.*;\nimport io.micronaut.http.client.annotation.Client;\n$body"
    }.toTypedArray())
    return classes.map { JavaPsiFacade.getInstance(project).findClass("demo.${it.first}", GlobalSearchScope.allScope(project))!! }.flatMap { cls ->
      if (cls.name == "Both") assertTrue(getHttpMappingsHolder(cls) is MnController)
      cls.methods.filter(::isHttpRequestHandler).map { m ->
        val mapping = getHttpMapping(m)!!
        "${mapping.method} ${getHttpResourcePath(MnHttpMappingInfo(mapping, cls))} ${cls.name}.${m.name}"
      }
    }
  }

  @Test
  fun controllerAndClientMappings() {
    assertEquals(listOf("GET /hello/{name} Hello.hi", "POST /hello/save Hello.save", "GET /api/items Api.items"), handlers("Hello" to """
      @Controller("/hello")
      public class Hello {
        @Get("/{name}") public String hi(String name) { return name; }
        @Post(uri = "save") public void save() {}
        public void helper() {}
      }""", api))
  }

  @Test
  fun rules() {
    // The controller's path wins over the client's, a method's @UriMapping over its verb's value; private and
    // static methods are no handlers; an override takes the mapping of the method it overrides.
    assertEquals(listOf("GET /c/u Both.a", "GET /c/items Both.items"), handlers(api, "Both" to """
      @Controller("/c") @Client(path = "/k")
      public class Both implements Api {
        @Get("/a") @UriMapping("/u") public void a() {}
        @Get("/p") private void p() {}
        @Get("/s") public static void s() {}
        public String items() { return ""; }
      }""").drop(1))
  }
}
