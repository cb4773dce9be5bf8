// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.psi.search

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiPackage
import java.util.concurrent.ConcurrentHashMap

/** A set of files, told by the roots they lie under. */
abstract class GlobalSearchScope(val project: Project) {
  abstract operator fun contains(file: VirtualFile): Boolean

  /** The roots whose files this scope may hold. */
  open val roots: List<VirtualFile> get() = allRoots(project)

  fun intersectWith(other: GlobalSearchScope): GlobalSearchScope = Intersect(this, other)

  private class Intersect(val a: GlobalSearchScope, val b: GlobalSearchScope) : GlobalSearchScope(a.project) {
    override fun contains(file: VirtualFile) = file in a && file in b
    override val roots get() = a.roots.filter { root -> b.roots.any { it == root } }
  }

  private class Roots(project: Project, override val roots: List<VirtualFile>) : GlobalSearchScope(project) {
    override fun contains(file: VirtualFile) = roots.any { file == it || file.path.startsWith(it.path.trimEnd('/') + "/") }
  }

  companion object {
    /** Every root of the project: each module's source, resource and output folders, and the library jars. */
    fun allRoots(project: Project): List<VirtualFile> =
      (project.modules.flatMap { it.getSourceRoots(true) + listOfNotNull(it.outputRoot) } + project.libraryRoots).distinct()

    @JvmStatic fun moduleScope(module: Module, includeTests: Boolean): GlobalSearchScope =
      Roots(module.project, module.getSourceRoots(includeTests))

    /** The module with the modules it depends on and all their libraries. */
    @JvmStatic fun moduleWithDependenciesAndLibrariesScope(module: Module, includeTests: Boolean): GlobalSearchScope {
      val modules = LinkedHashSet<Module>()
      ModuleUtilCore.getDependencies(module, modules)
      return Roots(module.project, (modules.flatMap { it.getSourceRoots(includeTests) } +
                                    modules.flatMap { it.libraryJars }.distinct().map { VirtualFile.jarRoot(it) }).distinct())
    }

    /** What the module sees when it runs: the same as [moduleWithDependenciesAndLibrariesScope]. */
    @JvmStatic fun moduleRuntimeScope(module: Module, includeTests: Boolean) = moduleWithDependenciesAndLibrariesScope(module, includeTests)

    @JvmStatic fun notScope(scope: GlobalSearchScope): GlobalSearchScope = object : GlobalSearchScope(scope.project) {
      override fun contains(file: VirtualFile) = file !in scope
    }

    @JvmStatic fun allScope(project: Project): GlobalSearchScope = Roots(project, allRoots(project))
  }
}

object ProjectScope {
  @JvmStatic fun getLibrariesScope(project: Project): GlobalSearchScope = object : GlobalSearchScope(project) {
    override val roots get() = project.libraryRoots
    override fun contains(file: VirtualFile) = project.libraryRoots.any { file.path.startsWith(it.path) }
  }
}

object PackageScope {
  /** The files right in the package's folder under any root ([includeSubpackages] off), or under it too. */
  @JvmStatic fun packageScope(psiPackage: PsiPackage, includeSubpackages: Boolean): GlobalSearchScope =
    object : GlobalSearchScope(psiPackage.project) {
      private val folder = psiPackage.qualifiedName.replace('.', '/')
      override fun contains(file: VirtualFile) = allRoots(project).any { root ->
        val prefix = root.path.trimEnd('/') + "/" + folder + "/"
        file.path.startsWith(prefix) && (includeSubpackages || '/' !in file.path.substring(prefix.length))
      }
    }
}

object FilenameIndex {
  private val jarIndex = ConcurrentHashMap<VirtualFile, Map<String, List<VirtualFile>>>()

  private fun index(root: VirtualFile, into: MutableMap<String, MutableList<VirtualFile>>) {
    for (child in root.children) {
      if (child.isDirectory) index(child, into) else into.getOrPut(child.name) { ArrayList() }.add(child)
    }
  }

  /** The files named [name] under the scope's roots; a jar's names are read once. */
  @JvmStatic fun getVirtualFilesByName(name: String, scope: GlobalSearchScope): List<VirtualFile> =
    scope.roots.flatMap { root ->
      val names = if ('!' in root.path) jarIndex.computeIfAbsent(root) { HashMap<String, MutableList<VirtualFile>>().also { index(root, it) } }
                  else HashMap<String, MutableList<VirtualFile>>().also { index(root, it) }
      names[name].orEmpty()
    }.filter { it in scope }

  @JvmStatic fun getFilesByName(project: Project, name: String, scope: GlobalSearchScope): Array<PsiFile> =
    getVirtualFilesByName(name, scope).mapNotNull { PsiManager.getInstance(project).findFile(it) }.toTypedArray()
}
