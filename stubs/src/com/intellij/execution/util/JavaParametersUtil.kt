// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.execution.util

import com.intellij.execution.CommonJavaRunConfigurationParameters
import com.intellij.execution.configurations.JavaParameters

object JavaParametersUtil {
  @JvmStatic fun configureConfiguration(parameters: JavaParameters, configuration: CommonJavaRunConfigurationParameters) =
    parameters.vmParametersList.addParametersString(configuration.vmParameters)
}
