// Stand-in of the host IDE's API.
package com.intellij.psi

import com.intellij.json.psi.JsonFile
import com.intellij.lang.properties.psi.impl.PropertiesFileImpl
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.*
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.patterns.ElementPattern
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry
import com.intellij.util.ProcessingContext
import java.util.concurrent.ConcurrentHashMap

interface PsiElement : UserDataHolder {
  val project: Project
  val containingFile: PsiFile
  val parent: PsiElement?
  val children: List<PsiElement>
  val textRange: TextRange
  val text: String
  val isValid: Boolean
  val references: Array<PsiReference> get() = ReferenceProvidersRegistry.getReferences(this)
  fun textContains(c: Char) = c in text
}

interface PsiFile : PsiElement {
  val name: String
  val virtualFile: VirtualFile?
  val fileType: FileType
  val language: String
  val originalFile: PsiFile
  fun copyWithText(text: String): PsiFile

  fun findElementAt(offset: Int): PsiElement? {
    var element: PsiElement = this
    // The deepest element covering the offset is returned, which can be a composite node when none
    // of its children covers the offset; the IDE always descends to a leaf token, whitespace
    // included.
    while (true) element = element.children.firstOrNull { offset >= it.textRange.startOffset && offset < it.textRange.endOffset } ?: return element
  }

  fun findReferenceAt(offset: Int) = generateSequence(findElementAt(offset)) { it.parent }.firstNotNullOfOrNull { element ->
    element.references.firstOrNull { it.rangeInElement.shiftRight(element.textRange.startOffset).containsOffset(offset) }
  }
}

abstract class PsiElementBase(override val parent: PsiElement?) : UserDataHolderBase(), PsiElement {
  override val project get() = containingFile.project
  override val containingFile get() = parent!!.containingFile
  override val children get() = emptyList<PsiElement>()
  override val text get() = textRange.substring(containingFile.text)
  override val isValid get() = containingFile.isValid
  override fun toString() = "${javaClass.simpleName}($text)"
}

abstract class PsiFileBase(
  override val project: Project, override val virtualFile: VirtualFile?, override val text: String, override val fileType: FileType, override val language: String,
) : UserDataHolderBase(), PsiFile {
  private var original: PsiFile? = null
  override val name get() = virtualFile?.name ?: "copy"
  override val parent: PsiElement? get() = null
  override val containingFile get() = this
  override val textRange get() = TextRange(0, text.length)
  override val originalFile get() = original ?: this
  override val isValid get() = original?.isValid ?: virtualFile.let { it == null || PsiManager.getInstance(project).findFile(it) === this }
  protected abstract fun create(text: String): PsiFileBase
  override fun copyWithText(text: String): PsiFile = create(text).also { it.original = this }
  override fun toString() = "${javaClass.simpleName}($name)"
}

class PsiManager(private val project: Project) {
  private val files = ConcurrentHashMap<VirtualFile, kotlin.Pair<Long, PsiFile>>()

  fun findFile(file: VirtualFile): PsiFile? {
    // Extensions without a registered parser give null in this stub, where the IDE still gives a
    // plain-text or binary PsiFile.
    val parser = parsers[file.extension] ?: return null
    files[file]?.takeIf { it.first == file.modificationStamp }?.let { return it.second }
    return parser(project, file).also { files[file] = file.modificationStamp to it }
  }

  companion object {
    val parsers = ConcurrentHashMap<String, (Project, VirtualFile) -> PsiFile>(mapOf(
      "properties" to { project, file -> PropertiesFileImpl(project, file, file.readText()) }, "json" to { project, file -> JsonFile(project, file, file.readText()) }))
    private val KEY = Key.create<PsiManager>("PsiManager")
    fun getInstance(project: Project) = project.getUserData(KEY) ?: PsiManager(project).also { project.putUserData(KEY, it) }
  }
}

interface PsiReference {
  val element: PsiElement
  val rangeInElement: TextRange
  fun resolve(): PsiElement?
  val canonicalText get() = rangeInElement.substring(element.text)
  fun getVariants(): Array<Any> = emptyArray()
  companion object { val EMPTY_ARRAY = emptyArray<PsiReference>() }
}

class ResolveResult(val element: PsiElement?)
interface PsiPolyVariantReference : PsiReference { fun multiResolve(incompleteCode: Boolean): Array<ResolveResult> }

/**
 * The soft argument is ignored in this stub, unlike the platform's PsiReferenceBase, which stores
 * it and reports it from isSoft.
 */
abstract class PsiReferenceBase<T : PsiElement>(override val element: T, rangeInElement: TextRange? = null, soft: Boolean = false) : PsiReference {
  override val rangeInElement = rangeInElement ?: ElementManipulators.getValueTextRange(element)
  val value get() = canonicalText

