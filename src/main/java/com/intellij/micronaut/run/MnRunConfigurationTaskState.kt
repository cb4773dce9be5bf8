/*
 * Works out the HTTP port and SSL flag that a Micronaut run configuration will serve on, asks a
 * non-local target environment to bind that port, and after launch maps it to the locally bound
 * port. Detection runs at most once per instance, triggered by either prepare method.
 * handleCreatedTargetEnvironment stores the environment. processExecutionResult then combines the
 * detected configuration with that environment's bindings, attaches the result to the process
 * handler, and shows a console notice when the port was remapped. Values come from -D VM options
 * first, then from Micronaut config files.
 */
package com.intellij.micronaut.run

import com.intellij.execution.configurations.JavaParameters
import com.intellij.execution.configurations.JavaRunConfigurationModule
import com.intellij.execution.dashboard.RunDashboardManager
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.services.ServiceViewUIUtils
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.TargetProgressIndicator
import com.intellij.execution.target.local.LocalTargetEnvironmentRequest
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.micronaut.MicronautUtils
import com.intellij.micronaut.config.MnConfigValueSearcher
import com.intellij.microservices.http.request.NavigatorHttpRequest
import com.intellij.microservices.utils.PortBindingNotificationPanel
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.Disposer
import com.intellij.task.RunConfigurationTaskState
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.SideBorder
import com.intellij.util.SlowOperations
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.Supplier

