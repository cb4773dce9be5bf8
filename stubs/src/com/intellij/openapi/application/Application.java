// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.components.ServiceContainer;
import com.intellij.openapi.util.Condition;

/** The one application of the stand-in host: its services, its test mode, and its UI queue. */
public class Application implements ComponentManager {
  private final ServiceContainer services = new ServiceContainer(null);
  private boolean unitTestMode;

  public boolean isUnitTestMode() {
    return unitTestMode;
  }

  public void setUnitTestMode(boolean unitTestMode) {
    this.unitTestMode = unitTestMode;
  }

  public void runReadAction(Runnable action) {
    action.run();
  }

  /** The stand-in has no separate UI thread: the runnable runs at once unless it has expired. */
  public void invokeLater(Runnable runnable, Condition<Object> expired) {
    if (!expired.value(null)) runnable.run();
  }

  @Override
  public <T> T getService(Class<T> serviceClass) {
    return services.getService(serviceClass);
  }

  public ServiceContainer getServices() {
    return services;
  }
}
