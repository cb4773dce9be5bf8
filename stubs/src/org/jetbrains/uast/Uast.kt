// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package org.jetbrains.uast

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiLiteralExpression
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiModifier
import com.intellij.psi.impl.java.JCall

/** The language-neutral view of a Java element. */
interface UElement {
  val sourcePsi: PsiElement
  val javaPsi: PsiElement get() = sourcePsi
}

val UElement.sourcePsiElement: PsiElement get() = sourcePsi

interface UExpression : UElement

class UFile(override val sourcePsi: PsiJavaFile) : UElement {
  val classes: List<UClass> get() = sourcePsi.classes.map(::UClass)
}

class UClass(override val javaPsi: PsiClass) : UElement {
  override val sourcePsi get() = javaPsi
}

class UMethod(override val javaPsi: PsiMethod) : UElement {
  override val sourcePsi get() = javaPsi
}

/** A string literal. */
class UInjectionHost(override val sourcePsi: PsiLiteralExpression) : UExpression

class UCallExpression(override val sourcePsi: JCall) : UExpression {
  val methodName: String get() = sourcePsi.methodName
  /** The class of the receiver; the containing class for an unqualified call. */
  val receiverClass: PsiClass? get() = sourcePsi.receiverClass
}

fun PsiElement?.toUElement(): UElement? = when (this) {
  is PsiJavaFile -> UFile(this)
  is PsiClass -> UClass(this)
  is PsiMethod -> UMethod(this)
  is JCall -> UCallExpression(this)
  is PsiLiteralExpression -> if (value is String) UInjectionHost(this) else null
  else -> null
}

fun <T : UElement> PsiElement?.toUElement(cls: Class<out T>): T? = toUElement()?.takeIf { cls.isInstance(it) }?.let { cls.cast(it) }

/** The nearest UElement of [cls] made from this element or one of its parents. */
fun <T : UElement> PsiElement?.getUastParentOfType(cls: Class<out T>): T? =
  generateSequence(this) { it.parent }.firstNotNullOfOrNull { it.toUElement(cls) }

object UastUtils {
  /** The class of [uMainMethod] when it is a `public static void main(String[])`; else null. */
  @JvmStatic fun getMainMethodClass(uMainMethod: UMethod): PsiClass? = uMainMethod.javaPsi.takeIf(::isMain)?.containingClass

  @JvmStatic fun findMainInClass(uClass: UClass?): PsiMethod? = uClass?.javaPsi?.methods?.firstOrNull(::isMain)

  private fun isMain(m: PsiMethod) = m.name == "main" && m.hasModifierProperty(PsiModifier.PUBLIC) &&
    m.hasModifierProperty(PsiModifier.STATIC) && m.returnType?.getCanonicalText() == "void" &&
    m.parameters.singleOrNull()?.type?.getCanonicalText() == "java.lang.String[]"
}
