// Stand-in of the host IDE's API.
package com.intellij.openapi.project

import com.intellij.openapi.components.*
import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.net.URLClassLoader

class IndexNotReadyException : RuntimeException()

/**
 * Here this is a class that keeps its own modules, while the IDE's Project is an interface whose
 * modules come from ModuleManager.
 */
class Project(val name: String, val basePath: String) : UserDataHolderBase(), ComponentManager {
  val services = ServiceContainer(this)
  val modules = ArrayList<Module>()
  override fun <T> getService(serviceClass: Class<T>): T = services.getService(serviceClass)
  fun addModule(module: Module) { modules.add(module); ProjectRootManager.getInstance(this).incModificationCount() }
  private val libraryJars get() = modules.flatMap { it.libraryJars }.distinct()
  val libraryRoots get() = libraryJars.map { VirtualFile.jarRoot(it) }
  val libraryClassLoader: ClassLoader by lazy { URLClassLoader(libraryJars.map { it.toUri().toURL() }.toTypedArray(), ClassLoader.getPlatformClassLoader()) }
}
