// The host's part of the stand-in: loads the plug-in from plugin.xml and opens projects.
package host

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.Project
import com.intellij.psi.*
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry
import java.io.File
import java.nio.file.*
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object Ide {
  private val projectServices = ArrayList<String>()

  /**
   * Every extension class named in the plug-in descriptor is created as soon as this first runs,
   * while the platform creates extensions only when they are first asked for.
   */
  private val started by lazy {
    val groups = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(Ide::class.java.getResourceAsStream("/META-INF/plugin.xml"))
      .getElementsByTagName("extensions")
    for (i in 0 until groups.length) {
      val group = groups.item(i) as Element
      for (j in 0 until group.childNodes.length) {
        val entry = group.childNodes.item(j) as? Element ?: continue
        val implementation = listOf("implementation", "implementationClass", "serviceImplementation").map { entry.getAttribute(it) }.firstOrNull { it.isNotEmpty() }
        // Contributors declared for UAST are registered for Java alone here, while the platform
        // registers them for every language with UAST support.
        val language = entry.getAttribute("language").replace("UAST", "JAVA")
        when (entry.tagName) {
          "projectService" -> projectServices.add(implementation!!)
          "advancedSetting" -> AdvancedSettings.setDefault(entry.getAttribute("id"), entry.getAttribute("default"))
          "psi.referenceContributor" -> (create(implementation) as PsiReferenceContributor).registerReferenceProviders(ReferenceProvidersRegistry.getRegistrar(language))
          "completion.contributor" -> CompletionContributor.register(language, create(implementation) as CompletionContributor)
          else -> ExtensionPointName.registry.getOrPut(group.getAttribute("defaultExtensionNs") + "." + entry.tagName, ::ArrayList).add(create(implementation))
        }
      }
    }
  }

  private fun create(className: String?) = Class.forName(className).getDeclaredConstructor().apply { isAccessible = true }.newInstance()

  /** Opens the Maven project in [dir]; its libraries are [libraries] or its `mvn dependency:build-classpath`. */
  fun openProject(dir: Path, libraries: List<Path>? = null): Project {
    started
    val folder = dir.toAbsolutePath().normalize()
    val project = Project(folder.fileName.toString(), folder.toString())
    projectServices.forEach { project.services.register(it, it) }
    val module = Module(project.name, project, folder)
    (libraries ?: classpath(folder)).forEach { module.addLibraryJar(it) }
    project.addModule(module)
    JavaPsiFacade.getInstance(project)
    return project
  }

  private fun classpath(dir: Path): List<Path> {
    val output = Files.createTempFile("classpath", ".txt")
    check(ProcessBuilder("mvn", "-q", "dependency:build-classpath", "-Dmdep.outputFile=$output", "-f", "$dir/pom.xml").inheritIO().start().waitFor() == 0)
    return Files.readString(output).trim().split(File.pathSeparator).filter { it.isNotBlank() }.map { Path.of(it) }
  }
}
