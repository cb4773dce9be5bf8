// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.psi.impl.java

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType

/** What [read] gives, or [default] when a class it needs is missing from the libraries. */
private inline fun <T> safe(default: T, read: () -> T): T =
  try { read() } catch (e: LinkageError) { default } catch (e: TypeNotPresentException) { default }

/** The light file of a library class: its `.class` entry (none for the JDK). */
class ClassFile(project: Project, file: VirtualFile?, override val packageName: String) :
  PsiFileBase(project, file, "", JavaFileType, "JAVA"), PsiJavaFile {
  internal lateinit var cls: PsiClass
  override val classes get() = listOf(cls)
  override val children get() = classes
  override val isValid get() = true
  override fun create(text: String) = this
}

/** The PSI class of a library or JDK class, one per class. */
internal fun JavaPsiFacade.libraryClass(cls: Class<*>): PsiClass = libraryClasses[cls] ?: run {
  val outer = safe(null) { cls.declaringClass }
  val made = if (outer != null) RClass(libraryClass(outer), cls)
             else ClassFile(project, classEntry(cls), cls.packageName).let { file -> RClass(file, cls).also { file.cls = it } }
  libraryClasses.putIfAbsent(cls, made) ?: made
}

internal fun JavaPsiFacade.typeOf(t: Type): PsiType = when (t) {
  is Class<*> -> when {
    t.isPrimitive -> PsiPrimitiveType(t.name)
    t.isArray -> PsiArrayType(typeOf(t.componentType))
    else -> PsiClassType(t.canonicalName ?: t.name, { libraryClass(t) }, emptyArray())
  }
  is ParameterizedType -> (t.rawType as Class<*>).let { raw ->
    PsiClassType(raw.canonicalName ?: raw.name, { libraryClass(raw) }, t.actualTypeArguments.map { typeOf(it) }.toTypedArray())
  }
  is WildcardType -> when {
    t.lowerBounds.isNotEmpty() -> PsiWildcardType(typeOf(t.lowerBounds[0]), false)
    t.upperBounds[0] == Any::class.java -> PsiWildcardType(null, false)
    else -> PsiWildcardType(typeOf(t.upperBounds[0]), true)
  }
  is java.lang.reflect.GenericArrayType -> PsiArrayType(typeOf(t.genericComponentType))
  is TypeVariable<*> -> PsiClassType(t.name, { null }, emptyArray())
  else -> PsiClassType(t.typeName, { null }, emptyArray())
}

/** An element of a library class: it has no text. */
abstract class RElement(parent: PsiElement, private val modifiers: Int, private val annotated: java.lang.reflect.AnnotatedElement) :
  PsiElementBase(parent), PsiModifierListOwner {
  protected val facade get() = JavaPsiFacade.getInstance(project)
  override val textRange get() = TextRange(0, 0)
  val containingClass: PsiClass? get() = parent as? PsiClass
  override val annotations: List<PsiAnnotation> by lazy { safe(emptyList()) { annotated.declaredAnnotations.map { RAnnotation(this, it) } } }
  override fun hasModifierProperty(name: String) = when (name) {
    PsiModifier.PUBLIC -> Modifier.isPublic(modifiers)
    PsiModifier.PROTECTED -> Modifier.isProtected(modifiers)
    PsiModifier.PRIVATE -> Modifier.isPrivate(modifiers)
    PsiModifier.STATIC -> Modifier.isStatic(modifiers)
    PsiModifier.ABSTRACT -> Modifier.isAbstract(modifiers)
    "final" -> Modifier.isFinal(modifiers)
    else -> false
  }
}

class RClass(parent: PsiElement, val cls: Class<*>) : RElement(parent, cls.modifiers, cls), PsiClass {
  override val name: String = cls.simpleName
  override val qualifiedName: String? = cls.canonicalName
  override val isEnum = cls.isEnum
  override val isInterface = cls.isInterface
  override val supers by lazy { safe(emptyList()) { (listOfNotNull(cls.superclass) + cls.interfaces).map { facade.libraryClass(it) } } }
  override val methods: List<PsiMethod> by lazy {
    safe(emptyList()) { cls.declaredMethods.filter { !it.isSynthetic && !it.isBridge }.map { RMethod(this, it) } }
  }
  override val fields: List<PsiField> by lazy {
    safe(emptyList()) { cls.declaredFields.filter { !it.isSynthetic }.map { if (it.isEnumConstant) REnumConstant(this, it) else RField(this, it) } }
  }
  override val innerClasses by lazy { safe(emptyList()) { cls.declaredClasses.map { facade.libraryClass(it) } } }
}

class RMethod(parent: PsiClass, private val method: java.lang.reflect.Method) : RElement(parent, method.modifiers, method), PsiMethod {
  override val name: String = method.name
  override val isConstructor get() = false
  override val parameters by lazy { safe(emptyList()) { method.parameters.map { RParameter(this, it) } } }
  override val returnType by lazy { safe(null) { facade.typeOf(method.genericReturnType) } }
  override fun findSuperMethods() = superMethodsOf(this)
}

class RParameter(parent: PsiElement, private val parameter: java.lang.reflect.Parameter) : RElement(parent, parameter.modifiers, parameter), PsiParameter {
  override val name: String = parameter.name
  override val type get() = facade.typeOf(parameter.parameterizedType)
}

open class RField(parent: PsiClass, private val field: java.lang.reflect.Field) : RElement(parent, field.modifiers, field), PsiField {
  override val name: String = field.name
  override val type get() = safe(PsiClassType(field.name, { null }, emptyArray())) { facade.typeOf(field.genericType) }
}

class REnumConstant(parent: PsiClass, field: java.lang.reflect.Field) : RField(parent, field), PsiEnumConstant

/** An annotation of a library element; a string or class attribute value is a light literal. */
class RAnnotation(parent: PsiElement, private val annotation: Annotation) : PsiElementBase(parent), PsiAnnotation {
  override val textRange get() = TextRange(0, 0)
  override val qualifiedName: String? = annotation.annotationClass.java.canonicalName
  override fun findAttributeValue(name: String): PsiElement? {
    val value = safe(null) { annotation.annotationClass.java.getMethod(name).invoke(annotation) } ?: return null
    return object : PsiElementBase(this), PsiLiteralExpression {
      override val textRange get() = TextRange(0, 0)
      override val value: Any = value
      override val text get() = if (value is String) "\"$value\"" else value.toString()
    }
  }
}

/** The methods of the supers that [method] overrides (same name and parameter types), nearest first. */
fun superMethodsOf(method: PsiMethod): Array<PsiMethod> {
  val cls = method.containingClass
  if (cls == null || method.isConstructor || method.hasModifierProperty(PsiModifier.STATIC) || method.hasModifierProperty(PsiModifier.PRIVATE)) return emptyArray()
  fun signature(m: PsiMethod) = m.name + m.parameters.map { it.type.getCanonicalText().substringBefore('<').substringAfterLast('.') }
  val key = signature(method)
  val result = LinkedHashSet<PsiMethod>()
  val seen = HashSet<PsiClass>()
  fun visit(c: PsiClass) {
    for (s in c.supers) if (seen.add(s)) {
      val found = s.methods.filter { signature(it) == key && !it.hasModifierProperty(PsiModifier.PRIVATE) && !it.hasModifierProperty(PsiModifier.STATIC) }
      if (found.isEmpty()) visit(s) else result.addAll(found)
    }
  }
  visit(cls)
  return result.toTypedArray()
}
