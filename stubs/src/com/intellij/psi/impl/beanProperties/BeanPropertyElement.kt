// Stand-in of the host IDE's API.
package com.intellij.psi.impl.beanProperties

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElementBase
import com.intellij.psi.PsiMember
import com.intellij.psi.PsiModifier
import com.intellij.psi.PsiType

/** A bean property of a class: the setter, getter or field behind it, and its type. */
class BeanPropertyElement(val member: PsiMember, val name: String, val propertyType: PsiType?) : PsiElementBase(member) {
  override val textRange get() = member.textRange

  companion object {
    /** The property [name] (camelCase or kebab-case) of [psiClass] or its supers: by setter, then getter, then field. */
    @JvmStatic fun find(psiClass: PsiClass, name: String): BeanPropertyElement? {
      val key = name.replace("-", "").lowercase()
      val classes = LinkedHashSet<PsiClass>()
      fun collect(c: PsiClass) { if (classes.add(c)) c.supers.forEach(::collect) }
      collect(psiClass)
      val methods = classes.flatMap { it.methods }.filter { !it.hasModifierProperty(PsiModifier.STATIC) }
      for (prefix in listOf("set", "get", "is")) {
        val setter = prefix == "set"
        val m = methods.firstOrNull { it.name.orEmpty().lowercase() == prefix + key && it.parameters.size == (if (setter) 1 else 0) } ?: continue
        return BeanPropertyElement(m, m.name!!.drop(prefix.length).replaceFirstChar(Char::lowercaseChar), if (setter) m.parameters[0].type else m.returnType)
      }
      return classes.flatMap { it.fields }.firstOrNull { !it.hasModifierProperty(PsiModifier.STATIC) && it.name.orEmpty().lowercase() == key }
        ?.let { BeanPropertyElement(it, it.name!!, it.type) }
    }
  }
}
