// Stand-in of the host IDE's API.
package com.intellij.jam

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.*
import com.intellij.psi.search.ProjectScope

fun interface JamMeta<T : Any> { fun getJamElement(psi: PsiElement): T? }

class JamKey<T : Any>(vararg val metas: JamMeta<out T>)

object JamService {
  /**
   * Ignores the project: one shared object serves every project here, unlike the platform's
   * per-project service.
   */
  fun getJamService(project: Project) = this
  fun <T : Any> getJamElement(key: JamKey<T>, psi: PsiElement): T? = key.metas.firstNotNullOfOrNull { it.getJamElement(psi) }
  fun <T : Any> getJamElement(psi: PsiElement, meta: JamMeta<T>) = meta.getJamElement(psi)
}

object JavaLibraryUtils {
  fun hasLibraryClass(project: Project, fqn: String) = JavaPsiFacade.getInstance(project).findClass(fqn, ProjectScope.getLibrariesScope(project)) != null
  fun hasLibraryClass(module: Module, fqn: String) =
    JavaPsiFacade.getInstance(module.project).findClass(fqn, module.getModuleWithDependenciesAndLibrariesScope(false)) != null
}
