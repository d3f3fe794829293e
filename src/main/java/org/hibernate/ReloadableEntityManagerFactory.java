package org.hibernate;

import org.hibernate.boot.spi.MetadataImplementor;

/**
 * An entity manager factory that hands out the metadata it was built from, and that can be
 * reconfigured from the metadata of a newer one.
 */
public interface ReloadableEntityManagerFactory {

  MetadataImplementor jrGetMetadata();

  void jrReconfigure(MetadataImplementor metadata);
}
