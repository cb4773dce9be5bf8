package com.intellij.micronaut.config

import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.ResolveResult

/**
 * A config key named in code (`${key}` or a property name): it refers to the key's definitions in the
 * module's config files and to the declaration of its [com.intellij.microservices.jvm.config.MetaConfigKey].
 */
class MnConfigPlaceholderReference private constructor(element: PsiElement, range: TextRange, soft: Boolean,
                                                       private val metaConfigKeyVariants: Boolean) :
  PsiReferenceBase.Poly<PsiElement>(element, range, soft) {

  override fun multiResolve(incompleteCode: Boolean): Array<ResolveResult> {
    val module = ModuleUtilCore.findModuleForPsiElement(element) ?: return emptyArray()
    val name = value
    val definitions = MnConfigFileContributor.getConfigFiles(module, true).mapNotNull { MnConfigFileContributor.forFile(it)!!.findKey(it, name) }
    val declaration = (findMetaConfigKey(module, name) as? MnMetaConfigKey)?.getDeclaration()
    return (definitions + listOfNotNull(declaration)).map { ResolveResult(it) }.toTypedArray()
  }

  /** The keys defined in the module's config files, and its config keys when asked for. */
  override fun getVariants(): Array<Any> {
    val module = ModuleUtilCore.findModuleForPsiElement(element) ?: return emptyArray()
    val defined = MnConfigFileContributor.getConfigFiles(module, true).flatMap { MnConfigFileContributor.forFile(it)!!.getKeyVariants(it) }
    val declared = if (!metaConfigKeyVariants) emptyList()
                   else MnMetaConfigKeyManager.getInstance().getAllMetaConfigKeys(module).map { it.presentation.tuneLookupElement(it.presentation.getLookupElement()) }
    return (defined + declared).toTypedArray()
  }

  class Builder(private val element: PsiElement, private val range: TextRange, private val soft: Boolean) {
    private var metaConfigKeyVariants = false

    fun withMetaConfigKeyVariants() = apply { metaConfigKeyVariants = true }

    fun build(): PsiReference = MnConfigPlaceholderReference(element, range, soft, metaConfigKeyVariants)
  }
}
