// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.json.psi

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonToken
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementBase
import com.intellij.psi.PsiFileBase
import com.intellij.psi.PsiLanguageInjectionHost

object JsonFileType : FileType("JSON", "json")

/** A JSON file, parsed by Jackson when its content is first asked for; a file that does not parse throws then. */
class JsonFile(project: Project, file: VirtualFile?, text: String) : PsiFileBase(project, file, text, JsonFileType, "JSON") {
  /** Always from disk here; the plug-in reads its path as such. */
  override val virtualFile: VirtualFile get() = super.virtualFile!!
  val topLevelValue: JsonValue? by lazy { parse() }
  override val children: List<PsiElement> get() = listOfNotNull(topLevelValue)
  override fun create(text: String) = JsonFile(project, virtualFile, text)

  private fun parse(): JsonValue? {
    val parser = JsonFactory().createParser(text)
    fun start() = parser.currentTokenLocation().charOffset.toInt()
    fun <T : JsonElement> T.ended() = apply { end = parser.currentLocation().charOffset.toInt() }
    fun value(parent: PsiElement): JsonValue = when (parser.currentToken()) {
      JsonToken.START_OBJECT -> JsonObject(parent, start()).also { o ->
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
          val property = JsonProperty(o, start(), parser.currentName())
          parser.nextToken()
          property.value = value(property)
          o.propertyList.add(property.ended())
        }
      }.ended()
      JsonToken.START_ARRAY -> JsonArray(parent, start()).also { a ->
        while (parser.nextToken() != JsonToken.END_ARRAY) a.valueList.add(value(a))
      }.ended()
      JsonToken.VALUE_STRING -> JsonStringLiteral(parent, start(), parser.text).ended()
      else -> JsonLiteral(parent, start()).ended()
    }
    return parser.nextToken()?.let { value(this) }
  }
}

abstract class JsonElement(parent: PsiElement, private val start: Int) : PsiElementBase(parent) {
  var end = start
  override val textRange get() = TextRange(start, end)
}

abstract class JsonValue(parent: PsiElement, start: Int) : JsonElement(parent, start)

class JsonObject(parent: PsiElement, start: Int) : JsonValue(parent, start) {
  val propertyList = ArrayList<JsonProperty>()
  override val children: List<PsiElement> get() = propertyList
  fun findProperty(name: String): JsonProperty? = propertyList.firstOrNull { it.name == name }
}

class JsonProperty(parent: PsiElement, start: Int, val name: String) : JsonElement(parent, start) {
  var value: JsonValue? = null
  override val children: List<PsiElement> get() = listOfNotNull(value)
}

class JsonArray(parent: PsiElement, start: Int) : JsonValue(parent, start) {
  val valueList = ArrayList<JsonValue>()
  override val children: List<PsiElement> get() = valueList
}

class JsonStringLiteral(parent: PsiElement, start: Int, val value: String) : JsonValue(parent, start), PsiLanguageInjectionHost

/** A number, `true`, `false` or `null`. */
class JsonLiteral(parent: PsiElement, start: Int) : JsonValue(parent, start)
