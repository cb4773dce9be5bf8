/*
 * Adds Micronaut config-key references to the keys and values of .properties files. A key always
 * gets one reference. That reference binds the key's text to a module's meta config key through
 * findMetaConfigKey and resolves to the key's declaration. Its completion variants list every key
 * of the module, and an insert handler puts a typed parameter in place of a `*`. A value gets the
 * hint references that the shared hint provider returns for the key its property names, over the
 * value's whole text range. It gets none when the element has no module or the name binds to no
 * key.
 */
package com.intellij.micronaut.config.properties

import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.lang.properties.psi.impl.*
import com.intellij.micronaut.config.*
import com.intellij.micronaut.config.hints.MnHintReferencesProvider
import com.intellij.microservices.jvm.config.MetaConfigKeyReference
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.util.Key
import com.intellij.psi.*
import com.intellij.util.ProcessingContext

/**
 * Picks the first key or value PSI child of a property; the result is null if the property has
 * none.
 */
object MnPropertiesUtils {
  fun getPropertyKey(property: PropertyImpl) = property.children.filterIsInstance<PropertyKeyImpl>().firstOrNull()
  fun getPropertyValue(property: PropertyImpl) = property.children.filterIsInstance<PropertyValueImpl>().firstOrNull()
}

/** From a property key to the config key it binds to; resolves to the key's declaration. */
class MnPropertyKeyMetaConfigKeyReference(element: PsiElement) : MetaConfigKeyReference<PsiElement>(element, null, true) {
  /**
   * Null when the element belongs to no module. Otherwise it is the key with exactly this name, or
   * else a relaxed binding that prefers NORMAL-access keys.
   */
  override fun getResolvedKey() = ModuleUtilCore.findModuleForPsiElement(element)?.let { findMetaConfigKey(it, value) }

  /**
   * Only a resolved MnMetaConfigKey yields a declaration; any other outcome gives an empty array.
   */
  override fun multiResolve(incompleteCode: Boolean) =
    listOfNotNull((getResolvedKey() as? MnMetaConfigKey)?.getDeclaration()).map { ResolveResult(it) }.toTypedArray()

  /**
   * Every variant carries INSERT_PARAMETER, which does nothing unless the lookup item holds
   * PARAMETER_KEY.
   */
  override fun getVariants(): Array<Any> = MnMetaConfigKeyManager.getInstance().getAllMetaConfigKeys(ModuleUtilCore.findModuleForPsiElement(element))
    .map { it.presentation.tuneLookupElement(it.presentation.getLookupElement().withInsertHandler(INSERT_PARAMETER)) }.toTypedArray()

  companion object {
    /** The parameter typed for the `*` of a parametrized key's variant. */
    val PARAMETER_KEY = Key.create<String>("MnPropertyKeyMetaConfigKeyReference.PARAMETER")

    /** Puts the typed parameter in place of the inserted `*`. */
    private val INSERT_PARAMETER = InsertHandler<LookupElement> { context, item ->
      val parameter = item.getUserData(PARAMETER_KEY) ?: return@InsertHandler
      // A lookup string without a `.*.` segment is left as inserted.
      val key = MnParametrizedConfigKey.getParametrizedConfigKey(item.lookupString) ?: return@InsertHandler
      // For `micronaut.http.services.*.url` inserted at offset 0, the prefix
      // `micronaut.http.services` has 23 characters, so the `*` sits at 24.
      val star = context.startOffset + key.prefix.length + 1
      // Replaces exactly the one-character `*` with the parameter.
      context.document.replaceString(star, star + 1, parameter)
      // The text grew by the parameter's length minus the removed star, so the tail moves by that
      // amount; `foo` shifts it by 2.
      context.tailOffset += parameter.length - 1
    }
  }
}

internal class MnPropertiesKeyReferenceProvider : PsiReferenceProvider() {
  /**
   * Every key element gets one reference, even when no key binds; resolving it then yields
   * nothing.
   */
  override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> = arrayOf(MnPropertyKeyMetaConfigKeyReference(element))
}

/** The value references that [MnHintReferencesProvider] gives for the property's key. */
internal class MnPropertiesValueReferenceProvider : PsiReferenceProvider() {
  override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> {
    // Only a value whose parent is a property is handled.
    val property = element.parent as? PropertyImpl ?: return PsiReference.EMPTY_ARRAY
    // Binds by the property's full name, so a value of an unknown key gets no references.
    val key = ModuleUtilCore.findModuleForPsiElement(element)?.let { findMetaConfigKey(it, property.name) } ?: return PsiReference.EMPTY_ARRAY
    // The key element may be null when the property has none; the range spans the value's text.
    return MnHintReferencesProvider.getInstance().getValueReferences(
      key, MnPropertiesUtils.getPropertyKey(property), element, listOf(ElementManipulators.getValueTextRange(element)), context)
  }
}
