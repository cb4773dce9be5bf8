// Stand-in of the host IDE's API.
package org.jetbrains.uast

import com.intellij.psi.*

open class UElement(val sourcePsi: PsiElement)
open class UExpression(sourcePsi: PsiElement) : UElement(sourcePsi)
class UFile(file: PsiJavaFile) : UElement(file) { val classes = file.classes.map(::UClass) }
class UClass(val javaPsi: PsiClass) : UElement(javaPsi)
class UMethod(val javaPsi: PsiMethod) : UElement(javaPsi)
class UInjectionHost(literal: PsiLiteralExpression) : UExpression(literal)
class UCallExpression(val call: JCall) : UExpression(call)

val UElement.sourcePsiElement get() = sourcePsi

/**
 * Only these element kinds convert and any other, non-string literals included, gives null,
 * whereas UAST converts most Java elements.
 */
fun PsiElement?.toUElement() = when (this) {
  is PsiJavaFile -> UFile(this)
  is PsiClass -> UClass(this)
  is PsiMethod -> UMethod(this)
  is JCall -> UCallExpression(this)
  is PsiLiteralExpression -> if (value is String) UInjectionHost(this) else null
  else -> null
}

fun <T : UElement> PsiElement?.toUElement(cls: Class<out T>): T? = cls.cast(toUElement()?.takeIf(cls::isInstance))
fun <T : UElement> PsiElement?.getUastParentOfType(cls: Class<out T>) = generateSequence(this) { it.parent }.firstNotNullOfOrNull { it.toUElement(cls) }

object UastUtils {
  fun getMainMethodClass(uMainMethod: UMethod) = uMainMethod.javaPsi.takeIf(::isMain)?.containingClass
  fun findMainInClass(uClass: UClass?) = uClass?.javaPsi?.methods?.firstOrNull(::isMain)
  private fun isMain(m: PsiMethod) = m.name == "main" && m.hasModifierProperty(PsiModifier.PUBLIC) && m.hasModifierProperty(PsiModifier.STATIC) &&
    m.returnType?.getCanonicalText() == "void" && m.parameters.singleOrNull()?.type?.getCanonicalText() == "java.lang.String[]"
}
