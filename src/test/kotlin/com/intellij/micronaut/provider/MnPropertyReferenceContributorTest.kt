package com.intellij.micronaut.provider

import com.intellij.micronaut.config.MnConfigPlaceholderReference
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiLiteralExpression
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.PsiTreeUtil
import host.testProject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MnPropertyReferenceContributorTest {
  /** Each string literal of class `demo.C` with its references as `text(start,end)`. */
  private fun references(body: String): List<List<String>> {
    val project = testProject("src/main/resources/application.properties" to "a.b=1",
                              "src/main/java/demo/C.java" to "package demo;\nimport io.micronaut.context.annotation.*;\n$body")
    val file = JavaPsiFacade.getInstance(project).findClass("demo.C", GlobalSearchScope.allScope(project))!!.containingFile
    return PsiTreeUtil.collectElementsOfType(file, PsiLiteralExpression::class.java).map { literal ->
      literal.references.map { ref ->
        assertTrue(ref is MnConfigPlaceholderReference)
        assertEquals("application.properties", ref.resolve()?.containingFile?.name)
        "${ref.canonicalText}${ref.rangeInElement}"
      }.sorted()
    }
  }

  @Test
  fun propertyKeysInCode() {
    assertEquals(listOf("a.b(1,4)", "a.b(1,4)", "a.b(1,4)", null), references("""
      @Requires(property = "a.b")
      public class C {
        @Property(name = "a.b") String p;
        String read(io.micronaut.context.env.Environment env) { return env.getProperty("a.b", String.class).orElse(""); }
      }""").map { it.singleOrNull() })
  }

  @Test
  fun rules() {
    // A default after `:` is left out, only the innermost of nested placeholders counts, and neither a call on
    // a receiver that is no PropertyResolver nor a string in an annotation that is not listed gets one.
    assertEquals(listOf(listOf("a.b(16,19)", "a.b(3,6)"), emptyList(), emptyList()), references("""
      public class C {
        @Value("${'$'}{a.b:x} ${'$'}{c.${'$'}{a.b}}") String v;
        String read() { return System.getProperty("a.b"); }
        @Deprecated(since = "${'$'}{a.b}") void old() {}
      }"""))
  }
}
