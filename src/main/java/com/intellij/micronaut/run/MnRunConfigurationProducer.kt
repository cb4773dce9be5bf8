/*
 * Offers Micronaut run configurations from an editor or project-view context. Both creating a
 * configuration and matching an existing one locate a main class through findMainClass. That
 * lookup tries the enclosing method first, then the classes of the file, then the platform's
 * application main-class lookup. Creation also requires the context module to have the Micronaut
 * library, and may move the source anchor to the element findMainClass returns. shouldReplace
 * looks only at the other candidate, answering true whenever it is a module-based Java
 * configuration backed by a JavaRunConfigurationModule.
 */
package com.intellij.micronaut.run

import com.intellij.execution.CommonJavaRunConfigurationParameters
import com.intellij.execution.JavaExecutionUtil
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.actions.ConfigurationFromContext
import com.intellij.execution.application.ApplicationConfigurationType
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.JavaRunConfigurationModule
import com.intellij.execution.configurations.ModuleBasedConfiguration
import com.intellij.execution.junit.JavaRunConfigurationProducerBase
import com.intellij.micronaut.MicronautUtils
import com.intellij.openapi.util.Comparing
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import org.jetbrains.uast.UFile
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.UastUtils
import org.jetbrains.uast.getUastParentOfType
import org.jetbrains.uast.sourcePsiElement
import org.jetbrains.uast.toUElement

class MnRunConfigurationProducer: JavaRunConfigurationProducerBase<MnRunConfiguration>() {

  /**
   * Uses the first factory registered for the Micronaut configuration type, the same one
   * MnRunConfigurationService uses.
   */
  override fun getConfigurationFactory(): ConfigurationFactory = MnRunConfigurationType.getInstance().configurationFactories[0]

  override fun setupConfigurationFromContext(
    configuration: MnRunConfiguration,
    context: ConfigurationContext,
    sourceElement: Ref<PsiElement>
  ): Boolean {
    val module = context.module ?: return false
    if (!MicronautUtils.hasMicronautLibrary(module)) {
      return false
    }
    val classWithAnchor = findMainClass(sourceElement.get()) ?: return false
    // In the enclosing-method case the anchor is null, so the original source element is kept; the
    // other two cases supply a class element as the anchor.
    if (classWithAnchor.second != null) {
      sourceElement.set(classWithAnchor.second)
    }
    // Stores the runtime form of the class name, the same form isConfigurationFromContext later
    // compares getRunClass against.
    configuration.setMainClassName(JavaExecutionUtil.getRuntimeQualifiedName(classWithAnchor.first))
    configuration.setGeneratedName()
    setupConfigurationModule(context, configuration)
    return true
  }

  override fun isConfigurationFromContext(configuration: MnRunConfiguration, context: ConfigurationContext): Boolean {
    // The cast assumes every Micronaut configuration has a JavaRunConfigurationModule; if its
    // module is null, this only matches a context that also has no module.
    val configurationModule = (configuration.configurationModule as JavaRunConfigurationModule).module
    if (context.module != configurationModule) {
      return false
    }
    val contextClassWithAnchor = findMainClass(context.psiLocation) ?: return false
    val configFqn = configuration.getRunClass()
    return Comparing.strEqual(configFqn, JavaExecutionUtil.getRuntimeQualifiedName(contextClassWithAnchor.first))
  }

  override fun shouldReplace(self: ConfigurationFromContext, other: ConfigurationFromContext): Boolean {
    val configuration = other.getConfiguration()
    // The self candidate is never inspected; any other candidate that is both module-based and
    // carries Java run parameters with a Java configuration module yields true.
    if (configuration is ModuleBasedConfiguration<*, *> && configuration is CommonJavaRunConfigurationParameters) {
      val runConfigurationModule = configuration.getConfigurationModule()
      if (runConfigurationModule is JavaRunConfigurationModule) {
        return true
      }
    }
    return false
  }

  /**
   * Returns the main class plus an optional anchor element that should replace the context's
   * source element, or null when no main class is found.
   */
  private fun findMainClass(psiElement: PsiElement?): Pair<PsiClass, PsiElement?>? {
    if (psiElement == null) {
      return null
    }
    // Inside a method, only getMainMethodClass is consulted; if it finds no class, the file and
    // fallback lookups are not tried.
    val uMethod = psiElement.getUastParentOfType(UMethod::class.java)
    if (uMethod != null) {
      val mainClass = UastUtils.getMainMethodClass(uMethod) ?: return null
      return Pair.create(mainClass, null)
    }
    // For a file element, the first class in file order that has a main method wins, with its
    // source element as anchor; a file with no such class gives null.
    val file = psiElement.toUElement(UFile::class.java)
    if (file != null) {
      for (uClass in file.classes) {
        if (UastUtils.findMainInClass(uClass) != null) {
          return Pair.create(uClass.javaPsi, uClass.sourcePsiElement)
        }
      }
      return null
    }
    // In the fallback, the class found serves as its own anchor.
    val mainClass = ApplicationConfigurationType.getMainClass(psiElement) ?: return null
    return Pair.pair(mainClass, mainClass)
  }
}
