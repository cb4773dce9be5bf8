// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.psi

import com.intellij.openapi.project.Project

interface PsiModifierListOwner : PsiElement {
  fun hasModifierProperty(name: String): Boolean
  val annotations: List<PsiAnnotation>
  fun getAnnotation(fqn: String): PsiAnnotation? = annotations.firstOrNull { it.qualifiedName == fqn }
}

interface PsiMember : PsiModifierListOwner {
  val name: String?
  val containingClass: PsiClass?
}

interface PsiClass : PsiMember {
  val qualifiedName: String?
  val isEnum: Boolean
  val isInterface: Boolean
  /** The superclass and the interfaces that resolve. */
  val supers: List<PsiClass>
  val methods: List<PsiMethod>
  val fields: List<PsiField>
  val innerClasses: List<PsiClass>
  /** True when [baseFqn] is among the supers, directly or not. */
  fun isInheritor(baseFqn: String): Boolean = supers.any { it.qualifiedName == baseFqn || it.isInheritor(baseFqn) }
  fun findMethodsByName(name: String, checkBases: Boolean): List<PsiMethod> =
    methods.filter { it.name == name } + (if (checkBases) supers.flatMap { it.findMethodsByName(name, true) } else emptyList())
}

interface PsiMethod : PsiMember {
  val isConstructor: Boolean
  val parameters: List<PsiParameter>
  val returnType: PsiType?
  /** The methods of the supers that this one overrides, nearest first. */
  fun findSuperMethods(): Array<PsiMethod>
}

interface PsiVariable : PsiModifierListOwner {
  val name: String?
  val type: PsiType
}

interface PsiField : PsiVariable, PsiMember {
  override val name: String?
}

interface PsiEnumConstant : PsiField

interface PsiParameter : PsiVariable

interface PsiAnnotation : PsiElement {
  val qualifiedName: String?
  /** The value given for [name]: a literal, an array of them, or another expression; null when it is not given. */
  fun findAttributeValue(name: String): PsiElement?
}

interface PsiLiteralExpression : PsiLanguageInjectionHost {
  val value: Any?
}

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
  fun getBoxedTypeName(): String = when (name) {
    "int" -> "java.lang.Integer"
    "char" -> "java.lang.Character"
    else -> "java.lang." + name.replaceFirstChar { it.uppercase() }
  }
}

class PsiWildcardType(private val bound: PsiType?, private val isExtends: Boolean) : PsiType() {
  fun getExtendsBound(): PsiType = if (isExtends && bound != null) bound else PsiClassType.javaLangObject()
  override fun getCanonicalText() = if (bound == null) "?" else (if (isExtends) "? extends " else "? super ") + bound.getCanonicalText()
}

class PsiArrayType(val componentType: PsiType) : PsiType() {
  override fun getCanonicalText() = componentType.getCanonicalText() + "[]"
}

object PsiModifier {
  const val PUBLIC = "public"
  const val PROTECTED = "protected"
  const val PRIVATE = "private"
  const val STATIC = "static"
  const val ABSTRACT = "abstract"
}

object CommonClassNames {
  const val JAVA_LANG_CLASS = "java.lang.Class"
  const val JAVA_LANG_OBJECT = "java.lang.Object"
}
