// Stand-in of the host IDE's API.
package com.intellij.psi

import com.github.javaparser.ParseProblemException
import com.github.javaparser.StaticJavaParser
import com.github.javaparser.ast.NodeList
import com.github.javaparser.ast.type.*
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.patterns.*
import com.intellij.psi.impl.java.*
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.IncorrectOperationException
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.*
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/** Finds classes in the sources of a scope's roots, in its library jars (read by reflection), and in the JDK. */
class JavaPsiFacade private constructor(val project: Project) {
  val elementFactory = PsiElementFactory(this)
  private val loaded = ConcurrentHashMap<Pair<ClassLoader, String>, Any>()
  private val libraryClasses = ConcurrentHashMap<Class<*>, PsiClass>()

  /** Nested classes may be named `a.B.C` or `a.B$C`; JDK classes are found in any scope. */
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
    val loader = project.libraryClassLoader
    val cls = loaded.getOrPut(loader to fqn) {
      try { Class.forName(fqn, false, loader) } catch (e: ClassNotFoundException) { Unit } catch (e: LinkageError) { Unit }
    } as? Class<*> ?: return null
    return classEntry(cls).let { if (it == null || it in scope) libraryClass(cls) else null }
  }

  /** The `.class` entry of a library class in its jar; null for a JDK class. */
  private fun classEntry(cls: Class<*>): VirtualFile? = cls.protectionDomain?.codeSource?.location?.let {
    VirtualFile.jarRoot(Path.of(it.toURI())).findFileByRelativePath(cls.name.replace('.', '/') + ".class")
  }

  internal fun libraryClass(cls: Class<*>): PsiClass = libraryClasses.getOrPut(cls) {
    try { cls.declaringClass } catch (e: LinkageError) { null }?.let { RClass(libraryClass(it), cls) } ?: ClassFile(project, classEntry(cls), cls).classes[0]
  }

  /** A package whose folder is under some root of the project. */
  fun findPackage(qualifiedName: String) = PsiPackage(project, qualifiedName).takeIf {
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
  /** [text] may name a nested class `a.B$C`; throws [IncorrectOperationException] on bad text. */
  fun createTypeFromText(text: String, context: PsiElement?): PsiType =
    psiType(try { StaticJavaParser.parseType(text) } catch (e: ParseProblemException) { throw IncorrectOperationException("Incorrect type: $text") }, context)

  /** Class names resolve through [context]'s file, else as qualified names. */
  internal fun psiType(type: Type, context: PsiElement?): PsiType = when (type) {
    is ArrayType -> PsiArrayType(psiType(type.componentType, context))
    is WildcardType -> type.extendedType.map { PsiWildcardType(psiType(it, context), true) }
      .orElseGet { PsiWildcardType(type.superType.map { psiType(it, context) }.orElse(null), false) }
    is ClassOrInterfaceType -> {
      val name = type.nameWithScope.replace('$', '.')
      val fqn = resolveClassName(name, context, facade) ?: name
      PsiClassType(fqn, { facade.findClass(fqn, GlobalSearchScope.allScope(facade.project)) },
                   type.typeArguments.orElse(NodeList()).map { psiType(it, context) }.toTypedArray())
    }
    else -> PsiPrimitiveType(type.asString())
  }
}

fun interface UastReferenceProvider {
  fun getReferencesByElement(element: UElement, context: ProcessingContext): Array<PsiReference>
}

fun uastInjectionHostReferenceProvider(provider: (UExpression, PsiLanguageInjectionHost) -> Array<PsiReference>) = UastReferenceProvider { element, _ ->
  (element.sourcePsi as? PsiLanguageInjectionHost)?.let { provider(element as UExpression, it) } ?: PsiReference.EMPTY_ARRAY
}

fun PsiReferenceRegistrar.registerUastReferenceProvider(pattern: ElementPattern<out UElement>, provider: UastReferenceProvider,
                                                        priority: Double = PsiReferenceRegistrar.DEFAULT_PRIORITY) =
  registerReferenceProvider(PlatformPatterns.psiElement(PsiElement::class.java).with(object : PatternCondition<PsiElement>("uast") {
    override fun accepts(t: PsiElement, context: ProcessingContext) = t.toUElement()?.let { pattern.accepts(it, context) } == true
  }), object : PsiReferenceProvider() {
    override fun getReferencesByElement(element: PsiElement, context: ProcessingContext) = provider.getReferencesByElement(element.toUElement()!!, context)
  }, priority)
