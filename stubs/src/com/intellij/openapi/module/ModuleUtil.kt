// Stand-in of the host IDE's API.
package com.intellij.openapi.module

import com.intellij.psi.PsiElement

object ModuleUtilCore {
  fun getDependencies(module: Module, result: MutableSet<Module>) { if (result.add(module)) module.dependencies.forEach { getDependencies(it, result) } }
  /**
   * Follows dependencies forward; the platform collects modules depending on this one.
   */
  fun collectModulesDependsOn(module: Module, result: MutableSet<Module>) = module.dependencies.forEach { getDependencies(it, result) }

  fun findModuleForPsiElement(element: PsiElement): Module? {
    val file = element.containingFile.originalFile.virtualFile ?: return null
    return element.project.modules.firstOrNull { module -> (module.getSourceRoots(true) + listOfNotNull(module.outputRoot)).any { file.path.startsWith(it.path + "/") } }
  }
}

typealias ModuleUtil = ModuleUtilCore
