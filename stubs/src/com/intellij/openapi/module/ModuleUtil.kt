// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.openapi.module

import com.intellij.psi.PsiElement

object ModuleUtilCore {
  /** Adds [module] and every module it depends on, directly or not. */
  @JvmStatic fun getDependencies(module: Module, result: MutableSet<Module>) {
    if (result.add(module)) module.dependencies.forEach { getDependencies(it, result) }
  }

  /** Adds every module that [module] depends on, directly or not. */
  @JvmStatic fun collectModulesDependsOn(module: Module, result: MutableSet<Module>) {
    module.dependencies.forEach { getDependencies(it, result) }
  }

  @JvmStatic fun findModuleForPsiElement(element: PsiElement): Module? {
    val file = element.containingFile.originalFile.virtualFile ?: return null
    return element.project.modules.firstOrNull { module ->
      (module.getSourceRoots(true) + listOfNotNull(module.outputRoot)).any { file.path.startsWith(it.path + "/") }
    }
  }
}

typealias ModuleUtil = ModuleUtilCore
