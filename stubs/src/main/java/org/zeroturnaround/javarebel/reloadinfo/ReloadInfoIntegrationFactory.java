/* Stand-in for the host agent's SDK (the real host is a commercial agent that is not rebuilt here). */
package org.zeroturnaround.javarebel.reloadinfo;

public class ReloadInfoIntegrationFactory {
  private static final ReloadInfoIntegration INSTANCE = new ReloadInfoIntegration();

  public static ReloadInfoIntegration getInstance() {
    return INSTANCE;
  }
}
