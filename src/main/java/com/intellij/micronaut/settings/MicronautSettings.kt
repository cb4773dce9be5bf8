package com.intellij.micronaut.settings

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class MicronautSettings {
  /** Whether a Maven import makes a Micronaut run configuration for the application's main class. */
  var autoCreateRunConfiguration = true

  companion object {
    fun getInstance(project: Project): MicronautSettings = project.getService(MicronautSettings::class.java)
  }
}
