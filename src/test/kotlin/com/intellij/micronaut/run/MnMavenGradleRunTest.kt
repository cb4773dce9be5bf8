package com.intellij.micronaut.run

import com.intellij.execution.RunManager
import com.intellij.execution.runners.DefaultProgramRunner
import com.intellij.micronaut.run.maven.MnMavenImporter
import com.intellij.micronaut.settings.MicronautSettings
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.task.ExecuteRunConfigurationTask
import com.intellij.task.RunConfigurationTaskState
import host.testProject
import java.nio.file.Files
import org.jetbrains.idea.maven.importing.MavenRootModelAdapter
import org.jetbrains.idea.maven.project.*
import org.jetbrains.plugins.gradle.execution.build.GradleApplicationEnvironmentProvider
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class MnMavenGradleRunTest {
  private val none = emptyList<Any>()
  private val main = "<mainClass>app.Application</mainClass>"

  private fun pom(plugin: String = main, properties: String = "", artifact: String = "micronaut-core") = "pom.xml" to """
    <project><dependencies><dependency><groupId>io.micronaut</groupId><artifactId>$artifact</artifactId></dependency></dependencies>
    <properties>$properties</properties><build><plugins><plugin><groupId>io.micronaut.build</groupId>
    <artifactId>micronaut-maven-plugin</artifactId><configuration>$plugin</configuration></plugin></plugins></build></project>"""

  private fun imported(project: Project): List<MnRunConfiguration> {
    MavenProjectsManager.getInstance(project).importProjects()
    return RunManager.getInstance(project).allSettings.map { it.configuration as MnRunConfiguration }
  }

  @Test
  fun `job 11 - configuration after a Maven import, by each path`() {
    val project = testProject(APP, pom())
    val made = imported(project).single()
    assertEquals(listOf("Application", "app.Application", project.modules[0]), listOf(made.name, made.mainClassName, made.configurationModule.module))
    assertSame(made, RunManager.getInstance(project).selectedConfiguration!!.configuration)

    val byPostTask = testProject(APP, pom())
    val module = byPostTask.modules[0]
    val tasks = ArrayList<MavenProjectsProcessorTask>()
    ExtensionPointName<MnMavenImporter>("org.jetbrains.idea.maven.importer").extensionList.single().process(IdeModifiableModelsProvider(), module, MavenRootModelAdapter(),
      MavenProjectsTree(), MavenProject(VirtualFile.local(module.dir.resolve("pom.xml"))), MavenProjectChanges(true), HashMap(), tasks)
    tasks.single().perform(byPostTask, null, null, null)
    assertEquals("app.Application", (RunManager.getInstance(byPostTask).allSettings.single().configuration as MnRunConfiguration).mainClassName)
  }

  @Test
  fun `Maven import rules`() {
    val off = testProject(APP, pom())
    MicronautSettings.getInstance(off).autoCreateRunConfiguration = false
    assertEquals(none, imported(off))
    assertEquals(none, imported(testProject(APP, pom(artifact = "micronaut-inject"))))
    assertEquals("app.Application", imported(testProject(APP, pom("", "<exec.mainClass>app.Application</exec.mainClass>"))).single().mainClassName)
    assertEquals(none, imported(testProject(APP, pom("<mainClass>app.Missing</mainClass>"))))
    val again = testProject(APP, pom())
    imported(again)
    Files.writeString(again.modules[0].dir.resolve("pom.xml"), pom().second + "\n")
    assertEquals(1, imported(again).size)
  }

  @Test
  fun `job 12 - Gradle run has the task state when the setting is on`() {
    val project = testProject(APP, PROPS to "micronaut.server.port=8085")
    val task = ExecuteRunConfigurationTask(mnSettings(project).configuration)
    val provider = GradleApplicationEnvironmentProvider.EP_NAME.extensionList.single { it.isApplicable(task) }
    assertNull(provider.createExecutionEnvironment(project, task, null))
    AdvancedSettings.setBoolean("micronaut.run.using.gradle", true)
    try {
      val environment = provider.createExecutionEnvironment(project, task, null)!!
      assertTrue(environment.runnerAndConfigurationSettings!!.configuration.getUserData(RunConfigurationTaskState.KEY) is MnRunConfigurationTaskState)
      val handler = DefaultProgramRunner().execute(environment).processHandler
      assertEquals(8085, handler.getUserData(MnRunConfigurationService.SERVER_CONFIGURATION_KEY)!!.serverPort)
    }
    finally {
      AdvancedSettings.setBoolean("micronaut.run.using.gradle", false)
    }
  }
}
