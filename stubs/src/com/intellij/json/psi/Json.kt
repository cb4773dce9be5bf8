// Stand-in of the host IDE's API.
package com.intellij.json.psi

import com.fasterxml.jackson.core.*
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*

class JsonFile(project: Project, file: VirtualFile?, text: String) : PsiFileBase(project, file, text, FileType("JSON", "json"), "JSON") {
  override val virtualFile get() = super.virtualFile!!
  // Parsed with Jackson on first access, so malformed text throws here, whereas the platform's
  // JSON PSI tolerates syntax errors.
  val topLevelValue: JsonElement? by lazy {
    val parser = JsonFactory().createParser(text)
    fun start() = parser.currentTokenLocation().charOffset.toInt()
    fun <T : JsonElement> T.ended() = apply { end = parser.currentLocation().charOffset.toInt() }
    fun value(parent: PsiElement): JsonElement = when (parser.currentToken()) {
      JsonToken.START_OBJECT -> JsonObject(parent, start()).also { o ->
        while (parser.nextToken() == JsonToken.FIELD_NAME) o.propertyList.add(JsonProperty(o, start(), parser.currentName()).also { parser.nextToken(); it.value = value(it) }.ended())
      }
      JsonToken.START_ARRAY -> JsonArray(parent, start()).also { a -> while (parser.nextToken() != JsonToken.END_ARRAY) a.valueList.add(value(a)) }
      // Numbers, booleans and null stay plain JsonElement here; the platform has distinct literal
      // classes for them.
      JsonToken.VALUE_STRING -> JsonStringLiteral(parent, start(), parser.text)
      else -> JsonElement(parent, start())
    }.ended()
    parser.nextToken()?.let { value(this) }
  }
  override val children get() = listOfNotNull(topLevelValue)
  override fun create(text: String) = JsonFile(project, virtualFile, text)
}

open class JsonElement(parent: PsiElement, private val start: Int) : PsiElementBase(parent) {
  var end = start
  override val textRange get() = TextRange(start, end)
}

class JsonObject(parent: PsiElement, start: Int) : JsonElement(parent, start) {
  val propertyList = ArrayList<JsonProperty>()
  fun findProperty(name: String) = propertyList.firstOrNull { it.name == name }
}

class JsonProperty(parent: PsiElement, start: Int, val name: String) : JsonElement(parent, start) { var value: JsonElement? = null }

class JsonArray(parent: PsiElement, start: Int) : JsonElement(parent, start) { val valueList = ArrayList<JsonElement>() }

class JsonStringLiteral(parent: PsiElement, start: Int, val value: String) : JsonElement(parent, start), PsiLanguageInjectionHost
