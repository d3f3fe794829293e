/* Stand-in for the host agent's SDK. */
package org.zeroturnaround.javarebel.reloadinfo;

public class ReloadInfoIntegrationFactory {
  private static final ReloadInfoIntegration INSTANCE = new ReloadInfoIntegration();

  public static ReloadInfoIntegration getInstance() {
    return INSTANCE;
  }
}
