package com.intellij.micronaut.config

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.micronaut.config.MnConfigValueSearcher.MnConfigValueResult
import com.intellij.micronaut.config.MnConfigValueSearcher.MnConfigValueSearchParams
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.module.Module
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.util.Processor

/** Reads Micronaut config files of one file type; the contributors are the extensions of [EP_NAME]. */
abstract class MnConfigFileContributor(val fileType: FileType) {
  abstract fun findKey(psiFile: PsiFile, key: String): PsiElement?

  abstract fun getKeyVariants(psiFile: PsiFile): Collection<LookupElement>

  /** Hands the processor the definitions of the key in the file, the one Micronaut uses first; false when it stopped. */
  abstract fun processConfigValues(params: MnConfigValueSearchParams, processor: Processor<in MnConfigValueResult>): Boolean

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName.create<MnConfigFileContributor>("com.intellij.micronaut.configFileContributor")

    fun forFile(file: PsiFile): MnConfigFileContributor? = EP_NAME.extensionList.firstOrNull { it.fileType == file.fileType }

    /** The Micronaut config files at the top of the module's source roots. */
    fun getConfigFiles(module: Module, includeTests: Boolean): List<PsiFile> =
      module.getSourceRoots(includeTests).flatMap { it.children }
        .mapNotNull { if (it.isDirectory) null else PsiManager.getInstance(module.project).findFile(it) }
        .filter { it.isMicronautConfigFile() }
  }
}

private val CONFIG_FILE_NAME = Regex("(application|bootstrap)(-[^.]+)?")

/** True for `application`, `application-<env>` and the bootstrap ones, of a file type a contributor reads. */
fun PsiFile.isMicronautConfigFile(): Boolean =
  CONFIG_FILE_NAME.matches(name.substringBeforeLast('.')) && MnConfigFileContributor.forFile(this) != null
