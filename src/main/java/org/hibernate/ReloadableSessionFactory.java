/*
 * Contract for a session factory that carries its reload checker and builder, copies from a
 * SessionFactoryImpl, and keeps a listener and attached entity manager factories.
 */
package org.hibernate;

import org.hibernate.internal.SessionFactoryImpl;
import org.zeroturnaround.javarebel.hibernate.Builder;

public interface ReloadableSessionFactory {

  void setUpToDate(JrHibernateUpToDate upToDate);

  JrHibernateUpToDate getUpToDate();

  void setBuilder(Builder builder);

  Builder getBuilder();

  void copy(SessionFactoryImpl sessionFactory);

  void setListener(ReloadableSessionFactoryListener listener);

  void addEntityManagerFactory(ReloadableEntityManagerFactory emf);
}