class MnRunConfigurationTaskState(
    private val configuration: MnRunConfiguration,
    private val delegate: Boolean,
    private val javaParameters: Supplier<JavaParameters>
) : RunConfigurationTaskState {

    /**
     * Guards detectServerHttpPort so it runs once even when both prepareAfterTarget and
     * prepareTargetEnvironmentRequest are called.
     */
    private val serverConfigurationPrepared = AtomicBoolean(false)

    /**
     * Stays null when detection has not run or the module lacks the Micronaut HTTP server jar;
     * volatile so the value written during detection is visible to later readers on other threads.
     */
    @Volatile
    private var serverConfiguration: MnServerConfiguration? = null
    /**
     * Set only by handleCreatedTargetEnvironment; while it is null, processExecutionResult keeps
     * the configured port unchanged.
     */
    private var resolvedEnvironment: TargetEnvironment? = null

    fun prepareAfterTarget() {
        detectServerHttpPort()
    }

    override fun prepareTargetEnvironmentRequest(request: TargetEnvironmentRequest, targetProgressIndicator: TargetProgressIndicator) {
        detectServerHttpPort()

        val serverPort = serverConfiguration?.serverPort ?: return
        // Local requests need no binding because the process listens directly on the host.
        if (request is LocalTargetEnvironmentRequest) return
        // Requests a binding keyed by the server's target-side port, leaving the local port
        // argument null.
        request.targetPortBindings.add(TargetEnvironment.TargetPortBinding(null, serverPort))
    }

    override fun handleCreatedTargetEnvironment(environment: TargetEnvironment, targetProgressIndicator: TargetProgressIndicator): String? {
        resolvedEnvironment = environment
        return null
    }

    override fun processExecutionResult(handler: ProcessHandler, console: ExecutionConsole) {
        val serverConfiguration = serverConfiguration ?: return

        val previousPort = serverConfiguration.serverPort
        var resolvedServerPort = previousPort
        // Map the configured port to the local port bound by the target environment
        resolvedEnvironment?.targetPortBindings?.let { portsMap ->
            resolvedServerPort = portsMap.entries.firstOrNull { (k, _) -> k.target == previousPort }?.value ?: resolvedServerPort
        }

        val resolvedConfiguration = MnServerConfiguration(resolvedServerPort, serverConfiguration.sslEnabled)

        // Readers of SERVER_CONFIGURATION_KEY on this handler get the resolved port, not the
        // configured one.
        handler.putUserData(MnRunConfigurationService.SERVER_CONFIGURATION_KEY, resolvedConfiguration)

        // The panel appears only when the port was remapped, and only ConsoleViewImpl offers
        // addNotificationComponent.
        if (resolvedServerPort != previousPort && console is ConsoleViewImpl) {
            addPortBindingPanel(console, handler, resolvedConfiguration.applicationUrl, previousPort, resolvedServerPort)
        }
        RunDashboardManager.getInstance(configuration.project).updateDashboard(false)
    }

    private fun addPortBindingPanel(
        console: ConsoleViewImpl,
        processHandler: ProcessHandler,
        applicationUrl: String,
        applicationPort: Int,
        resolvedPort: Int,
    ) {
        // Builds the panel later on the UI thread; the Condition cancels it if the console was
        // disposed in the meantime.
        ApplicationManager.getApplication().invokeLater({
            val request = NavigatorHttpRequest(applicationUrl, method = "GET", emptyList(), emptyList())
            val panel = PortBindingNotificationPanel(
                configuration.project,
                request,
                configuration.name,
                applicationPort,
                resolvedPort
            )

            panel.registerProcessListener(processHandler, console)
            val wrapper = ServiceViewUIUtils.getServicesAlignedPanelWrapper(panel)
            // With delegate set, a right border is added alongside the bottom one.
            if (delegate) {
                wrapper.border = IdeBorderFactory.createBorder(SideBorder.RIGHT or SideBorder.BOTTOM)
            }
            else {
                wrapper.border = IdeBorderFactory.createBorder(SideBorder.BOTTOM)
            }

            console.addNotificationComponent(wrapper)
        }, Condition { Disposer.isDisposed(console) })
    }

    private fun detectServerHttpPort() {
        // Only the first caller proceeds; later calls return even if the first found no server, so
        // detection is never retried.
        if (!serverConfigurationPrepared.compareAndSet(false, true)) return

        SlowOperations.assertSlowOperationsAreAllowed()

        // Without the HTTP server jar, serverConfiguration stays null and every later step returns
        // early.
        val hasMicronautHttpServer = MicronautUtils.hasMicronautHttpServerJar((configuration.configurationModule as JavaRunConfigurationModule).module)
        if (!hasMicronautHttpServer) return

        val javaParams = javaParameters.get()

        val sslEnabled = findPropertyValue(javaParams, "micronaut.server.ssl.enabled")?.toBoolean() ?: false
        val deprecatedSslEnabled = findPropertyValue(javaParams, "micronaut.ssl.enabled")?.toBoolean() ?: false
        // The newer key wins over the deprecated one. Example: micronaut.server.ssl.enabled=true
        // reads micronaut.server.ssl.port with default 8443; with neither SSL key enabled it reads
        // micronaut.server.port with default 8080.
        val (portProperty, defaultPort) = if (sslEnabled) {
            "micronaut.server.ssl.port" to 8443
        }
        else if (deprecatedSslEnabled) {
            "micronaut.ssl.port" to 8443
        } else {
            "micronaut.server.port" to 8080
        }

        // A value that does not parse, such as "abc", falls back to the default port instead of
        // failing detection.
        val serverPort = try {
            findPropertyValue(javaParams, portProperty)?.toInt() ?: defaultPort
        } catch (e: NumberFormatException) {
            defaultPort
        }

        // SSL counts as enabled if either the current or the deprecated key is true.
        serverConfiguration = MnServerConfiguration(serverPort, sslEnabled || deprecatedSslEnabled)
    }

    private fun findPropertyValue(javaParams: JavaParameters, propertyKey: String): String? {
        val fromVmOptions = javaParams.vmParametersList.getPropertyValue(propertyKey)
        // A blank VM option is treated as absent, so the config files are searched instead.
        if (fromVmOptions != null && !fromVmOptions.isBlank()) return fromVmOptions
        return ReadAction.compute<String?, RuntimeException> {
            findPropertyValueInConfigs(javaParams, propertyKey)
        }
    }

    private fun findPropertyValueInConfigs(javaParams: JavaParameters, propertyKey: String): String? {
        val environments = getActiveEnvironments(javaParams)

        val module = (configuration.configurationModule as JavaRunConfigurationModule).module ?: return null
        val searcher = MnConfigValueSearcher(module, false, propertyKey, true, environments)
        // Blank results become null so callers use their defaults.
        return searcher.findValueText().takeUnless { it.isNullOrBlank() }
    }

    private fun getActiveEnvironments(javaParams: JavaParameters): Set<String> {
        val propertyValue = javaParams.vmParametersList.getPropertyValue("micronaut.environments")
        // Example: "dev,test" yields {dev, test}; an absent property yields an empty set.
        return propertyValue?.split(',')?.toSet() ?: emptySet()
    }
}
