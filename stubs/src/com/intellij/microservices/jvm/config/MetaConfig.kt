// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.microservices.jvm.config

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.module.Module
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiArrayType
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.PsiType
import com.intellij.util.ProcessingContext
import javax.swing.Icon

/** A configuration key that some metadata declares. */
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
  /** The type of the values: of the map's values, of the list's items, else the key's own type. */
  fun getEffectiveValueType(): PsiType?
  /** The effective value type, of its items for an array. */
  val effectiveValueElementType: PsiType?
    get() = getEffectiveValueType().let { if (it is PsiArrayType) it.componentType else it }

  enum class DeclarationResolveResult { PROPERTY, JSON_UNRESOLVED_SOURCE_TYPE, ADDITIONAL_JSON }

  class DescriptionText(val text: String) {
    override fun toString() = text
  }

  enum class AccessType {
    NORMAL, MAP, ENUM_MAP, INDEXED;

    fun getEffectiveValueType(type: PsiType): PsiType? = when (this) {
      NORMAL -> type
      MAP, ENUM_MAP -> (type as? PsiClassType)?.parameters?.getOrNull(1)
      INDEXED -> if (type is PsiArrayType) type.componentType else (type as? PsiClassType)?.parameters?.getOrNull(0)
    }

    companion object {
      @JvmField val MAP_GROUP = arrayOf(MAP, ENUM_MAP)
    }
  }

  interface MetaConfigKeyPresentation {
    val icon: Icon
    fun tuneLookupElement(lookupElement: LookupElement): LookupElement
    fun getLookupElement(): LookupElementBuilder
  }

  enum class Deprecation { NOT_DEPRECATED }

  enum class ItemHint { NONE }

  companion object {
    @JvmField val MAP_OR_INDEXED_WITHOUT_KEY_HINTS_CONDITION = Condition<MetaConfigKey> {
      it.isAccessType(AccessType.MAP, AccessType.ENUM_MAP, AccessType.INDEXED) && it.keyItemHint == ItemHint.NONE
    }
  }
}

abstract class MetaConfigKeyManager {
  abstract fun getAllMetaConfigKeys(module: Module?): List<MetaConfigKey>
  abstract fun getConfigKeyNameBinder(module: Module): ConfigKeyNameBinder

  /** Tells whether a key text in a config file names a key. */
  interface ConfigKeyNameBinder {
    fun bindsTo(key: MetaConfigKey, text: String): Boolean
  }
}

object MetaConfigKeyLookupElementBuilder {
  @JvmStatic fun create(key: MetaConfigKey, lookupString: String): LookupElementBuilder =
    LookupElementBuilder.create(key, lookupString).withIcon(key.presentation.icon).withTypeText(key.getEffectiveValueType()?.getCanonicalText())
}

/** A reference from a key text in a config file to the [MetaConfigKey] it names. */
abstract class MetaConfigKeyReference<T : PsiElement>(element: T, range: TextRange?, soft: Boolean) :
  PsiReferenceBase.Poly<T>(element, range, soft) {
  abstract fun getResolvedKey(): MetaConfigKey?

  companion object {
    @JvmField val META_CONFIG_KEY = Key.create<MetaConfigKey>("META_CONFIG_KEY")

    /** When a key reference that [element] has so far resolves to a key that meets [condition], puts it under [META_CONFIG_KEY]. */
    @JvmStatic fun findAndStoreMetaConfigKeyIfMatches(element: PsiElement, context: ProcessingContext, condition: Condition<MetaConfigKey>): Boolean {
      val key = element.references.filterIsInstance<MetaConfigKeyReference<*>>().firstNotNullOfOrNull { it.getResolvedKey() } ?: return false
      if (!condition.value(key)) return false
      context.put(META_CONFIG_KEY, key)
      return true
    }
  }
}

/** One segment of a key path past a key's name, resolving to [target]. */
class ConfigKeyPathReference(element: PsiElement, range: TextRange, val pathType: PathType, private val target: PsiElement?) :
  PsiReferenceBase<PsiElement>(element, range) {
  override fun resolve() = target

  enum class PathType { BEAN_PROPERTY }
}
