// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.impl.java.JavaSourceFile
import com.intellij.psi.impl.java.libraryClass
import com.intellij.psi.impl.java.resolveClassName
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.IncorrectOperationException
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/** Finds classes in the sources of a scope's roots, in its library jars (read by reflection), and in the JDK. */
class JavaPsiFacade private constructor(val project: Project) {
  val elementFactory = PsiElementFactory(this)
  private var loaded: Pair<ClassLoader, ConcurrentHashMap<String, Any>> = ClassLoader.getPlatformClassLoader() to ConcurrentHashMap()
  internal val libraryClasses = ConcurrentHashMap<Class<*>, PsiClass>()

  /** The class [qualifiedName] (nested ones as `a.B.C` or `a.B$C`) whose file is in [scope]; JDK classes are always found. */
  fun findClass(qualifiedName: String, scope: GlobalSearchScope): PsiClass? {
    val segments = qualifiedName.replace('$', '.').split('.')
    for (k in segments.size downTo 1) {
      var found = findTopLevel(segments.take(k).joinToString("."), scope) ?: continue
      for (name in segments.drop(k)) found = found.innerClasses.firstOrNull { it.name == name } ?: return null
      return found
    }
    return null
  }

  private fun findTopLevel(fqn: String, scope: GlobalSearchScope): PsiClass? {
    for (root in scope.roots.filter { '!' !in it.path }) {
      val file = root.findFileByRelativePath(fqn.replace('.', '/') + ".java") ?: continue
      (PsiManager.getInstance(project).findFile(file) as? PsiJavaFile)?.classes?.firstOrNull { it.qualifiedName == fqn }?.let { return it }
    }
    val cls = loadClass(fqn) ?: return null
    val entry = classEntry(cls)
    return if (entry == null || entry in scope) libraryClass(cls) else null
  }

  private fun loadClass(fqn: String): Class<*>? {
    val loader = project.libraryClassLoader
    if (loaded.first !== loader) loaded = loader to ConcurrentHashMap()
    return loaded.second.getOrPut(fqn) {
      try { Class.forName(fqn, false, loader) } catch (e: ClassNotFoundException) { Unit } catch (e: LinkageError) { Unit }
    } as? Class<*>
  }

  /** The `.class` entry of a library class in its jar; null for a JDK class. */
  internal fun classEntry(cls: Class<*>): VirtualFile? {
    val jar = cls.protectionDomain?.codeSource?.location ?: return null
    return VirtualFile.jarRoot(Path.of(jar.toURI())).findFileByRelativePath(cls.name.replace('.', '/') + ".class")
  }

  /** A package whose folder is under some root of the project. */
  fun findPackage(qualifiedName: String): PsiPackage? =
    PsiPackage(project, qualifiedName).takeIf {
      GlobalSearchScope.allRoots(project).any { it.findFileByRelativePath(qualifiedName.replace('.', '/'))?.isDirectory == true }
    }

  companion object {
    private val KEY = Key.create<JavaPsiFacade>("JavaPsiFacade")
    init {
      PsiManager.parsers["java"] = { project, file -> JavaSourceFile(project, file, file.readText()) }
    }
    @JvmStatic fun getInstance(project: Project): JavaPsiFacade =
      project.getUserData(KEY) ?: synchronized(project) { project.getUserData(KEY) ?: JavaPsiFacade(project).also { project.putUserData(KEY, it) } }
  }
}

class PsiElementFactory(private val facade: JavaPsiFacade) {
  /**
   * Parses type text such as `java.util.Map<java.lang.String,a.B$C>[]`, primitives and wildcards; names
   * resolve through [context]'s file, else as qualified names. Throws [IncorrectOperationException] on bad text.
   */
  fun createTypeFromText(text: String, context: PsiElement?): PsiType {
    var pos = 0
    fun fail(): Nothing = throw IncorrectOperationException("Incorrect type: $text")
    fun eat(c: Char): Boolean {
      while (pos < text.length && text[pos].isWhitespace()) pos++
      return (pos < text.length && text[pos] == c).also { if (it) pos++ }
    }
    fun word(): String {
      eat(' ')
      val start = pos
      while (pos < text.length && (Character.isJavaIdentifierPart(text[pos]) || text[pos] == '.')) pos++
      return text.substring(start, pos).ifEmpty { fail() }
    }
    fun type(): PsiType {
      var type: PsiType = if (eat('?')) {
        if (eat(' ') || pos < text.length && Character.isJavaIdentifierStart(text[pos])) when (word()) {
          "extends" -> PsiWildcardType(type(), true)
          "super" -> PsiWildcardType(type(), false)
          else -> fail()
        }
        else PsiWildcardType(null, false)
      }
      else {
        val name = word()
        if (name in PRIMITIVES) PsiPrimitiveType(name)
        else {
          val args = ArrayList<PsiType>()
          if (eat('<')) do args.add(type()) while (eat(','))
          if (args.isNotEmpty() && !eat('>')) fail()
          val fqn = resolveClassName(name.replace('$', '.'), context, facade) ?: name
          PsiClassType(fqn, { facade.findClass(fqn, GlobalSearchScope.allScope(facade.project)) }, args.toTypedArray())
        }
      }
      while (eat('[')) if (eat(']')) type = PsiArrayType(type) else fail()
      return type
    }
    return type().also { if (eat(' ') || pos < text.length) fail() }
  }

  private companion object {
    val PRIMITIVES = setOf("boolean", "byte", "char", "short", "int", "long", "float", "double", "void")
  }
}
