package com.intellij.micronaut.config.properties

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.PrefixMatcher
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.lang.properties.psi.PropertiesFile
import com.intellij.micronaut.MicronautUtils
import com.intellij.micronaut.config.MnParametrizedConfigKey
import com.intellij.micronaut.config.isMicronautConfigFile

/**
 * Completion contributor for Micronaut properties config files.
 *
 * Lets the remaining contributors complete parametrized Meta Config Keys.
 *
 * Given parametrized meta config key
 * ```
 * endpoints.*.data-format
 * ```
 * the parameter is taken from the typed prefix, so a prefix like `endpoints.a.` matches it as
 * `endpoints.a.data-format`. Lookup strings that are not parametrized keys are matched as is.
 */
internal class MnPropertiesCompletionContributor : CompletionContributor() {
  override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
    // Only properties files in a project with the Micronaut library that are Micronaut config
    // files get the parametrized matching. Other files keep the default completion.
    val propertiesFile = parameters.originalFile as? PropertiesFile ?: return
    if (!MicronautUtils.hasMicronautLibrary(propertiesFile.project) || !propertiesFile.isMicronautConfigFile()) return
    // The reference is looked up in the completion copy of the file at the caret offset.
    val metaConfigKeyReference = parameters.position.containingFile.findReferenceAt(parameters.offset)
    if (metaConfigKeyReference is MnPropertyKeyMetaConfigKeyReference) {
      val updatedResult = result.withPrefixMatcher(ParametrizedKeyPrefixMatcher(result.prefixMatcher))
      // let the remaining contributors provide variants, matched with the parametrized prefix matcher
      updatedResult.runRemainingContributors(parameters, true)
    }
  }

  private class ParametrizedKeyPrefixMatcher : PrefixMatcher {
    private val delegate: PrefixMatcher

    constructor(prefix: String, delegate: PrefixMatcher) : super(prefix) {
      // The delegate is re-cloned with this prefix, so both matchers always test against the same
      // prefix.
      this.delegate = delegate.cloneWithPrefix(prefix)
    }

    constructor(delegate: PrefixMatcher) : this(delegate.prefix, delegate)

    override fun prefixMatches(element: LookupElement): Boolean {
      // given parametrized key foo.*.bar and prefix foo.someKey.b,
      // the parameter someKey is taken from the prefix
      // and the converted name foo.someKey.bar is matched by the delegate
      for (lookupString in element.allLookupStrings) {
        val parametrizedConfigKey = MnParametrizedConfigKey.getParametrizedConfigKey(lookupString)
        // A null range means the lookup string is not parametrized or the typed prefix gives no
        // parameter. Either way it falls through and the lookup string is matched as is.
        val parameterRange = parametrizedConfigKey?.getParameterRange(prefix)
        if (parameterRange != null) {
          val parameter = parameterRange.substring(prefix)
          // For prefix "foo", parameter "someKey" and suffix "bar", this gives "foo.someKey.bar".
          val convertedName = parametrizedConfigKey.prefix + "." + parameter + "." + parametrizedConfigKey.suffix
          if (delegate.prefixMatches(convertedName)) {
            // The parameter taken from the prefix is stored on the element under PARAMETER_KEY.
            // The first lookup string that matches wins.
            element.putUserData(MnPropertyKeyMetaConfigKeyReference.PARAMETER_KEY, parameter)
            return true
          }
        }
        else if (delegate.prefixMatches(lookupString)) {
          return true
        }
      }
      return false
    }

    /**
     * Plain names are never parametrized. They go straight to the delegate.
     */
    override fun prefixMatches(name: String) = delegate.prefixMatches(name)

    /**
     * With an unchanged prefix this matcher is reused, and no new instance is built.
     */
    override fun cloneWithPrefix(prefix: String): PrefixMatcher =
      if (prefix == myPrefix) this else ParametrizedKeyPrefixMatcher(prefix, delegate)
  }
}
