// Stand-in of the host IDE's API.
package com.intellij.execution.application;

import com.intellij.execution.CommonJavaRunConfigurationParameters;
import com.intellij.execution.configurations.*;

public abstract class ApplicationConfiguration extends ModuleBasedConfiguration<JavaRunConfigurationModule, Object>
  implements CommonJavaRunConfigurationParameters {
  private String mainClassName;
  private String vmParameters;

  protected ApplicationConfiguration(String name, com.intellij.openapi.project.Project project, ConfigurationFactory factory) {
    super(name, new JavaRunConfigurationModule(project), factory);
  }

  public String getMainClassName() { return mainClassName; }
  public void setMainClassName(String mainClassName) { this.mainClassName = mainClassName; }
  public String getVMParameters() { return vmParameters; }
  public void setVMParameters(String vmParameters) { this.vmParameters = vmParameters; }
  public boolean isProvidedScopeIncluded() { return false; }
  public String getRunClass() { return mainClassName; }
  public String suggestedName() { return mainClassName == null ? null : mainClassName.substring(mainClassName.lastIndexOf('.') + 1); }
  public void setGeneratedName() { setName(suggestedName()); }
}
