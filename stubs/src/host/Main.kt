// The host's part of the stand-in: opens a project and carries out every job of the plug-in on it.
package host

import com.intellij.codeInsight.completion.CompletionService
import com.intellij.execution.*
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.runners.*
import com.intellij.execution.target.StandInRemoteTarget
import com.intellij.execution.target.local.LocalTargetEnvironmentRequest
import com.intellij.lang.properties.psi.PropertiesFile
import com.intellij.lang.properties.psi.impl.PropertyImpl
import com.intellij.micronaut.config.*
import com.intellij.micronaut.jam.http.MnHttpMappingInfo
import com.intellij.micronaut.provider.http.*
import com.intellij.micronaut.run.*
import com.intellij.openapi.application.NonBlockingReadAction
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*
import com.intellij.psi.impl.beanProperties.BeanPropertyElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.task.*
import java.nio.file.Path
import org.jetbrains.idea.maven.project.MavenProjectsManager
import org.jetbrains.plugins.gradle.execution.build.GradleApplicationEnvironmentProvider

fun main(args: Array<String>) {
  var vmOptions = ""
  val positional = ArrayList<String>()
  val arguments = args.iterator()
  for (arg in arguments) when (arg) {
    "--vm-options" -> vmOptions = arguments.next()
    "--advanced-setting" -> arguments.next().split("=").let { (id, value) -> AdvancedSettings.setBoolean(id, value.toBoolean()) }
    else -> positional.add(arg)
  }
  val project = Ide.openProject(Path.of(positional.firstOrNull() ?: "stubs/sample"))
  val module = project.modules[0]
  val files = module.getSourceRoots(false).flatMap { walk(it) }.mapNotNull { PsiManager.getInstance(project).findFile(it) }
  val javaFiles = files.filterIsInstance<PsiJavaFile>()
  val configFiles = files.filterIsInstance<PropertiesFile>().filter { it.isMicronautConfigFile() }

  section("1. Configuration keys")
  val keys = MnMetaConfigKeyManager.getInstance().getAllMetaConfigKeys(module)
  println("${keys.size} keys in module ${module.name}")
  for (key in keys.filterIsInstance<MnMetaConfigKey>().filter { it.name in listOf("micronaut.server.port", "logger.levels", "micronaut.http.services.*.url") })
    println("${key.name}: type ${key.type?.getCanonicalText()}, access ${key.accessType}, declaration ${describe(key.getDeclaration())}")

  section("2. Completion in application.properties")
  val properties = configFiles.first { it.name == "application.properties" }
  for (typed in positional.drop(1).ifEmpty { listOf("micronaut.server.p", "micronaut.http.services.foo.r") }) {
    val copy = properties.copyWithText(properties.text.trimEnd() + "\n" + typed)
    val variants = CompletionService.complete(copy, copy.text.length)
    println("'$typed': ${variants.size} variants")
    variants.take(10).forEach { println("  ${it.lookupString} inserts '${CompletionService.insert(copy, copy.text.length, it).substringAfterLast('\n')}'") }
  }

  section("3, 4. Key and value references in config files")
  for (file in configFiles) file.properties.flatMap { it.psiElement.children }.flatMap { it.references.asList() }.forEach { println("${file.name}: ${describe(it)}") }

  section("5. Config values")
  for (environments in listOf(emptySet(), setOf("dev"))) for (key in listOf("port", "ssl.enabled", "ssl.port")) {
    println("micronaut.server.$key (environments $environments) = ${MnConfigValueSearcher(module, false, "micronaut.server.$key", false, environments).findValueText()}")
  }

  section("6. Property references in code")
  for (file in javaFiles) for (literal in PsiTreeUtil.collectElementsOfType(file, PsiLiteralExpression::class.java)) {
    val line = file.text.take(literal.textRange.startOffset).count { it == '\n' } + 1
    literal.references.forEach { println("${file.name}:$line ${describe(it)}") }
  }

  section("7, 8. HTTP request handlers, their URLs from the module's authorities")
  for (psiClass in javaFiles.flatMap { PsiTreeUtil.collectElementsOfType(it, PsiClass::class.java) }) for (method in psiClass.methods.filter { isHttpRequestHandler(it) }) {
    val info = MnHttpMappingInfo(getHttpMapping(method) ?: continue, psiClass)
    val urls = authoritiesForMapping(info)?.schemeAndAuthorityList.orEmpty().map { (scheme, authority) -> scheme + authority.text + getHttpResourcePath(info) }
    println("${info.mapping.method} $urls ${psiClass.qualifiedName}#${method.name}")
  }

  section("9. Run configuration from context")
  val settings = javaFiles.flatMap { it.classes }.firstNotNullOfOrNull { ConfigurationContext(it).createConfigurationsFromContext().firstOrNull() }?.configurationSettings ?: return println("none")
  val configuration = settings.configuration as MnRunConfiguration
  configuration.vmParameters = vmOptions
  println(describe(configuration))

  section("10. Running it")
  for (target in listOf(LocalTargetEnvironmentRequest(), StandInRemoteTarget())) {
    val result = DefaultProgramRunner().execute(ExecutionEnvironment(DefaultRunExecutor(), settings, project, target))
    val panel = (result.executionConsole as ConsoleViewImpl).notificationComponents.isNotEmpty()
    val server = result.processHandler.getUserData(MnRunConfigurationService.SERVER_CONFIGURATION_KEY)
    println("${target.javaClass.simpleName}: $server at ${server?.applicationUrl}, port binding panel shown $panel")
  }

  section("11. Run configurations made after the Maven import")
  val runManager = RunManager.getInstance(project)
  MavenProjectsManager.getInstance(project).importProjects()
  NonBlockingReadAction.waitForSubmitted()
  for (made in runManager.allSettings.filter { it !== settings }) println("${describe(made.configuration as MnRunConfiguration)}, selected ${runManager.selectedConfiguration == made}")

  section("12. Run through Gradle (micronaut.run.using.gradle=${AdvancedSettings.getBoolean("micronaut.run.using.gradle")})")
  val task = ExecuteRunConfigurationTask(configuration)
  for (provider in GradleApplicationEnvironmentProvider.EP_NAME.extensionList.filter { it.isApplicable(task) }) {
    val environment = provider.createExecutionEnvironment(project, task, null)
    val state = environment?.runnerAndConfigurationSettings?.configuration?.getUserData(RunConfigurationTaskState.KEY)
    val server = environment?.let { DefaultProgramRunner().execute(it).processHandler.getUserData(MnRunConfigurationService.SERVER_CONFIGURATION_KEY) }
    println("${provider.javaClass.simpleName}: environment ${environment != null}, task state ${state?.javaClass?.simpleName}, server port ${server?.serverPort}")
  }
}

private fun section(title: String) = println("\n== $title")

private fun describe(configuration: MnRunConfiguration) =
  "${configuration.name}: main class ${configuration.mainClassName}, module ${configuration.configurationModule.module?.name}"

private fun walk(file: VirtualFile): List<VirtualFile> = if (file.isDirectory) file.children.flatMap { walk(it) } else listOf(file)

private fun describe(reference: PsiReference): String {
  val targets = if (reference is PsiPolyVariantReference) reference.multiResolve(false).mapNotNull { it.element } else listOfNotNull(reference.resolve())
  return "'${reference.canonicalText}' -> " + (targets.joinToString { describe(it) }.ifEmpty { "unresolved" })
}

private fun describe(element: PsiElement): String = when (element) {
  is PsiClass -> "class ${element.qualifiedName}"
  is PsiMember -> "${element.containingClass?.qualifiedName}#${element.name}"
  is BeanPropertyElement -> "property ${element.member.containingClass?.qualifiedName}#${element.name}"
  is PropertyImpl -> "${element.containingFile.name}: ${element.name}"
  else -> "${element.javaClass.simpleName} '${element.text}'"
}
