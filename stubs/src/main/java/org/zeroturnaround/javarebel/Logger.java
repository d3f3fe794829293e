/* Stand-in for the host agent's SDK. */
package org.zeroturnaround.javarebel;

/** Fills "{}" from the arguments; info and trace show only with -Drebel.log=true. */
public class Logger {
  private static final boolean VERBOSE = Boolean.getBoolean("rebel.log");
  private final String prefix;

  Logger(String prefix) {
    this.prefix = prefix;
  }

  public void info(String message, Object... args) {
    if (VERBOSE) write(System.out, message, args);
  }

  public void trace(String message, Object... args) {
    if (VERBOSE) write(System.out, message, args);
  }

  public void infoEcho(String message, Object... args) {
    write(System.out, message, args);
  }

  public void warn(String message, Object... args) {
    write(System.err, message, args);
  }

  public void error(String message, Object... args) {
    write(System.err, message, args);
  }

  public void error(Throwable t) {
    write(System.err, String.valueOf(t), t);
  }

  public StopWatch createStopWatch(String name) {
    return new StopWatch(this, name);
  }

  private void write(java.io.PrintStream out, String message, Object... args) {
    StringBuilder text = new StringBuilder("[host] ").append(prefix).append(": ");
    int from = 0, used = 0;
    for (int at; used < args.length && (at = message.indexOf("{}", from)) >= 0; from = at + 2) {
      text.append(message, from, at).append(args[used++]);
    }
    out.println(text.append(message.substring(from)));
    if (used < args.length && args[args.length - 1] instanceof Throwable) {
      ((Throwable) args[args.length - 1]).printStackTrace(out);
    }
  }
}
