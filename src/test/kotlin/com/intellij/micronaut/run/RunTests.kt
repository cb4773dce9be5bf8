/*
 * Drives the Micronaut run support end to end. It creates run configurations from a main class,
 * and runs them to read the server port and SSL flag left on the process handler. It creates
 * configurations during a Maven import, and lets a Gradle run pick up the Micronaut task state.
 * The helpers at the top build a configuration for app.Application in the first module and read
 * the stored server configuration. Runs go through DefaultProgramRunner with a local target
 * request unless a test passes another. The Gradle test switches a global advanced setting on and
 * turns it off again in finally, so later tests find it off.
 */
package com.intellij.micronaut.run

import com.intellij.execution.*
import com.intellij.execution.actions.*
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.*
import com.intellij.execution.target.*
import com.intellij.execution.target.local.LocalTargetEnvironmentRequest
import com.intellij.micronaut.run.maven.MnMavenImporter
import com.intellij.micronaut.settings.MicronautSettings
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.task.*
import host.*
import java.nio.file.Files
import org.jetbrains.idea.maven.importing.MavenRootModelAdapter
import org.jetbrains.idea.maven.project.*
import org.jetbrains.plugins.gradle.execution.build.GradleApplicationEnvironmentProvider
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/**
 * Sets the server port to 8085, the value a run reports when nothing overrides it.
 */
private val PORT = PROPS to "micronaut.server.port=8085"
/**
 * A class with a public static main, the kind of class that configurations are made from.
 */
private val APP = "src/main/java/app/Application.java" to "package app; public class Application { public static void main(String[] args) {} }"

/**
 * Id of the advanced setting that sends the run through Gradle.
 */
private const val GRADLE = "micronaut.run.using.gradle"
/**
 * The server configuration a run stored on the handler, or null when none was stored, as in a
 * project without Micronaut.
 */
private fun ProcessHandler.server() = getUserData(MnRunConfigurationService.SERVER_CONFIGURATION_KEY)
/**
 * Builds settings with an empty name from the first factory of the Micronaut type and fills in the
 * module, main class and VM options. Nothing here adds them to RunManager's list.
 */
private fun mnSettings(project: Project, vm: String = ""): RunnerAndConfigurationSettings =
  RunManager.getInstance(project).createConfiguration("", MnRunConfigurationType.getInstance().configurationFactories[0]).also {
    (it.configuration as MnRunConfiguration).apply { setModule(project.modules[0]); mainClassName = "app.Application"; vmParameters = vm }
  }

class MnRunConfigurationTest {
  private val other = "src/main/java/app/Other.java" to "package app; public class Other { void go() {} }"
  /**
   * Every configuration the registered producers make for the element; an empty list means none
   * applies.
   */
  private fun made(element: PsiElement) = ConfigurationContext(element).createConfigurationsFromContext()
  private fun context(project: Project, fqn: String = "app.Application") = ConfigurationContext(project.findClass(fqn))
  /**
   * Executes the settings and returns the stored server configuration together with the console,
   * whose notification components show whether a notice was added.
   */
  private fun run(project: Project, vm: String = "", target: TargetEnvironmentRequest = LocalTargetEnvironmentRequest()) =
    DefaultProgramRunner().execute(ExecutionEnvironment(DefaultRunExecutor(), mnSettings(project, vm), project, target)).let {
      it.processHandler.server() to it.executionConsole as ConsoleViewImpl
    }
  /**
   * Only the server configuration, for tests that check ports.
   */
  private fun server(project: Project, vm: String) = run(project, vm).first

