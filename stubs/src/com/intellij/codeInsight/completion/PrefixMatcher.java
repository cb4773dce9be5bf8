// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

/** Tells which variants fit the text typed so far. */
public abstract class PrefixMatcher {
  protected final String myPrefix;

  protected PrefixMatcher(String prefix) {
    myPrefix = prefix;
  }

  public String getPrefix() {
    return myPrefix;
  }

  /** True when any of the element's lookup strings matches. */
  public boolean prefixMatches(LookupElement element) {
    for (String s : element.getAllLookupStrings()) {
      if (prefixMatches(s)) return true;
    }
    return false;
  }

  public abstract boolean prefixMatches(String name);

  public abstract PrefixMatcher cloneWithPrefix(String prefix);
}
