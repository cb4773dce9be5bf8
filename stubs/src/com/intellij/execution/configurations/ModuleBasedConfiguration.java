// Stand-in of the host IDE's API.
package com.intellij.execution.configurations;

public abstract class ModuleBasedConfiguration<M extends JavaRunConfigurationModule, O> extends com.intellij.openapi.util.UserDataHolderBase
  implements RunConfiguration {
  private final M configurationModule;
  private final ConfigurationFactory factory;
  private String name;

  protected ModuleBasedConfiguration(String name, M configurationModule, ConfigurationFactory factory) {
    this.name = name;
    this.configurationModule = configurationModule;
    this.factory = factory;
  }

  public M getConfigurationModule() { return configurationModule; }
  public void setModule(com.intellij.openapi.module.Module module) { configurationModule.setModule(module); }
  public com.intellij.openapi.project.Project getProject() { return configurationModule.getProject(); }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public ConfigurationType getType() { return factory.getType(); }
}
