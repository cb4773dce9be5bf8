// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.psi

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry
import java.util.concurrent.ConcurrentHashMap

interface PsiElement : UserDataHolder {
  val project: Project
  val containingFile: PsiFile
  val parent: PsiElement?
  val children: List<PsiElement>
  /** The range in the containing file. */
  val textRange: TextRange
  val text: String
  val isValid: Boolean
  /** The references that the registered providers give this element. */
  val references: Array<PsiReference> get() = ReferenceProvidersRegistry.getReferences(this)
  fun textContains(c: Char): Boolean = text.indexOf(c) >= 0
}

interface PsiFile : PsiElement {
  val name: String
  val virtualFile: VirtualFile?
  val fileType: FileType
  /** The language whose reference contributors apply: "Properties", "JSON", "JAVA". */
  val language: String
  /** For a completion copy, the file it was copied from; else the file itself. */
  val originalFile: PsiFile
  /** This file with [text] in place of its own, its original being this file. */
  fun copyWithText(text: String): PsiFile

  /** The deepest element whose range holds [offset]. */
  fun findElementAt(offset: Int): PsiElement? {
    var element: PsiElement = this
    while (true) {
      element = element.children.firstOrNull { it.textRange.startOffset <= offset && offset < it.textRange.endOffset } ?: return element
    }
  }

  /** The reference whose range holds [offset], from the deepest element up. */
  fun findReferenceAt(offset: Int): PsiReference? {
    var element = findElementAt(offset)
    while (element != null) {
      val start = element.textRange.startOffset
      element.references.firstOrNull { it.rangeInElement.shiftRight(start).containsOffset(offset) }?.let { return it }
      element = element.parent
    }
    return null
  }
}

/** An element with a range in its file's text. */
abstract class PsiElementBase(override val parent: PsiElement?) : UserDataHolderBase(), PsiElement {
  override val project: Project get() = containingFile.project
  override val containingFile: PsiFile get() = parent!!.containingFile
  override val children: List<PsiElement> get() = emptyList()
  override val text: String get() = textRange.substring(containingFile.text)
  override val isValid: Boolean get() = containingFile.isValid
  override fun toString() = "${javaClass.simpleName}($text)"
}

/** A file parsed from the text of its virtual file; it stays valid while it is the PSI manager's current one. */
abstract class PsiFileBase(
  override val project: Project,
  override val virtualFile: VirtualFile?,
  override val text: String,
  override val fileType: FileType,
  override val language: String,
) : UserDataHolderBase(), PsiFile {
  private var original: PsiFile? = null
  override val name: String get() = virtualFile?.name ?: "copy"
  override val parent: PsiElement? get() = null
  override val containingFile: PsiFile get() = this
  override val textRange: TextRange get() = TextRange(0, text.length)
  override val originalFile: PsiFile get() = original ?: this
  override val isValid: Boolean get() = original?.isValid ?: virtualFile.let { it == null || PsiManager.getInstance(project).findFile(it) === this }

  protected abstract fun create(text: String): PsiFileBase
  override fun copyWithText(text: String): PsiFile = create(text).also { it.original = this }
  override fun toString() = "${javaClass.simpleName}($name)"
}

/** Finds the PSI of a file: parsed by its extension and kept until the file changes. */
class PsiManager(private val project: Project) {
  private val files = ConcurrentHashMap<VirtualFile, Pair<Long, PsiFile>>()

  fun findFile(file: VirtualFile): PsiFile? {
    val parser = parsers[file.extension] ?: return null
    files[file]?.takeIf { it.first == file.modificationStamp }?.let { return it.second }
    val parsed = parser(project, file)
    files[file] = file.modificationStamp to parsed
    return parsed
  }

