package com.intellij.micronaut.config.properties

import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.micronaut.config.MnMetaConfigKey
import com.intellij.micronaut.config.MnMetaConfigKeyManager
import com.intellij.micronaut.config.MnParametrizedConfigKey
import com.intellij.micronaut.config.findMetaConfigKey
import com.intellij.microservices.jvm.config.MetaConfigKey
import com.intellij.microservices.jvm.config.MetaConfigKeyReference
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiElement
import com.intellij.psi.ResolveResult

/**
 * From a property key to the [MetaConfigKey] it binds to (parametrized, map and indexed keys
 * included), resolving to the key's declaration. Its variants are the module's keys.
 */
class MnPropertyKeyMetaConfigKeyReference(element: PsiElement) : MetaConfigKeyReference<PsiElement>(element, null, true) {
  override fun getResolvedKey(): MetaConfigKey? =
    ModuleUtilCore.findModuleForPsiElement(element)?.let { findMetaConfigKey(it, value) }

  override fun multiResolve(incompleteCode: Boolean): Array<ResolveResult> =
    listOfNotNull((getResolvedKey() as? MnMetaConfigKey)?.getDeclaration()).map { ResolveResult(it) }.toTypedArray()

  override fun getVariants(): Array<Any> =
    MnMetaConfigKeyManager.getInstance().getAllMetaConfigKeys(ModuleUtilCore.findModuleForPsiElement(element))
      .map { it.presentation.tuneLookupElement(it.presentation.getLookupElement().withInsertHandler(INSERT_PARAMETER)) }
      .toTypedArray()

  companion object {
    /** The parameter typed for the `*` of a parametrized key, put on its variant when completion matched it. */
    @JvmField
    val PARAMETER_KEY = Key.create<String>("MnPropertyKeyMetaConfigKeyReference.PARAMETER")

    /** Puts the typed parameter in place of the inserted `*`. */
    private val INSERT_PARAMETER = InsertHandler<LookupElement> { context, item ->
      val parameter = item.getUserData(PARAMETER_KEY) ?: return@InsertHandler
      val key = MnParametrizedConfigKey.getParametrizedConfigKey(item.lookupString) ?: return@InsertHandler
      val star = context.startOffset + key.prefix.length + 1
      context.document.replaceString(star, star + 1, parameter)
      context.tailOffset += parameter.length - 1
    }
  }
}
