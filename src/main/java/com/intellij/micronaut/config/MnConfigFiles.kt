package com.intellij.micronaut.config

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.micronaut.config.MnConfigValueSearcher.*
import com.intellij.microservices.jvm.config.MetaConfigKey
import com.intellij.microservices.jvm.config.MetaConfigKey.*
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.util.TextRange
import com.intellij.psi.*
import com.intellij.util.Processor

/** Reads the Micronaut config files of one file type. */
abstract class MnConfigFileContributor(val fileType: FileType) {
  abstract fun findKey(psiFile: PsiFile, key: String): PsiElement?
  abstract fun getKeyVariants(psiFile: PsiFile): Collection<LookupElement>
  /** Hands the processor the key's definitions in the file, the one Micronaut uses first; false if it stopped. */
  abstract fun processConfigValues(params: MnConfigValueSearchParams, processor: Processor<in MnConfigValueResult>): Boolean

  companion object {
    val EP_NAME = ExtensionPointName.create<MnConfigFileContributor>("com.intellij.micronaut.configFileContributor")

    fun forFile(file: PsiFile) = EP_NAME.extensionList.firstOrNull { it.fileType == file.fileType }

    /** The config files at the top of the module's source roots. */
    fun getConfigFiles(module: Module, includeTests: Boolean) = module.getSourceRoots(includeTests).flatMap { it.children }
      .mapNotNull { if (it.isDirectory) null else PsiManager.getInstance(module.project).findFile(it) }.filter { it.isMicronautConfigFile() }
  }
}

/** True for `application`, `application-<env>` and the bootstrap ones, of a file type a contributor reads. */
fun PsiFile.isMicronautConfigFile() = CONFIG_FILE_NAME.matches(name.substringBeforeLast('.')) && MnConfigFileContributor.forFile(this) != null

private val CONFIG_FILE_NAME = Regex("(application|bootstrap)(-[^.]+)?")

/**
 * The value Micronaut uses for [keyName]: the `application-<env>` files, the last active environment first, then `application`.
 * A key no metadata declares is searched as a plain key.
 */
class MnConfigValueSearcher(private val module: Module, private val includeTests: Boolean, private val keyName: String,
                            private val checkRelaxedNames: Boolean = false, private val activeEnvironments: Set<String> = emptySet()) {
  fun findValueText(): String? {
    val files = MnConfigFileContributor.getConfigFiles(module, includeTests)
    val key = MnMetaConfigKeyManager.getInstance().getAllMetaConfigKeys(module).firstOrNull { it.name == keyName }
              ?: MnMetaConfigKey(files.firstOrNull() ?: return null, DeclarationResolveResult.PROPERTY, keyName, DescriptionText(""), null, null, AccessType.NORMAL)
    for (baseName in activeEnvironments.reversed().map { "application-$it" } + "application") {
      for (file in files.filter { it.name.substringBeforeLast('.') == baseName }) {
        var result: MnConfigValueResult? = null
        MnConfigFileContributor.forFile(file)!!.processConfigValues(MnConfigValueSearchParams(module, file, key, checkRelaxedNames)) {
          result = it
          false
        }
        result?.let { return it.valueText }
      }
    }
    return null
  }

  class MnConfigValueSearchParams(val module: Module, val configFile: PsiFile, val configKey: MetaConfigKey, val checkRelaxedNames: Boolean)

  class MnConfigValueResult(val keyElement: PsiElement, val valueElement: PsiElement?, val valueText: String?, val params: MnConfigValueSearchParams)
}

/** A config key named in code: refers to its definitions in the config files and its declaration. */
class MnConfigPlaceholderReference private constructor(element: PsiElement, range: TextRange, soft: Boolean, private val metaConfigKeyVariants: Boolean) :
  PsiReferenceBase.Poly<PsiElement>(element, range, soft) {
  override fun multiResolve(incompleteCode: Boolean): Array<ResolveResult> {
    val module = ModuleUtilCore.findModuleForPsiElement(element) ?: return emptyArray()
    val definitions = MnConfigFileContributor.getConfigFiles(module, true).mapNotNull { MnConfigFileContributor.forFile(it)!!.findKey(it, value) }
    val declaration = (findMetaConfigKey(module, value) as? MnMetaConfigKey)?.getDeclaration()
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