  @Test
  fun `job 9 - configuration from a main class or its main method`() {
    val project = testProject(APP, other)
    // Exactly one producer answers for the main class.
    val made = made(project.findClass("app.Application")).single()
    val configuration = made.getConfiguration() as MnRunConfiguration
    // The name is the simple class name, and the module is the one that holds the class.
    assertEquals(listOf("Application", "app.Application", project.modules[0]),
      configuration.run { listOf(name, mainClassName, configurationModule.module) })
    // An element inside main yields the same main class.
    val inMain = made(project.findClass("app.Application").methods.single { it.name == "main" }).single()
    assertEquals("app.Application", (inMain.getConfiguration() as MnRunConfiguration).mainClassName)
    val producer = made.producer as MnRunConfigurationProducer
    // The producer recognises the configuration only in the context of the class it was made for,
    // and shouldReplace holds even against itself.
    assertTrue(producer.isConfigurationFromContext(configuration, context(project)))
    assertFalse(producer.isConfigurationFromContext(configuration, context(project, "app.Other")))
    assertTrue(producer.shouldReplace(made, made))
  }

  @Test
  fun `no configuration outside a main class or without Micronaut`() {
    val project = testProject(APP, other)
    val other = project.findClass("app.Other")
    // All three must give nothing: a class without main, its only method, and a main class in a
    // project opened without the Micronaut jars.
    assertEquals(emptyList<Any>(), made(other) + made(other.methods.single()) + made(testProject(APP, micronaut = false).findClass("app.Application")))
  }

  @Test
  fun `job 10 - server found, port bound on a non-local target`() {
    // The default file sets 8085, and application-dev.properties sets 8090 for the dev
    // environment.
    val project = testProject(APP, PORT, RES + "application-dev.properties" to "micronaut.server.port=8090")
    val (local, localConsole) = run(project)
    // A local run reports 8085 without SSL and adds no notice to the console.
    assertEquals(MnServerConfiguration(8085, false), local)
    assertTrue(localConsole.notificationComponents.isEmpty())
    // With dev selected through a VM property on the remote target, the URL carries 18090 rather
    // than 8090, and the console gets exactly one notification.
    val (remote, console) = run(project, "-Dmicronaut.environments=dev", StandInRemoteTarget())
    assertEquals("http://localhost:18090", remote!!.applicationUrl)
    assertEquals(1, console.notificationComponents.size)
  }

  @Test
  fun `server port and SSL rules`() {
    // The file sets port 8085 and an SSL port that is not a number.
    val project = testProject(APP, PROPS to "micronaut.server.port=8085\nmicronaut.server.ssl.port=abc")
    // A VM value that parses wins (9000). An empty value falls back to the file's 8085, but an
    // unparsable one gives 8080 rather than the file's value.
    assertEquals(listOf(9000, 8085, 8080), listOf("9000", "", "x").map { server(project, "-Dmicronaut.server.port=$it")!!.serverPort })
    val ssl = "-Dmicronaut.server.ssl.enabled=true"
    val deprecated = "-Dmicronaut.ssl.enabled=true -Dmicronaut.ssl.port=9443"
    // server.ssl.enabled alone gives 8443 because the file's "abc" is not used. The older
    // micronaut.ssl keys give their own 9443. With both sets given, the result is 8443 again.
    assertEquals(listOf(8443, 9443, 8443).map { MnServerConfiguration(it, true) }, listOf(ssl, deprecated, "$ssl $deprecated").map { server(project, it) })
    // Without the Micronaut jars no server configuration is stored at all.
    assertNull(run(testProject(APP, PORT, micronaut = false)).first)
  }
}

class MnMavenGradleRunTest {
  /**
   * Pom text with one io.micronaut dependency, micronaut-<artifact>, and the
   * micronaut-maven-plugin holding plugin as its configuration. The defaults give micronaut-core
   * and mainClass app.Application.
   */
  private fun pom(plugin: String = "<mainClass>app.Application</mainClass>", properties: String = "", artifact: String = "core") = "pom.xml" to
    """<project><dependencies><dependency><groupId>io.micronaut</groupId><artifactId>micronaut-$artifact</artifactId></dependency></dependencies>
    <properties>$properties</properties><build><plugins><plugin><groupId>io.micronaut.build</groupId>
    <artifactId>micronaut-maven-plugin</artifactId><configuration>$plugin</configuration></plugin></plugins></build></project>"""
  /**
   * Casts every configuration in RunManager to MnRunConfiguration, so any other type present fails
   * the test.
   */
  private fun configurations(p: Project) = RunManager.getInstance(p).allSettings.map { it.configuration as MnRunConfiguration }
  /**
   * Runs the Maven import, then returns what RunManager holds.
   */
  private fun imported(p: Project) = MavenProjectsManager.getInstance(p).importProjects().let { configurations(p) }
  private fun importedMain(pom: Pair<String, String>) = imported(testProject(APP, pom)).map { it.mainClassName }

