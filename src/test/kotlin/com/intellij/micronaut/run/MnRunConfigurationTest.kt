package com.intellij.micronaut.run

import com.intellij.execution.*
import com.intellij.execution.actions.*
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.runners.*
import com.intellij.execution.target.*
import com.intellij.execution.target.local.LocalTargetEnvironmentRequest
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.search.GlobalSearchScope
import host.testProject
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

val APP = "src/main/java/app/Application.java" to "package app; public class Application { public static void main(String[] args) {} }"
const val PROPS = "src/main/resources/application.properties"

fun mnSettings(project: Project, vm: String = ""): RunnerAndConfigurationSettings =
  RunManager.getInstance(project).createConfiguration("", MnRunConfigurationType.getInstance().configurationFactories[0]).also {
    (it.configuration as MnRunConfiguration).apply { setModule(project.modules[0]); mainClassName = "app.Application"; vmParameters = vm }
  }

class MnRunConfigurationTest {
  private val none = emptyList<Any>()
  private val other = "src/main/java/app/Other.java" to "package app; public class Other { void go() {} }"

  private fun psiClass(project: Project, fqn: String) = JavaPsiFacade.getInstance(project).findClass(fqn, GlobalSearchScope.allScope(project))!!
  private fun context(project: Project, fqn: String = "app.Application") = ConfigurationContext(psiClass(project, fqn))

  private fun run(project: Project, vm: String = "", target: TargetEnvironmentRequest = LocalTargetEnvironmentRequest()) =
    DefaultProgramRunner().execute(ExecutionEnvironment(DefaultRunExecutor(), mnSettings(project, vm), project, target)).let {
      it.processHandler.getUserData(MnRunConfigurationService.SERVER_CONFIGURATION_KEY) to it.executionConsole as ConsoleViewImpl
    }

  @Test
  fun `job 9 - configuration from a main class or its main method`() {
    val project = testProject(APP, other)
    val made = context(project).createConfigurationsFromContext().single()
    val configuration = made.getConfiguration() as MnRunConfiguration
    assertEquals(listOf("Application", "app.Application", project.modules[0]),
                 listOf(configuration.name, configuration.mainClassName, configuration.configurationModule.module))
    val inMain = ConfigurationContext(psiClass(project, "app.Application").methods.single { it.name == "main" })
    assertEquals("app.Application", (inMain.createConfigurationsFromContext().single().getConfiguration() as MnRunConfiguration).mainClassName)
    val producer = made.producer as MnRunConfigurationProducer
    assertTrue(producer.isConfigurationFromContext(configuration, context(project)))
    assertFalse(producer.isConfigurationFromContext(configuration, context(project, "app.Other")))
    assertTrue(producer.shouldReplace(made, made))
  }

  @Test
  fun `no configuration outside a main class or without Micronaut`() {
    val project = testProject(APP, other)
    assertEquals(none, context(project, "app.Other").createConfigurationsFromContext())
    assertEquals(none, ConfigurationContext(psiClass(project, "app.Other").methods.single()).createConfigurationsFromContext())
    assertEquals(none, context(testProject(APP, micronaut = false)).createConfigurationsFromContext())
  }

  @Test
  fun `job 10 - server found, port bound on a non-local target`() {
    val project = testProject(APP, PROPS to "micronaut.server.port=8085", "src/main/resources/application-dev.properties" to "micronaut.server.port=8090")
    val (local, localConsole) = run(project)
    assertEquals(MnServerConfiguration(8085, false), local)
    assertTrue(localConsole.notificationComponents.isEmpty())
    val (remote, console) = run(project, "-Dmicronaut.environments=dev", StandInRemoteTarget())
    assertEquals("http://localhost:18090", remote!!.applicationUrl)
    assertEquals(1, console.notificationComponents.size)
  }

  @Test
  fun `server port and SSL rules`() {
    val project = testProject(APP, PROPS to "micronaut.server.port=8085\nmicronaut.server.ssl.port=abc")
    assertEquals(9000, run(project, "-Dmicronaut.server.port=9000").first!!.serverPort)
    assertEquals(8085, run(project, "-Dmicronaut.server.port=").first!!.serverPort)
    assertEquals(8080, run(project, "-Dmicronaut.server.port=x").first!!.serverPort)
    assertEquals(MnServerConfiguration(8443, true), run(project, "-Dmicronaut.server.ssl.enabled=true").first)
    val deprecated = "-Dmicronaut.ssl.enabled=true -Dmicronaut.ssl.port=9443"
    assertEquals(MnServerConfiguration(9443, true), run(project, deprecated).first)
    assertEquals(MnServerConfiguration(8443, true), run(project, "-Dmicronaut.server.ssl.enabled=true $deprecated").first)
    assertNull(run(testProject(APP, PROPS to "micronaut.server.port=8085", micronaut = false)).first)
  }
}
