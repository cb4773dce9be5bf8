// Stand-in of the host IDE's API.
package com.intellij.execution.util

import com.intellij.execution.CommonJavaRunConfigurationParameters
import com.intellij.execution.configurations.JavaParameters

object JavaParametersUtil {
  fun configureConfiguration(parameters: JavaParameters, configuration: CommonJavaRunConfigurationParameters) =
    parameters.vmParametersList.addParametersString(configuration.vmParameters)
}
