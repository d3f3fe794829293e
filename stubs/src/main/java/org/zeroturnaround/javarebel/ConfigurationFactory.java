/* Stand-in for the host agent's SDK. */
package org.zeroturnaround.javarebel;

/** Settings come from system properties. */
public class ConfigurationFactory {
  private static final ConfigurationFactory INSTANCE = new ConfigurationFactory();

  public static ConfigurationFactory getInstance() {
    return INSTANCE;
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    String value = System.getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  /** Milliseconds between checks for changed files: -Drebel.check_interval, 1000 by default. */
  public int getCheckInterval() {
    return Integer.getInteger("rebel.check_interval", 1000);
  }
}
