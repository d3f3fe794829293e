/*
 * Collects the directories scanned while building a persistence unit and turns them into a
 * watcher, leaving the build itself to subclasses.
 */
package org.hibernate.jpa;

import java.io.File;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.hibernate.SessionFactory;
import org.zeroturnaround.javarebel.hibernate.WatchableBuilder;
import org.zeroturnaround.javarebel.hibernate.WatcherUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.watcher.Watcher;

public abstract class HibernateBuilder implements WatchableBuilder {

  protected final Map<?, ?> integration;

  public HibernateBuilder(Map<?, ?> integration) {
    this.integration = integration;
  }

  /**
   * Accepts an object that is a SessionFactory itself, or else reads its sessionFactory field by
   * reflection and casts the value.
   */
  public static SessionFactory getSessionFactory(Object entityManagerFactory) {
    if (entityManagerFactory instanceof SessionFactory) {
      return (SessionFactory) entityManagerFactory;
    }
    return (SessionFactory) ReflectionUtil.getFieldValue(entityManagerFactory, "sessionFactory");
  }

  private final Set<File> files = new HashSet<>();

  /**
   * Null and anything that is not a directory are dropped; the set ignores a directory added
   * twice.
   */
  public void addScanned(File dir) {
    if (dir == null || !dir.isDirectory()) {
      return;
    }
    files.add(dir);
  }

  /**
   * Only file URLs are kept; each is converted to a File and then filtered like any other
   * directory.
   */
  public void addScanned(URL url) {
    if (ResourceUtils.isFileURL(url)) {
      addScanned(ResourceUtil.getFileFromURL(url));
    }
  }

  @Override
  public Watcher getWatcher() {
    // Builds the watcher from the directories added so far, through WatcherUtil.
    return WatcherUtil.makeWatcher(files);
  }
}
