// Stand-in of the host IDE's API.
package com.intellij.execution.util

object JavaParametersUtil {
  /**
   * Copies only VM parameters here.
   */
  fun configureConfiguration(parameters: com.intellij.execution.configurations.JavaParameters,
                             configuration: com.intellij.execution.application.ApplicationConfiguration) =
    parameters.vmParametersList.addParametersString(configuration.vmParameters)
}
