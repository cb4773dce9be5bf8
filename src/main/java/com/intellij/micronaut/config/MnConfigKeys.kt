package com.intellij.micronaut.config

import com.intellij.json.psi.*
import com.intellij.microservices.jvm.config.MetaConfigKey
import com.intellij.microservices.jvm.config.MetaConfigKey.*
import com.intellij.microservices.jvm.config.MetaConfigKeyManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*
import com.intellij.psi.impl.beanProperties.BeanPropertyElement
import com.intellij.psi.util.PsiTypesUtil
import com.intellij.util.IncorrectOperationException
import com.intellij.util.Processor

/** Reads the keys of a `spring-configuration-metadata.json`: one per entry of its `properties`. */
class MnConfigurationMetadataParser private constructor(private val jsonFile: () -> JsonFile?) {
  constructor(jsonFile: JsonFile) : this({ jsonFile })
  constructor(module: Module, file: VirtualFile) : this({ PsiManager.getInstance(module.project).findFile(file) as? JsonFile })

  /** A key is declared by the property of its `sourceType` if that resolves, else by its entry. */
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
        try { facade.elementFactory.createTypeFromText(it.replace('$', '.'), null) } catch (e: IncorrectOperationException) { null }
      }
      val declaration = string("sourceType")?.let { facade.findClass(it, scope) }?.let { BeanPropertyElement.find(it, name.substringAfterLast('.')) ?: it }
      val defaultValue = entry.findProperty("defaultValue")?.value?.let { (it as? JsonStringLiteral)?.value ?: it.text }
      val key = MnMetaConfigKey(declaration ?: entry,
                                if (declaration != null) DeclarationResolveResult.PROPERTY else DeclarationResolveResult.JSON_UNRESOLVED_SOURCE_TYPE,
                                name, DescriptionText(string("description") ?: ""), defaultValue, type, accessType(type))
      if (!processor.process(key)) return false
    }
    return true
  }

  private fun accessType(type: PsiType?): AccessType {
    if (type is PsiArrayType) return AccessType.INDEXED
    val psiClass = PsiTypesUtil.getPsiClass(type) ?: return AccessType.NORMAL
    fun isA(fqn: String) = psiClass.qualifiedName == fqn || psiClass.isInheritor(fqn)
    return if (isA("java.util.Map")) AccessType.MAP else if (isA("java.util.Collection")) AccessType.INDEXED else AccessType.NORMAL
  }
}

/** The metadata file the build wrote to the module's output `META-INF/`. */
fun findLocalMetadataJsonFile(module: Module, fileName: String, unitTestMode: Boolean): VirtualFile? =
  module.outputRoot?.findFileByRelativePath("META-INF/$fileName")

/**
 * Micronaut's relaxed names: segments compare without case and dashes (`max-request-size`, `maxRequestSize`),
 * and an upper-case name with underscores (`MICRONAUT_SERVER_PORT`) word by word. A `*` segment of the key takes
 * any one segment; a map or indexed key also takes text past its name with a map key or an index (`[0]`).
 */
object MnConfigKeyNameBinder : MetaConfigKeyManager.ConfigKeyNameBinder {
  override fun bindsTo(key: MetaConfigKey, text: String): Boolean {
    val envStyle = '_' in text && text.none { it.isLowerCase() || it == '.' }
    val keyParts = if (envStyle) key.name.split('.', '-') else key.name.split('.').map { it.replace("-", "") }
    val parts = if (envStyle) text.split('_')
                else text.split('.').flatMap { listOfNotNull(it.substringBefore('['), it.substring(it.indexOf('[').coerceAtLeast(0)).takeIf { s -> s.startsWith("[") }) }
    if (parts.any { it.isEmpty() } || parts.size < keyParts.size) return false
    if (parts.size > keyParts.size && !key.isAccessType(AccessType.MAP, AccessType.ENUM_MAP, AccessType.INDEXED)) return false
    return keyParts.indices.all { keyParts[it] == "*" || keyParts[it].equals(parts[it].replace("-", ""), ignoreCase = true) }
  }
}

/** The module's key named [name] exactly, else one [name] binds to, keys taking no more segments first. */
fun findMetaConfigKey(module: Module, name: String): MetaConfigKey? {
  val manager = MnMetaConfigKeyManager.getInstance()
  val keys = manager.getAllMetaConfigKeys(module)
  return keys.firstOrNull { it.name == name }
         ?: keys.filter { manager.getConfigKeyNameBinder(module).bindsTo(it, name) }.minByOrNull { if (it.accessType == AccessType.NORMAL) 0 else 1 }
}

/** A key split at its `*` segment: `endpoints.*.data-format` has prefix `endpoints` and suffix `data-format`. */
class MnParametrizedConfigKey private constructor(val prefix: String, val suffix: String) {
  /** The parameter's range in [typed] (`a` in `endpoints.a.d`), once a `.` ends it. */
  fun getParameterRange(typed: String): TextRange? {
    val start = prefix.length + 1
    val end = typed.indexOf('.', start)
    return if (typed.startsWith("$prefix.") && end > start) TextRange(start, end) else null
  }

  companion object {
    fun getParametrizedConfigKey(name: String) = name.indexOf(".*.").takeIf { it >= 0 }?.let { MnParametrizedConfigKey(name.substring(0, it), name.substring(it + 3)) }
  }
}
