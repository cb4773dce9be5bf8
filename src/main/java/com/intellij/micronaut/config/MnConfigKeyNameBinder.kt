package com.intellij.micronaut.config

import com.intellij.microservices.jvm.config.MetaConfigKey
import com.intellij.microservices.jvm.config.MetaConfigKey.AccessType
import com.intellij.microservices.jvm.config.MetaConfigKeyManager
import com.intellij.openapi.module.Module

/**
 * Micronaut's relaxed names: segments compare without case and dashes (`max-request-size`,
 * `maxRequestSize`), and an upper-case name with underscores (`MICRONAUT_SERVER_MAX_REQUEST_SIZE`)
 * compares word by word. A `*` segment of the key takes any one segment; a map or indexed key also
 * takes text that goes on past its name with a map key or an index (`[0]`).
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
  val keys = MnMetaConfigKeyManager.getInstance().getAllMetaConfigKeys(module)
  val binder = MnMetaConfigKeyManager.getInstance().getConfigKeyNameBinder(module)
  return keys.firstOrNull { it.name == name }
         ?: keys.filter { binder.bindsTo(it, name) }.minByOrNull { if (it.accessType == AccessType.NORMAL) 0 else 1 }
}
