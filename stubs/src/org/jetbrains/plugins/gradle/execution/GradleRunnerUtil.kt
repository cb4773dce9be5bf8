// Stand-in of the host IDE's API.
package org.jetbrains.plugins.gradle.execution

object GradleRunnerUtil {
  /**
   * Empty body, so the settings stay unchanged, whereas the Gradle support adds an explicit
   * settings-file argument to them.
   */
  fun addExplicitSettingsFileParameter(module: com.intellij.openapi.module.Module,
                                       settings: com.intellij.openapi.externalSystem.model.execution.ExternalSystemTaskExecutionSettings) {}
}