  @Test
  fun `job 11 - configuration after a Maven import, by each path`() {
    val project = testProject(APP, pom())
    // One import gives exactly one configuration, set up as one made from the main class, and it
    // also becomes the selected configuration.
    val made = imported(project).single()
    assertEquals(listOf("Application", "app.Application", project.modules[0]), made.run { listOf(name, mainClassName, configurationModule.module) })
    assertSame(made, RunManager.getInstance(project).selectedConfiguration!!.configuration)
    // This second project skips importProjects. The single importer on the Maven importer point is
    // called with fresh, empty import objects, and the configuration appears only once the
    // post-import task it queued is performed.
    val byPostTask = testProject(APP, pom())
    val module = byPostTask.modules[0]
    val tasks = ArrayList<MavenProjectsProcessorTask>()
    ExtensionPointName<MnMavenImporter>("org.jetbrains.idea.maven.importer").extensionList.single().process(IdeModifiableModelsProvider(), module, MavenRootModelAdapter(),
      MavenProjectsTree(), MavenProject(VirtualFile.local(module.dir.resolve("pom.xml"))), MavenProjectChanges(true), HashMap(), tasks)
    tasks.single().perform(byPostTask, null, null, null)
    assertEquals("app.Application", configurations(byPostTask).single().mainClassName)
  }

  @Test
  fun `Maven import rules`() {
    val off = testProject(APP, pom())
    // With auto-creation off in the project's Micronaut settings, an import makes nothing.
    MicronautSettings.getInstance(off).autoCreateRunConfiguration = false
    // Nothing is made either for a pom whose dependency is micronaut-inject, or for one that names
    // a main class absent from the project.
    assertEquals(emptyList<Any>(), imported(off) + importedMain(pom(artifact = "inject")) + importedMain(pom("<mainClass>app.Missing</mainClass>")))
    // With an empty plugin configuration, the main class is read from the exec.mainClass property.
    assertEquals(listOf("app.Application"), importedMain(pom("", "<exec.mainClass>app.Application</exec.mainClass>")))
    val again = testProject(APP, pom())
    imported(again)
    // The pom is rewritten with one extra newline and imported again, and exactly one
    // configuration must remain instead of a duplicate.
    Files.writeString(again.modules[0].dir.resolve("pom.xml"), pom().second + "\n")
    assertEquals(1, imported(again).size)
  }

  @Test
  fun `job 12 - Gradle run has the task state when the setting is on`() {
    val project = testProject(APP, PORT)
    val task = ExecuteRunConfigurationTask(mnSettings(project).configuration)
    val provider = GradleApplicationEnvironmentProvider.EP_NAME.extensionList.single { it.isApplicable(task) }
    // With the setting off, the provider builds no environment.
    assertNull(provider.createExecutionEnvironment(project, task, null))
    // AdvancedSettings is application-wide, hence the reset in finally.
    AdvancedSettings.setBoolean(GRADLE, true)
    try {
      val environment = provider.createExecutionEnvironment(project, task, null)!!
      // The Micronaut task state is attached to the configuration under the task-state key.
      assertTrue(environment.runnerAndConfigurationSettings!!.configuration.getUserData(RunConfigurationTaskState.KEY) is MnRunConfigurationTaskState)
      val handler = DefaultProgramRunner().execute(environment).processHandler
      // Running that environment still stores the server configuration, with PORT's 8085.
      assertEquals(8085, handler.server()!!.serverPort)
    } finally {
      AdvancedSettings.setBoolean(GRADLE, false)
    }
  }
}
