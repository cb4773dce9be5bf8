// Stand-in of the host IDE's API.
package com.intellij.psi.impl.beanProperties

import com.intellij.psi.*

class BeanPropertyElement(val member: PsiMember, val name: String, val propertyType: PsiType?) : PsiElementBase(member) {
  override val textRange get() = member.textRange

  companion object {
    /** [name] may be kebab-case; by setter, then getter, then field. */
    fun find(psiClass: PsiClass, name: String): BeanPropertyElement? {
      val key = name.replace("-", "").lowercase()
      val classes = LinkedHashSet<PsiClass>()
      fun collect(c: PsiClass) { if (classes.add(c)) c.supers.forEach(::collect) }
      collect(psiClass)
      val members = classes.flatMap { it.methods + it.fields }.filter { !it.hasModifierProperty(PsiModifier.STATIC) }
      for (prefix in listOf("set", "get", "is")) {
        val m = members.filterIsInstance<PsiMethod>().firstOrNull { it.name.orEmpty().lowercase() == prefix + key && it.parameters.size == (if (prefix == "set") 1 else 0) } ?: continue
        return BeanPropertyElement(m, m.name!!.drop(prefix.length).replaceFirstChar(Char::lowercaseChar), m.parameters.getOrNull(0)?.type ?: m.returnType)
      }
      // Fields become properties here too, while the IDE's BeanPropertyElement is built only on a
      // getter or setter method.
      return members.filterIsInstance<PsiField>().firstOrNull { it.name?.lowercase() == key }?.let { BeanPropertyElement(it, it.name!!, it.type) }
    }
  }
}
