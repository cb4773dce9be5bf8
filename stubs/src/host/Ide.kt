// The host's part of the stand-in: starts it, loads the plug-in from plugin.xml, and opens projects.
package host

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiReferenceContributor
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object Ide {
  private val projectServices = ArrayList<Pair<String, String>>()
  private var started = false

  /** Reads plugin.xml and makes each extension it names by class name, as the IDE does. */
  @Synchronized fun start() {
    if (started) return
    started = true
    val xml = Ide::class.java.getResourceAsStream("/META-INF/plugin.xml")
    val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml)
    val extensions = document.getElementsByTagName("extensions")
    for (i in 0 until extensions.length) {
      val group = extensions.item(i) as Element
      val namespace = group.getAttribute("defaultExtensionNs")
      val children = group.childNodes
      for (j in 0 until children.length) {
        val entry = children.item(j) as? Element ?: continue
        val implementation = entry.getAttribute("implementation").ifEmpty { entry.getAttribute("implementationClass") }
          .ifEmpty { entry.getAttribute("serviceImplementation") }
        val serviceInterface = entry.getAttribute("serviceInterface").ifEmpty { implementation }
        when (entry.tagName) {
          "applicationService" -> ApplicationManager.getApplication().services.register(serviceInterface, implementation)
          "projectService" -> projectServices.add(serviceInterface to implementation)
          "advancedSetting" -> AdvancedSettings.setDefault(entry.getAttribute("id"), entry.getAttribute("default"))
          "psi.referenceContributor" -> (create(implementation) as PsiReferenceContributor).registerReferenceProviders(
            ReferenceProvidersRegistry.getRegistrar(entry.getAttribute("language").replace("UAST", "JAVA")))
          "completion.contributor" -> com.intellij.codeInsight.completion.CompletionContributor.register(entry.getAttribute("language"), create(implementation) as com.intellij.codeInsight.completion.CompletionContributor)
          else -> ExtensionPointName.registry.getOrPut("$namespace.${entry.tagName}") { ArrayList() }.add(create(implementation))
        }
      }
    }
  }

  private fun create(className: String): Any = Class.forName(className).getDeclaredConstructor().let {
    it.isAccessible = true
    it.newInstance()
  }

  /**
   * Opens the Maven project in [dir] as one module. Its libraries are [libraries], or else the
   * classpath that the machine's own `mvn dependency:build-classpath` gives for its pom.xml.
   */
  fun openProject(dir: Path, libraries: List<Path>? = null): Project {
    start()
    val folder = dir.toAbsolutePath().normalize()
    val project = Project(folder.fileName.toString(), folder.toString())
    projectServices.forEach { (serviceInterface, implementation) -> project.services.register(serviceInterface, implementation) }
    val module = Module(folder.fileName.toString(), project, folder)
    (libraries ?: resolveClasspath(folder)).forEach { module.addLibraryJar(it) }
    project.addModule(module)
    return project
  }

  private fun resolveClasspath(dir: Path): List<Path> {
    val output = Files.createTempFile("classpath", ".txt")
    val mvn = if (System.getProperty("os.name").startsWith("Windows")) "mvn.cmd" else "mvn"
    val process = ProcessBuilder(mvn, "-q", "dependency:build-classpath", "-Dmdep.outputFile=$output", "-f", dir.resolve("pom.xml").toString())
      .inheritIO().start()
    check(process.waitFor() == 0) { "mvn dependency:build-classpath failed in $dir" }
    return Files.readString(output).trim().split(java.io.File.pathSeparator).filter { it.isNotBlank() }.map { Path.of(it) }
  }
}
