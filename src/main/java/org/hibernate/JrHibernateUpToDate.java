/*
 * Base for Hibernate reload checkers: it listens for class reload events and, when a reloaded
 * class carries a jakarta or javax persistence Entity annotation, calls the abstract
 * onEntityClassReload that subclasses implement. Callers register each class of interest through
 * monitorClass. The constructor keeps the builder and, when the builder is a WatchableBuilder, the
 * watcher it supplies. lastCheck and CHECK_INTERVAL are left for subclasses to use.
 */
package org.hibernate;

import java.lang.annotation.Annotation;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.hibernate.Builder;
import org.zeroturnaround.javarebel.hibernate.WatchableBuilder;
import org.zeroturnaround.javarebel.integration.generic.UpdateChecker;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.watcher.Watcher;

/**
 * Class and resource reload checker for Hibernate.
 */
public abstract class JrHibernateUpToDate implements UpdateChecker, ClassEventListener {

  static final Logger jrLogger = LoggerFactory.getLogger("Hibernate");

  /**
   * Read once when the class initialises, from the agent configuration, and shared by every
   * instance.
   */
  protected static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  /**
   * monitorClass registers this wrapper rather than this object itself.
   */
  private final ClassEventListener weak = WeakUtil.weakCEL(this);

  protected final Builder builder;
  protected final Watcher watcher;
  /**
   * Starts at construction time; volatile so a write on one thread is visible to reads on others.
   */
  protected volatile long lastCheck = System.currentTimeMillis();

  protected JrHibernateUpToDate(Builder builder) {
    this.builder = builder;
    // Null unless the builder is a WatchableBuilder, so subclasses must check it before use.
    this.watcher = getWatcher(builder);
  }

  public void monitorClass(Class<?> klass) {
    ReloaderFactory.getInstance().addClassReloadListener(klass, weak);
  }

  public void onClassEvent(int eventType, Class<?> klass) throws Exception {
    if (isEntityClass(klass)) {
      onEntityClassReload(klass);
    }
  }

  public int priority() {
    return 1000000;
  }

  private boolean isEntityClass(Class<?> clazz) {
    Annotation[] annotations = clazz.getAnnotations();
    for (int i = 0; i < annotations.length; i++) {
      String name = annotations[i].annotationType().getName();
      jrLogger.info("Checking if entity {}, annotation {}", clazz, name);
      // Matching by annotation type name lets one check cover both persistence APIs without either
      // being needed at compile time.
      if (name.equals("jakarta.persistence.Entity") || name.equals("javax.persistence.Entity")) {
          return true;
      }
    }

    return false;
  }

  public abstract void onEntityClassReload(Class<?> klass);

  private Watcher getWatcher(Builder builder) {
    if (builder instanceof WatchableBuilder) {
      return ((WatchableBuilder)builder).getWatcher();
    } else {
      return null;
    }
  }
}