  abstract class Poly<T : PsiElement>(element: T, rangeInElement: TextRange?, soft: Boolean) : PsiReferenceBase<T>(element, rangeInElement, soft), PsiPolyVariantReference {
    override fun resolve() = multiResolve(false).singleOrNull()?.element
  }

  companion object {
    fun <T : PsiElement> createSelfReference(element: T, resolveTo: PsiElement): PsiReferenceBase<T> = object : PsiReferenceBase<T>(element) { override fun resolve() = resolveTo }
  }
}

abstract class PsiReferenceProvider { abstract fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> }
abstract class PsiReferenceContributor { abstract fun registerReferenceProviders(registrar: PsiReferenceRegistrar) }

class PsiReferenceRegistrar {
  class Entry(val pattern: ElementPattern<*>, val provider: PsiReferenceProvider, val priority: Double)
  val entries = ArrayList<Entry>()
  fun registerReferenceProvider(pattern: ElementPattern<out PsiElement>, provider: PsiReferenceProvider, priority: Double = DEFAULT_PRIORITY) {
    entries.add(Entry(pattern, provider, priority))
    entries.sortByDescending { it.priority }
  }
  companion object { const val DEFAULT_PRIORITY = 0.0 }
}

interface PsiLanguageInjectionHost : PsiElement

object ElementManipulators {
  fun getValueTextRange(element: PsiElement) = element.text.let {
    val quotes = if (element is PsiLanguageInjectionHost && it.startsWith("\"") && it.length >= 2) 1 else 0
    TextRange(quotes, it.length - quotes)
  }
  fun getValueText(element: PsiElement) = getValueTextRange(element).substring(element.text)
}

interface SmartPsiElementPointer<T : PsiElement> { val element: T? }

object SmartPointerManager {
  fun getInstance(project: Project) = this
  /**
   * The pointer only holds the element and gives null once it is invalid, whereas the IDE's smart
   * pointer finds the matching element again after a reparse.
   */
  fun <T : PsiElement> createSmartPsiElementPointer(element: T) = object : SmartPsiElementPointer<T> { override val element get() = element.takeIf { it.isValid } }
}

interface PsiModifierListOwner : PsiElement {
  fun hasModifierProperty(name: String): Boolean
  val annotations: List<PsiAnnotation>
  fun getAnnotation(fqn: String) = annotations.firstOrNull { it.qualifiedName == fqn }
}

interface PsiMember : PsiModifierListOwner {
  val name: String?
  val containingClass: PsiClass?
}

interface PsiClass : PsiMember {
  val qualifiedName: String?
  val isEnum: Boolean
  val isInterface: Boolean
  val supers: List<PsiClass>
  val methods: List<PsiMethod>
  val fields: List<PsiField>
  val innerClasses: List<PsiClass>
  fun isInheritor(baseFqn: String): Boolean = supers.any { it.qualifiedName == baseFqn || it.isInheritor(baseFqn) }
}

interface PsiMethod : PsiMember {
  val isConstructor: Boolean
  val parameters: List<PsiParameter>
  val returnType: PsiType?
  fun findSuperMethods(): Array<PsiMethod>
}

interface PsiField : PsiMember { val type: PsiType }
interface PsiEnumConstant : PsiField

interface PsiParameter : PsiModifierListOwner {
  val name: String?
  val type: PsiType
}

interface PsiAnnotation : PsiElement {
  val qualifiedName: String?
  fun findAttributeValue(name: String): PsiElement?
}

interface PsiLiteralExpression : PsiLanguageInjectionHost { val value: Any? }

interface PsiJavaFile : PsiFile {
  val classes: List<PsiClass>
  val packageName: String
}

class PsiPackage(val project: Project, val qualifiedName: String)

abstract class PsiType {
  abstract fun getCanonicalText(): String
  override fun toString() = getCanonicalText()
}

class PsiPrimitiveType(private val name: String) : PsiType() {
  override fun getCanonicalText() = name
  fun getBoxedTypeName() = "java.lang." + when (name) { "int" -> "Integer"; "char" -> "Character"; else -> name.replaceFirstChar { it.uppercase() } }
}

class PsiWildcardType(private val bound: PsiType?, private val isExtends: Boolean) : PsiType() {
  fun getExtendsBound() = if (isExtends && bound != null) bound else PsiClassType("java.lang.Object", { null }, emptyArray())
  override fun getCanonicalText() = if (bound == null) "?" else (if (isExtends) "? extends " else "? super ") + bound.getCanonicalText()
}

class PsiArrayType(val componentType: PsiType) : PsiType() { override fun getCanonicalText() = componentType.getCanonicalText() + "[]" }

object PsiModifier {
  const val PUBLIC = "public"
  const val PROTECTED = "protected"
  const val PRIVATE = "private"
  const val STATIC = "static"
}

object CommonClassNames { const val JAVA_LANG_CLASS = "java.lang.Class" }