  companion object {
    /** The parsers by file extension; each language of the stand-in adds its own. */
    val parsers = ConcurrentHashMap<String, (Project, VirtualFile) -> PsiFile>(mapOf(
      "properties" to { project, file -> com.intellij.lang.properties.psi.impl.PropertiesFileImpl(project, file, file.readText()) },
      "json" to { project, file -> com.intellij.json.psi.JsonFile(project, file, file.readText()) }))
    @JvmStatic fun getInstance(project: Project): PsiManager = project.getUserData(KEY) ?: PsiManager(project).also { project.putUserData(KEY, it) }
    private val KEY = com.intellij.openapi.util.Key.create<PsiManager>("PsiManager")
  }
}

interface PsiReference {
  val element: PsiElement
  /** The range in the element's text. */
  val rangeInElement: TextRange
  fun resolve(): PsiElement?
  val canonicalText: String get() = rangeInElement.substring(element.text)
  val isSoft: Boolean get() = false
  /** The completion variants: LookupElements or strings. */
  fun getVariants(): Array<Any> = emptyArray()

  companion object {
    @JvmField val EMPTY_ARRAY: Array<PsiReference> = emptyArray()
  }
}

class ResolveResult(val element: PsiElement?)

interface PsiPolyVariantReference : PsiReference {
  fun multiResolve(incompleteCode: Boolean): Array<ResolveResult>
}

abstract class PsiReferenceBase<T : PsiElement>(
  private val myElement: T,
  rangeInElement: TextRange? = null,
  private val soft: Boolean = false,
) : PsiReference {
  override val element: T get() = myElement
  override val rangeInElement: TextRange = rangeInElement ?: ElementManipulators.getValueTextRange(myElement)
  override val isSoft: Boolean get() = soft
  /** The text of the reference's range. */
  val value: String get() = rangeInElement.substring(myElement.text)

  /** Resolves to the targets of [multiResolve] when there is exactly one. */
  abstract class Poly<T : PsiElement>(element: T, rangeInElement: TextRange?, soft: Boolean) :
    PsiReferenceBase<T>(element, rangeInElement, soft), PsiPolyVariantReference {
    override fun resolve(): PsiElement? = multiResolve(false).singleOrNull()?.element
  }

  companion object {
    /** A reference over the whole value of [element] that resolves to [resolveTo]. */
    @JvmStatic fun <T : PsiElement> createSelfReference(element: T, resolveTo: PsiElement): PsiReferenceBase<T> =
      object : PsiReferenceBase<T>(element) {
        override fun resolve() = resolveTo
      }
  }
}

abstract class PsiReferenceProvider {
  abstract fun getReferencesByElement(element: PsiElement, context: com.intellij.util.ProcessingContext): Array<PsiReference>
}

abstract class PsiReferenceContributor {
  abstract fun registerReferenceProviders(registrar: PsiReferenceRegistrar)
}

/** A string literal or another element whose text is a value in quotes. */
interface PsiLanguageInjectionHost : PsiElement

object ElementManipulators {
  /** The range of the value inside [element]: a string literal without its quotes, else the whole text. */
  @JvmStatic fun getValueTextRange(element: PsiElement): TextRange {
    val text = element.text
    return when {
      element !is PsiLanguageInjectionHost -> TextRange(0, text.length)
      text.startsWith("\"\"\"") && text.length >= 6 -> TextRange(3, text.length - 3)
      text.startsWith("\"") && text.length >= 2 -> TextRange(1, text.length - 1)
      else -> TextRange(0, text.length)
    }
  }

  @JvmStatic fun getValueText(element: PsiElement): String = getValueTextRange(element).substring(element.text)
}

interface SmartPsiElementPointer<T : PsiElement> {
  /** The element while it is valid; else null. */
  val element: T?
}

class SmartPointerManager {
  fun <T : PsiElement> createSmartPsiElementPointer(element: T): SmartPsiElementPointer<T> = object : SmartPsiElementPointer<T> {
    override val element: T? get() = element.takeIf { it.isValid }
  }

  companion object {
    private val instance = SmartPointerManager()
    @JvmStatic fun getInstance(project: Project) = instance
  }
}
