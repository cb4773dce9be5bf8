// Stand-in of the host IDE's API.
package com.intellij.psi.search

import com.intellij.openapi.module.*
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*
import java.util.concurrent.ConcurrentHashMap

class GlobalSearchScope(val project: Project, val roots: List<VirtualFile>, private val test: (VirtualFile) -> Boolean) {
  operator fun contains(file: VirtualFile) = test(file)
  fun intersectWith(other: GlobalSearchScope) = GlobalSearchScope(project, roots.filter { it in other.roots }) { it in this && it in other }

  companion object {
    fun allRoots(project: Project) = (project.modules.flatMap { it.getSourceRoots(true) + listOfNotNull(it.outputRoot) } + project.libraryRoots).distinct()
    internal fun under(project: Project, roots: List<VirtualFile>) = GlobalSearchScope(project, roots) { file -> roots.any { file == it || file.path.startsWith(it.path.trimEnd('/') + "/") } }
    @JvmStatic fun moduleScope(module: Module, includeTests: Boolean) = under(module.project, module.getSourceRoots(includeTests))
    @JvmStatic fun moduleWithDependenciesAndLibrariesScope(module: Module, includeTests: Boolean) = LinkedHashSet<Module>().let { modules ->
      ModuleUtilCore.getDependencies(module, modules)
      under(module.project, (modules.flatMap { it.getSourceRoots(includeTests) } + modules.flatMap { it.libraryJars }.map { VirtualFile.jarRoot(it) }).distinct())
    }
    fun moduleRuntimeScope(module: Module, includeTests: Boolean) = moduleWithDependenciesAndLibrariesScope(module, includeTests)
    fun notScope(scope: GlobalSearchScope) = GlobalSearchScope(scope.project, allRoots(scope.project)) { it !in scope }
    fun allScope(project: Project) = under(project, allRoots(project))
  }
}

object ProjectScope { fun getLibrariesScope(project: Project) = GlobalSearchScope.under(project, project.libraryRoots) }

object PackageScope {
  fun packageScope(psiPackage: PsiPackage, includeSubpackages: Boolean): GlobalSearchScope {
    val roots = GlobalSearchScope.allRoots(psiPackage.project)
    val folders = roots.map { it.path.trimEnd('/') + "/" + psiPackage.qualifiedName.replace('.', '/') + "/" }
    return GlobalSearchScope(psiPackage.project, roots) { file -> folders.any { file.path.startsWith(it) && (includeSubpackages || '/' !in file.path.removePrefix(it)) } }
  }
}

object FilenameIndex {
  /**
   * Each jar root's file listing is built once and kept for the rest of the run, and other roots
   * are walked again on every call, while the platform's file-name index follows changes to files.
   */
  private val jarIndex = ConcurrentHashMap<VirtualFile, Map<String, List<VirtualFile>>>()
  private fun files(root: VirtualFile): List<VirtualFile> = root.children.flatMap { if (it.isDirectory) files(it) else listOf(it) }

  fun getFilesByName(project: Project, name: String, scope: GlobalSearchScope): Array<PsiFile> = scope.roots.flatMap { root ->
    if ('!' in root.path) jarIndex.computeIfAbsent(root) { files(it).groupBy { file -> file.name } }[name].orEmpty() else files(root).filter { it.name == name }
  }.filter { it in scope }.mapNotNull { PsiManager.getInstance(project).findFile(it) }.toTypedArray()
}
