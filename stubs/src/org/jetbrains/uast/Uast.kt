// Stand-in of the host IDE's API.
package org.jetbrains.uast

import com.intellij.psi.*
import com.intellij.psi.impl.java.JCall

/** The language-neutral view of a Java element. */
interface UElement {
  val sourcePsi: PsiElement
}

interface UExpression : UElement

open class UElementOf<T : PsiElement>(override val sourcePsi: T) : UElement {
  val javaPsi get() = sourcePsi
}

val UElement.sourcePsiElement get() = sourcePsi

class UFile(file: PsiJavaFile) : UElementOf<PsiJavaFile>(file) {
  val classes get() = sourcePsi.classes.map(::UClass)
}

class UClass(cls: PsiClass) : UElementOf<PsiClass>(cls)
class UMethod(method: PsiMethod) : UElementOf<PsiMethod>(method)
class UInjectionHost(literal: PsiLiteralExpression) : UElementOf<PsiLiteralExpression>(literal), UExpression
class UCallExpression(call: JCall) : UElementOf<JCall>(call), UExpression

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
fun <T : UElement> PsiElement?.getUastParentOfType(cls: Class<out T>) = generateSequence(this) { it.parent }.firstNotNullOfOrNull { it.toUElement(cls) }

object UastUtils {
  @JvmStatic fun getMainMethodClass(uMainMethod: UMethod) = uMainMethod.javaPsi.takeIf(::isMain)?.containingClass
  @JvmStatic fun findMainInClass(uClass: UClass?) = uClass?.javaPsi?.methods?.firstOrNull(::isMain)

  /** `public static void main(String[])` */
  private fun isMain(m: PsiMethod) = m.name == "main" && m.hasModifierProperty(PsiModifier.PUBLIC) && m.hasModifierProperty(PsiModifier.STATIC) &&
    m.returnType?.getCanonicalText() == "void" && m.parameters.singleOrNull()?.type?.getCanonicalText() == "java.lang.String[]"
}
