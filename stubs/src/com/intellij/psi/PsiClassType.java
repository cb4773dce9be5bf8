// Stand-in of the host IDE's API.
package com.intellij.psi;

import java.util.Arrays;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class PsiClassType extends PsiType {
  private final String className;
  private final Supplier<PsiClass> resolver;
  private final PsiType[] parameters;

  public PsiClassType(String className, Supplier<PsiClass> resolver, PsiType[] parameters) { this.className = className; this.resolver = resolver; this.parameters = parameters; }
  public PsiClass resolve() { return resolver.get(); }
  public PsiType[] getParameters() { return parameters; }
  @Override public String getCanonicalText() {
    return parameters.length == 0 ? className : className + Arrays.stream(parameters).map(PsiType::getCanonicalText).collect(Collectors.joining(",", "<", ">"));
  }
}
