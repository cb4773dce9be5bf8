package com.intellij.micronaut.provider.http

import com.intellij.micronaut.jam.http.MnHttpMappingInfo
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.search.GlobalSearchScope
import host.testProject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MnModuleAuthoritiesInfoTest {
  private fun authorities(properties: String): List<String> {
    val project = testProject("src/main/resources/application.properties" to properties, "src/main/java/demo/Hello.java" to
      "package demo;\nimport io.micronaut.http.annotation.*;\n@Controller(\"/hello\") public class Hello { @Get public String hi() { return \"\"; } }")
    val holder = JavaPsiFacade.getInstance(project).findClass("demo.Hello", GlobalSearchScope.allScope(project))!!
    val info = MnHttpMappingInfo(getHttpMapping(holder.methods[0])!!, holder)
    return authoritiesForMapping(info)!!.schemeAndAuthorityList.map { (scheme, authority) -> scheme + authority.text }
  }

  @Test
  fun `job 8 - the authorities of the mapping's module come from its configuration`() {
    assertEquals(listOf("http://localhost:8080"), authorities(""))
    assertEquals(listOf("http://localhost:9000"), authorities("micronaut.server.port=9000"))
  }

  @Test
  fun `ssl, deprecated ssl and dual protocol with their defaults`() {
    assertEquals(listOf("https://localhost:8443"), authorities("micronaut.server.ssl.enabled=true"))
    assertEquals(listOf("https://localhost:9443"), authorities("micronaut.server.ssl.enabled=true\nmicronaut.server.ssl.port=9443"))
    assertEquals(listOf("https://localhost:7443"), authorities("micronaut.ssl.enabled=true\nmicronaut.ssl.port=7443"))
    assertEquals(listOf("https://localhost:8443", "http://localhost:8080"), authorities("micronaut.server.dual-protocol=true"))
    assertEquals(listOf("https://localhost:7443", "http://localhost:9000"),
                 authorities("micronaut.server.dual-protocol=true\nmicronaut.ssl.port=7443\nmicronaut.server.port=9000"))
  }
}
