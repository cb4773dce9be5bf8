package com.intellij.micronaut.config

import com.intellij.json.psi.JsonArray
import com.intellij.json.psi.JsonFile
import com.intellij.json.psi.JsonObject
import com.intellij.json.psi.JsonStringLiteral
import com.intellij.microservices.jvm.config.MetaConfigKey
import com.intellij.microservices.jvm.config.MetaConfigKey.AccessType
import com.intellij.microservices.jvm.config.MetaConfigKey.DeclarationResolveResult
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiArrayType
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiType
import com.intellij.psi.impl.beanProperties.BeanPropertyElement
import com.intellij.psi.util.PsiTypesUtil
import com.intellij.util.IncorrectOperationException
import com.intellij.util.Processor

/** Reads the keys of a `spring-configuration-metadata.json`: one per entry of its `properties`. */
class MnConfigurationMetadataParser private constructor(private val jsonFile: () -> JsonFile?) {
  constructor(jsonFile: JsonFile) : this({ jsonFile })

  constructor(module: Module, file: VirtualFile) : this({ PsiManager.getInstance(module.project).findFile(file) as? JsonFile })

  /**
   * The declaration of a key is the property of its `sourceType` where that class resolves in the
   * module, else the JSON entry. Returns false when the processor stopped.
   */
  fun processKeys(module: Module, processor: Processor<in MetaConfigKey>): Boolean {
    val root = jsonFile()?.topLevelValue as? JsonObject ?: return true
    val entries = root.findProperty("properties")?.value as? JsonArray ?: return true
    val facade = JavaPsiFacade.getInstance(module.project)
    val scope = module.getModuleWithDependenciesAndLibrariesScope(true)
    for (entry in entries.valueList) {
      if (entry !is JsonObject) continue
      fun string(name: String) = (entry.findProperty(name)?.value as? JsonStringLiteral)?.value
      val name = string("name") ?: continue
      val type = string("type")?.let {
        try {
          facade.elementFactory.createTypeFromText(it.replace('$', '.'), null)
        }
        catch (e: IncorrectOperationException) {
          null
        }
      }
      val sourceClass = string("sourceType")?.let { facade.findClass(it, scope) }
      val declaration = sourceClass?.let { BeanPropertyElement.find(it, name.substringAfterLast('.')) ?: it }
      val defaultValue = entry.findProperty("defaultValue")?.value?.let { (it as? JsonStringLiteral)?.value ?: it.text }
      val key = MnMetaConfigKey(declaration ?: entry,
                                if (declaration != null) DeclarationResolveResult.PROPERTY else DeclarationResolveResult.JSON_UNRESOLVED_SOURCE_TYPE,
                                name, MetaConfigKey.DescriptionText(string("description") ?: ""), defaultValue, type, accessType(type))
      if (!processor.process(key)) return false
    }
    return true
  }

  private fun accessType(type: PsiType?): AccessType {
    if (type is PsiArrayType) return AccessType.INDEXED
    val psiClass = PsiTypesUtil.getPsiClass(type) ?: return AccessType.NORMAL
    fun isA(fqn: String) = psiClass.qualifiedName == fqn || psiClass.isInheritor(fqn)
    return when {
      isA("java.util.Map") -> AccessType.MAP
      isA("java.util.Collection") -> AccessType.INDEXED
      else -> AccessType.NORMAL
    }
  }
}

/**
 * The metadata file [fileName] that the build wrote to the module's output `META-INF/`, or null.
 * Out of unit tests that file is written behind the IDE's back; the stand-in reads the disk either way.
 */
fun findLocalMetadataJsonFile(module: Module, fileName: String, unitTestMode: Boolean): VirtualFile? =
  module.outputRoot?.findFileByRelativePath("META-INF/$fileName")
