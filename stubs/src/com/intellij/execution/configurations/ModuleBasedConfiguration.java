// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.execution.configurations;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;

public abstract class ModuleBasedConfiguration<M extends RunConfigurationModule, O> extends UserDataHolderBase implements RunConfiguration {
  private final M configurationModule;
  private final ConfigurationFactory factory;
  private String name;

  protected ModuleBasedConfiguration(String name, M configurationModule, ConfigurationFactory factory) {
    this.name = name;
    this.configurationModule = configurationModule;
    this.factory = factory;
  }

  public M getConfigurationModule() { return configurationModule; }
  public void setModule(Module module) { configurationModule.setModule(module); }
  @Override public String getName() { return name; }
  @Override public void setName(String name) { this.name = name; }
  @Override public Project getProject() { return configurationModule.getProject(); }
  @Override public ConfigurationType getType() { return factory.getType(); }
}
