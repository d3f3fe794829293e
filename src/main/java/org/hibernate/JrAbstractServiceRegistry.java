package org.hibernate;

import org.hibernate.service.internal.AbstractServiceRegistryImpl;

/**
 * A service registry whose registry-aware services can be handed a newer registry.
 */
public interface JrAbstractServiceRegistry {

  void jrReinjectServices(AbstractServiceRegistryImpl newRegistry);
}
