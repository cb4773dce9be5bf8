// Stand-in of the host IDE's API.
package com.intellij.openapi.application;

import com.intellij.openapi.components.*;
import com.intellij.openapi.util.Condition;

public class Application implements ComponentManager {
  private final ServiceContainer services = new ServiceContainer(null);
  private boolean unitTestMode;
  public boolean isUnitTestMode() { return unitTestMode; }
  public void setUnitTestMode(boolean unitTestMode) { this.unitTestMode = unitTestMode; }
  public void runReadAction(Runnable action) { action.run(); }
  /**
   * Runs at once here; the platform queues it on the EDT.
   */
  public void invokeLater(Runnable runnable, Condition<Object> expired) { if (!expired.value(null)) runnable.run(); }
  @Override public <T> T getService(Class<T> serviceClass) { return services.getService(serviceClass); }
}
