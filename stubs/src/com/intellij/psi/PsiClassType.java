// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.psi;

import java.util.function.Supplier;

/** A class type: the class it names (found when first asked) and its type arguments. */
public class PsiClassType extends PsiType {
  private final String className;
  private final Supplier<PsiClass> resolver;
  private final PsiType[] parameters;

  public PsiClassType(String className, Supplier<PsiClass> resolver, PsiType[] parameters) {
    this.className = className;
    this.resolver = resolver;
    this.parameters = parameters;
  }

  public PsiClass resolve() {
    return resolver.get();
  }

  public PsiType[] getParameters() {
    return parameters;
  }

  public String getClassName() {
    return className;
  }

  @Override
  public String getCanonicalText() {
    if (parameters.length == 0) return className;
    StringBuilder text = new StringBuilder(className).append('<');
    for (int i = 0; i < parameters.length; i++) text.append(i == 0 ? "" : ",").append(parameters[i].getCanonicalText());
    return text.append('>').toString();
  }

  static PsiClassType javaLangObject() {
    return new PsiClassType(CommonClassNames.JAVA_LANG_OBJECT, () -> null, new PsiType[0]);
  }
}
