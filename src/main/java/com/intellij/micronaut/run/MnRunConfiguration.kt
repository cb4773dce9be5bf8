/*
 * Plugs a Micronaut command-line state into the platform's application run configuration, which is
 * created with an empty name; everything else comes from ApplicationConfiguration.
 */
package com.intellij.micronaut.run

import com.intellij.execution.Executor
import com.intellij.execution.application.ApplicationConfiguration
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project

/** Runs a Micronaut application's main class. */
class MnRunConfiguration(project: Project, factory: ConfigurationFactory) : ApplicationConfiguration("", project, factory) {
  /**
   * A new state is built on each call, bound to this configuration and the given environment.
   */
  override fun getState(executor: Executor, environment: ExecutionEnvironment) = MnCommandLineState(this, environment)
}
