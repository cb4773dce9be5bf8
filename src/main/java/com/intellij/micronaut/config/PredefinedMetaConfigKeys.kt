/*
 * Supplies configuration keys that exist without any metadata file. Its only candidate is the
 * logger levels map key, and listOfNotNull drops it whenever getLoggingLevelsKey gives null, so a
 * module without that configurer class gets an empty list.
 */
package com.intellij.micronaut.config

import com.intellij.microservices.jvm.config.MetaConfigKey
import com.intellij.openapi.module.Module
import com.intellij.psi.JavaPsiFacade
import com.intellij.util.IncorrectOperationException

fun collectPredefinedKeys(module: Module): List<MetaConfigKey> =
  listOfNotNull(getLoggingLevelsKey(module))

/**
 * Returns null unless the configurer class resolves in the module's scope with dependencies and
 * libraries. It also returns null when the value type text fails to parse, so the key is offered
 * only when both can be built.
 */
private fun getLoggingLevelsKey(module: Module): MetaConfigKey? {
  val project = module.project
  val scope = module.getModuleWithDependenciesAndLibrariesScope(false)
  val configurer = JavaPsiFacade.getInstance(module.project).findClass(LOGGING_LEVELS_CONFIGURER, scope) ?: return null
  try {
    // The value type is a map from String to the logging enum, so each suffix after the key prefix
    // names a logger and takes a level as its value.
    val type = JavaPsiFacade.getInstance(project).elementFactory.createTypeFromText("java.util.Map<java.lang.String,$LOG_LEVEL>", null)
    return MnMetaConfigKey(configurer, MetaConfigKey.DeclarationResolveResult.PROPERTY,
                           LOGGER_LEVELS_KEY, MetaConfigKey.DescriptionText(LOGGER_LEVELS_DESCRIPTION),
                           null, type, MetaConfigKey.AccessType.MAP)
  }
  catch (e: IncorrectOperationException) {
    return null
  }
}

/**
 * Public because the hint provider matches key names against this exact string.
 */
const val LOGGER_LEVELS_KEY = "logger.levels"

private const val LOGGER_LEVELS_DESCRIPTION =
  "Logger levels severity mapping. For instance, `logger.levels.io.micronaut=INFO`."

private const val LOG_LEVEL = "io.micronaut.logging.LogLevel"

private const val LOGGING_LEVELS_CONFIGURER = "io.micronaut.logging.PropertiesLoggingLevelsConfigurer"
