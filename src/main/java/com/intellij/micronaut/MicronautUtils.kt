package com.intellij.micronaut

import com.intellij.jam.JavaLibraryUtils
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

object MicronautUtils {
  private const val APPLICATION_CONTEXT = "io.micronaut.context.ApplicationContext"
  private const val HTTP_SERVER_CONFIGURATION = "io.micronaut.http.server.HttpServerConfiguration"

  @JvmStatic
  fun hasMicronautLibrary(module: Module): Boolean = JavaLibraryUtils.hasLibraryClass(module, APPLICATION_CONTEXT)

  @JvmStatic
  fun hasMicronautLibrary(project: Project): Boolean = JavaLibraryUtils.hasLibraryClass(project, APPLICATION_CONTEXT)

  @JvmStatic
  fun hasMicronautHttpServerJar(module: Module?): Boolean =
    module != null && JavaLibraryUtils.hasLibraryClass(module, HTTP_SERVER_CONFIGURATION)
}
