/* Stand-in for the host agent's SDK. */
package org.zeroturnaround.javarebel;

public class IntegrationFactory {
  public static Integration getInstance() {
    return Agent.INTEGRATION;
  }
}
