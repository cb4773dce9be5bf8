// Stand-in of the host IDE's API.
package com.intellij.jam

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiElement
import com.intellij.psi.search.ProjectScope

/** Makes the element of its kind from a PSI element, or null when the element is not of that kind. */
class JamMeta<T : Any>(private val factory: (PsiElement) -> T?) {
  fun getJamElement(psi: PsiElement) = factory(psi)
}

/** A kind of element that any of its metas may make. */
class JamKey<T : Any>(vararg val metas: JamMeta<out T>)

class JamService {
  fun <T : Any> getJamElement(key: JamKey<T>, psi: PsiElement): T? = key.metas.firstNotNullOfOrNull { it.getJamElement(psi) }
  fun <T : Any> getJamElement(psi: PsiElement, meta: JamMeta<T>) = meta.getJamElement(psi)

  companion object {
    private val instance = JamService()
    @JvmStatic fun getJamService(project: Project) = instance
  }
}

object JavaLibraryUtils {
  @JvmStatic fun hasLibraryClass(project: Project, fqn: String) =
    JavaPsiFacade.getInstance(project).findClass(fqn, ProjectScope.getLibrariesScope(project)) != null
  @JvmStatic fun hasLibraryClass(module: Module, fqn: String) =
    JavaPsiFacade.getInstance(module.project).findClass(fqn, module.getModuleWithDependenciesAndLibrariesScope(false)) != null
}
