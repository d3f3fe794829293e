package org.hibernate;

/**
 * Told by a reloadable session factory when it has been rebuilt.
 */
public interface ReloadableSessionFactoryListener {

  void sessionFactoryReloaded(SessionFactory sessionFactory);
}
