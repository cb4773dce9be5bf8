/*
 * Chooses reference providers for the names and values of configuration keys, held as an
 * application-level service. Value lookup runs as a fixed cascade: a provider tied to the key
 * name, then one chosen by the value's type. Next comes one chosen by the type of the bean
 * property that a map or indexed key resolves to. Last is a fallback that returns either nothing
 * or a single self reference. Each stage returns at once when it yields a provider, so earlier
 * stages win.
 */
package com.intellij.micronaut.config.hints

import com.intellij.micronaut.config.LOGGER_LEVELS_KEY
import com.intellij.microservices.jvm.config.ConfigKeyPathReference
import com.intellij.microservices.jvm.config.MetaConfigKey
import com.intellij.microservices.jvm.config.hints.BooleanHintReferenceProvider
import com.intellij.microservices.jvm.config.hints.ClassHintReferenceProvider
import com.intellij.microservices.jvm.config.hints.EncodingHintReferenceProvider
import com.intellij.microservices.jvm.config.hints.EnumHintReferenceProvider
import com.intellij.microservices.jvm.config.hints.FloatHintReferenceProvider
import com.intellij.microservices.jvm.config.hints.HintReferenceProvider
import com.intellij.microservices.jvm.config.hints.IntegerHintReferenceProvider
import com.intellij.microservices.jvm.config.hints.LocaleHintReferenceProvider
import com.intellij.microservices.jvm.config.hints.LoggerNameReferenceProvider
import com.intellij.microservices.jvm.config.hints.LongHintReferenceProvider
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.paths.GlobalPathReferenceProvider
import com.intellij.openapi.paths.WebReference
import com.intellij.openapi.util.TextRange
import com.intellij.psi.CommonClassNames
import com.intellij.psi.ElementManipulators
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiPrimitiveType
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.PsiType
import com.intellij.psi.PsiWildcardType
import com.intellij.psi.impl.beanProperties.BeanPropertyElement
import com.intellij.psi.util.PsiTypesUtil
import com.intellij.util.ProcessingContext

@Service(Service.Level.APP)
class MnHintReferencesProvider {
  companion object {
    fun getInstance(): MnHintReferencesProvider =
      service<MnHintReferencesProvider>()
  }

  /**
   * Keys are fully qualified class names, and primitives are looked up through their boxed names.
   * For example, int becomes java.lang.Integer, which selects IntegerHintReferenceProvider.
   */
  private val myByTypeProviders = mapOf(
    "java.lang.Boolean" to BooleanHintReferenceProvider(),
    "java.lang.Integer" to IntegerHintReferenceProvider(),
    "java.lang.Long" to LongHintReferenceProvider(),
    "java.lang.Float" to FloatHintReferenceProvider(),
    "java.nio.charset.Charset" to EncodingHintReferenceProvider(),
    "java.util.Locale" to LocaleHintReferenceProvider(),
    "java.time.Duration" to MnDurationHintReferenceProvider())

  /**
   * Only the logger levels key gets references on its name, and they cover the given range.
   */
  fun getKeyReferences(key: MetaConfigKey, keyPsiElement: PsiElement, textRange: TextRange, context: ProcessingContext): Array<PsiReference> {
    if (key.name == LOGGER_LEVELS_KEY) return LoggerNameReferenceProvider().getReferences(keyPsiElement, listOf(textRange), context)
    return PsiReference.EMPTY_ARRAY
  }

  fun getValueReferences(key: MetaConfigKey, keyPsiElement: PsiElement?,
                         valuePsiElement: PsiElement, valueTextRanges: List<TextRange>,
                         context: ProcessingContext): Array<PsiReference> {
    // This must run before the by-type lookup. The logger levels value type is an enum, which
    // getByTypeProvider would otherwise serve with a default EnumHintReferenceProvider.
    getExplicitProvider(key)?.let {
      return it.getReferences(valuePsiElement, valueTextRanges, context)
    }

    getByTypeProvider(key.effectiveValueElementType)?.let {
      return it.getReferences(valuePsiElement, valueTextRanges, context)
    }

    // Without the key element there is no path reference, so the bean property stage cannot run.
    if (keyPsiElement == null) return PsiReference.EMPTY_ARRAY

    // Only map or indexed keys that lack key hints reach the bean property lookup.
    if (MetaConfigKey.MAP_OR_INDEXED_WITHOUT_KEY_HINTS_CONDITION.value(key)) {
      val pojoProvider = getPojoValueProvider(keyPsiElement)
      if (pojoProvider != null) return pojoProvider.getReferences(valuePsiElement, valueTextRanges, context)
    }

    return getEraseOtherReferences(valuePsiElement)
  }

