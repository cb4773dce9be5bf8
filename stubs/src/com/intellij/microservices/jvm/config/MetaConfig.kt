// Stand-in of the host IDE's API.
package com.intellij.microservices.jvm.config

import com.intellij.codeInsight.lookup.*
import com.intellij.openapi.module.Module
import com.intellij.openapi.util.*
import com.intellij.psi.*
import com.intellij.util.ProcessingContext

interface MetaConfigKey {
  val name: String
  val declarationResolveResult: DeclarationResolveResult
  val descriptionText: DescriptionText
  val accessType: AccessType
  val presentation: MetaConfigKeyPresentation
  val deprecation: Deprecation
  val itemHint: ItemHint
  val keyItemHint: ItemHint
  val manager: MetaConfigKeyManager
  fun isAccessType(vararg types: AccessType): Boolean
  fun getEffectiveValueType(): PsiType?
  val effectiveValueElementType get() = getEffectiveValueType().let { if (it is PsiArrayType) it.componentType else it }

  enum class DeclarationResolveResult { PROPERTY, JSON_UNRESOLVED_SOURCE_TYPE, ADDITIONAL_JSON }
  class DescriptionText(val text: String)
  enum class Deprecation { NOT_DEPRECATED }
  enum class ItemHint { NONE }

  enum class AccessType {
    NORMAL, MAP, ENUM_MAP, INDEXED;
    fun getEffectiveValueType(type: PsiType): PsiType? = when (this) {
      NORMAL -> type
      MAP, ENUM_MAP -> (type as? PsiClassType)?.parameters?.getOrNull(1)
      INDEXED -> if (type is PsiArrayType) type.componentType else (type as? PsiClassType)?.parameters?.getOrNull(0)
    }
    companion object { val MAP_GROUP = arrayOf(MAP, ENUM_MAP) }
  }

  interface MetaConfigKeyPresentation {
    val icon: javax.swing.Icon
    fun tuneLookupElement(lookupElement: LookupElement): LookupElement
    fun getLookupElement(): LookupElementBuilder
  }

  companion object {
    val MAP_OR_INDEXED_WITHOUT_KEY_HINTS_CONDITION = Condition<MetaConfigKey> { it.accessType != AccessType.NORMAL && it.keyItemHint == ItemHint.NONE }
  }
}

abstract class MetaConfigKeyManager {
  abstract fun getAllMetaConfigKeys(module: Module?): List<MetaConfigKey>
  abstract fun getConfigKeyNameBinder(module: Module): ConfigKeyNameBinder
  interface ConfigKeyNameBinder { fun bindsTo(key: MetaConfigKey, text: String): Boolean }
}

/**
 * Ignores the key and gives a bare builder, while the platform's builder presents the key's
 * details.
 */
object MetaConfigKeyLookupElementBuilder { fun create(key: MetaConfigKey, lookupString: String) = LookupElementBuilder(lookupString) }

abstract class MetaConfigKeyReference<T : PsiElement>(element: T, range: TextRange?, soft: Boolean) : PsiReferenceBase.Poly<T>(element, range, soft) {
  abstract fun getResolvedKey(): MetaConfigKey?

  companion object {
    val META_CONFIG_KEY = Key.create<MetaConfigKey>("META_CONFIG_KEY")
    fun findAndStoreMetaConfigKeyIfMatches(element: PsiElement, context: ProcessingContext, condition: Condition<MetaConfigKey>) =
      element.references.filterIsInstance<MetaConfigKeyReference<*>>().firstNotNullOfOrNull { it.getResolvedKey() }
        ?.takeIf { condition.value(it) }?.also { context.put(META_CONFIG_KEY, it) } != null
  }
}

class ConfigKeyPathReference(element: PsiElement, range: TextRange, private val target: PsiElement?) : PsiReferenceBase<PsiElement>(element, range) {
  val pathType = PathType.BEAN_PROPERTY
  override fun resolve() = target
  enum class PathType { BEAN_PROPERTY }
}
