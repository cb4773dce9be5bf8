// Stand-in of the host IDE's API.
package com.intellij.execution;

public interface CommonJavaRunConfigurationParameters {
  String getVMParameters();
  String getRunClass();
}
