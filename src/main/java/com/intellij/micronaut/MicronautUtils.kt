/*
 * Checks whether Micronaut is on a module's or project's classpath by looking for one marker
 * library class. The HTTP server check accepts a nullable module and is false for null.
 */
package com.intellij.micronaut

import com.intellij.jam.JavaLibraryUtils.hasLibraryClass
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

object MicronautUtils {
  private const val APPLICATION_CONTEXT = "io.micronaut.context.ApplicationContext"

  @JvmStatic fun hasMicronautLibrary(module: Module) = hasLibraryClass(module, APPLICATION_CONTEXT)

  @JvmStatic fun hasMicronautLibrary(project: Project) = hasLibraryClass(project, APPLICATION_CONTEXT)

  @JvmStatic fun hasMicronautHttpServerJar(module: Module?) = module != null && hasLibraryClass(module, "io.micronaut.http.server.HttpServerConfiguration")
}