  /**
   * Returns no references when the value is an explicit web URL. Otherwise it returns one
   * reference that resolves to the value element itself.
   */
  private fun getEraseOtherReferences(valuePsiElement: PsiElement): Array<PsiReference> {
    // The colon test is a cheap precheck before the value text is extracted.
    if (WebReference.isWebReferenceWorthy(valuePsiElement) && valuePsiElement.textContains(':')) {
      //check that there is an explicit HTTP link
      val valueText = ElementManipulators.getValueText(valuePsiElement)
      if (GlobalPathReferenceProvider.isWebReferenceUrl(valueText)) {
        return PsiReference.EMPTY_ARRAY
      }
    }

    val base: PsiReference = PsiReferenceBase.createSelfReference(valuePsiElement, valuePsiElement)

    return arrayOf(base)
  }

  private fun getExplicitProvider(key: MetaConfigKey): HintReferenceProvider? {
    if (key.name == LOGGER_LEVELS_KEY) {
      // If the value type does not resolve to a class, this gives null and the cascade falls
      // through to the by-type lookup.
      val typeClass = PsiTypesUtil.getPsiClass(key.effectiveValueElementType) ?: return null
      return object : EnumHintReferenceProvider(typeClass, false) {
        /**
         * Relaxed variants are limited to the value itself, so only the exact text is matched.
         */
        override fun getRelaxedVariants(value: String): List<String> = listOf(value)
      }
    }

    return null
  }

  private fun getByTypeProvider(valueType: PsiType?): HintReferenceProvider? {
    if (valueType == null) return null

    if (valueType is PsiPrimitiveType) {
      return myByTypeProviders[valueType.getBoxedTypeName()]
    }

    val typeClass = PsiTypesUtil.getPsiClass(valueType) ?: return null

    // Enum types get a new provider on each call rather than a shared map entry.
    if (typeClass.isEnum) {
      return EnumHintReferenceProvider(typeClass)
    }

    val typeFqn = typeClass.qualifiedName ?: return null
    // A raw Class, with no parameter count of 1, gets a provider with no base class. Class<?
    // extends Foo> passes Foo as the base. A non-wildcard parameter such as Class<Foo> returns
    // null.
    if (CommonClassNames.JAVA_LANG_CLASS == typeFqn) {
      val parameters: Array<PsiType> = (valueType as PsiClassType).getParameters()
      if (parameters.size != 1) {
        return ClassHintReferenceProvider(null, false, true)
      }
      else {
        val type = parameters[0]
        if (type !is PsiWildcardType) return null
        return ClassHintReferenceProvider(type.getExtendsBound().getCanonicalText(), false, true)
      }
    }

    // Types not in the map, such as plain user classes, give null here.
    return myByTypeProviders[typeFqn]
  }

  private fun getPojoValueProvider(keyPsiElement: PsiElement): HintReferenceProvider? {
    // The last reference on the key element is taken as the one for the final path segment. Only
    // bean property paths are used.
    val reference = keyPsiElement.references.lastOrNull() as? ConfigKeyPathReference ?: return null
    if (reference.pathType != ConfigKeyPathReference.PathType.BEAN_PROPERTY) return null

    val property = reference.resolve() as? BeanPropertyElement ?: return null
    // The property type goes through the same by-type rules. For example, a Duration property
    // selects MnDurationHintReferenceProvider.
    return getByTypeProvider(property.propertyType!!)
  }
}
