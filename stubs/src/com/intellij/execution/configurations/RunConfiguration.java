// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.execution.configurations;

import com.intellij.execution.Executor;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;

public interface RunConfiguration extends UserDataHolder {
  String getName();
  void setName(String name);
  Project getProject();
  ConfigurationType getType();
  RunProfileState getState(Executor executor, ExecutionEnvironment environment);
}
