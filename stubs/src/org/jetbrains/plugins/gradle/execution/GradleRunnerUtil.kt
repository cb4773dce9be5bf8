// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package org.jetbrains.plugins.gradle.execution

import com.intellij.openapi.externalSystem.model.execution.ExternalSystemTaskExecutionSettings
import com.intellij.openapi.module.Module
import kotlin.io.path.exists

object GradleRunnerUtil {
  /** Names the module's own settings file with `-c`, when it has one. */
  @JvmStatic fun addExplicitSettingsFileParameter(module: Module, settings: ExternalSystemTaskExecutionSettings) {
    val file = module.dir.resolve("settings.gradle").takeIf { it.exists() } ?: return
    settings.scriptParameters += " -c $file"
  }
}
