/* Stand-in for the host agent's SDK. */
package org.zeroturnaround.javarebel;

public class LoggerFactory {
  private static final LoggerFactory INSTANCE = new LoggerFactory();

  public static LoggerFactory getInstance() {
    return INSTANCE;
  }

  public static Logger getLogger(String prefix) {
    return new Logger(prefix);
  }

  public Logger productPrefix(String prefix) {
    return new Logger(prefix);
  }
}
