package org.hibernate;

/**
 * A service that holds a name or a lock that its replacement needs: only one may be open under
 * its key.
 */
public interface JrReplaceableService {

  String getKey();

  void jrClose();
}
