// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.execution.application;

import com.intellij.execution.CommonJavaRunConfigurationParameters;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.JavaRunConfigurationModule;
import com.intellij.execution.configurations.ModuleBasedConfiguration;
import com.intellij.openapi.project.Project;

public abstract class ApplicationConfiguration extends ModuleBasedConfiguration<JavaRunConfigurationModule, Object>
  implements CommonJavaRunConfigurationParameters {
  private String mainClassName;
  private String vmParameters;
  private boolean providedScopeIncluded;

  protected ApplicationConfiguration(String name, Project project, ConfigurationFactory factory) {
    super(name, new JavaRunConfigurationModule(project), factory);
  }

  public String getMainClassName() { return mainClassName; }
  public void setMainClassName(String mainClassName) { this.mainClassName = mainClassName; }
  @Override public String getVMParameters() { return vmParameters; }
  public void setVMParameters(String vmParameters) { this.vmParameters = vmParameters; }
  public boolean isProvidedScopeIncluded() { return providedScopeIncluded; }
  @Override public String getRunClass() { return mainClassName; }

  /** The main class's simple name. */
  public String suggestedName() { return mainClassName == null ? null : mainClassName.substring(mainClassName.lastIndexOf('.') + 1); }
  public void setGeneratedName() { setName(suggestedName()); }
}
