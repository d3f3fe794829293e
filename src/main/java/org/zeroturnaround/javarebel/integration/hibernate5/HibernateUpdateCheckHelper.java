/*
 * Connects a reloadable session factory to a checker that tells it when Hibernate must be
 * reconfigured. setBuilder installs a new checker whenever the builder instance changes, choosing
 * between two variants by the HibernatePlugin.CHECK_CLASS_STRUCTURE flag, and then registers every
 * mapped class with the current checker. Both variants throttle their updated() checks through the
 * inherited lastCheck and CHECK_INTERVAL fields and ask MonitoredResourceManager which resources
 * of the builder changed. The first variant also remembers one reloaded entity class name, while
 * the second asks a ClassStructureMonitor whether entity structure changed.
 */
package org.zeroturnaround.javarebel.integration.hibernate5;

import java.util.Set;

import org.hibernate.JrHibernateUpToDate;
import org.hibernate.ReloadableSessionFactory;
import org.hibernate.ReloadableSessionFactoryListener;
import org.hibernate.SessionFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.hibernate.Builder;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.reloadinfo.ClassStructureChangeDetector;
import org.zeroturnaround.javarebel.reloadinfo.ClassStructureMonitor;
import org.zeroturnaround.javarebel.reloadinfo.ReloadInfoIntegration;
import org.zeroturnaround.javarebel.reloadinfo.ReloadInfoIntegrationFactory;

public class HibernateUpdateCheckHelper {

    static final Logger log = LoggerFactory.getLogger("Hibernate5");

    /**
     * Does nothing unless initial is a ReloadableSessionFactory. The builder is compared by
     * identity, and a new checker replaces the old one, so classes registered on the previous
     * checker are no longer monitored by it. mappedClasses may be null; when it is not, its classes
     * are registered even if the builder was unchanged.
     */
    public static void setBuilder(Builder builder, SessionFactory initial, Set<Class<?>> mappedClasses) {
        if (initial instanceof ReloadableSessionFactory) {
            ReloadableSessionFactory jsf = (ReloadableSessionFactory) initial;
            if (jsf.getBuilder() != builder) {
                log.info("Connecting " + initial + " with builder " + builder, new RuntimeException());
                jsf.setUpToDate(createUpToDate(builder));
                jsf.setBuilder(builder);
                if (builder instanceof ReloadableSessionFactoryListener) {
                    jsf.setListener((ReloadableSessionFactoryListener) builder);
                }
            }
            if (mappedClasses != null) {
                for (Class<?> c : mappedClasses) {
                    jsf.getUpToDate().monitorClass(c);
                }
            }
        }
    }

    /**
     * Picks the checker variant from a global plugin flag, so every factory connected after that
     * flag is read gets the same kind.
     */
    private static JrHibernateUpToDate createUpToDate(Builder builder) {
        return HibernatePlugin.CHECK_CLASS_STRUCTURE ? new HibernateUpToDateClassStructure(builder) : new HibernateUpToDate(builder);
    }

    private static class HibernateUpToDate extends JrHibernateUpToDate {

        /**
         * Name of the first entity class reloaded since the last positive check; volatile so a
         * value set by onEntityClassReload on one thread is seen by updated() on another.
         */
        protected volatile String dirtyExample = null;

        HibernateUpToDate(Builder builder) {
            super(builder);
        }

        public boolean updated() {
            if (lastCheck + CHECK_INTERVAL >= System.currentTimeMillis())
                return false;
            lastCheck = System.currentTimeMillis();
            StopWatch sw = log.createStopWatch("Hibernate5UpToDate#updated");
            try {
                Set<String> modified = MonitoredResourceManager.modified(builder);
                boolean watcherModified = watcher != null && watcher.hasChanged();

                if (modified.size() > 0 || watcherModified || dirtyExample != null) {
                    if (modified.isEmpty()) {
                        log.infoEcho("Reconfiguring Hibernate as there may be new entities");
                    } else {
                        log.infoEcho("Reconfiguring SessionFactory due to changes in {}", new Object[] { modified });
                    }
                    dirtyExample = null;
                    logThreadStackTrace();
                    return true;
                }
            } finally {
                sw.stop();
            }
            return false;
        }

        @Override
        public void onEntityClassReload(Class<?> reloadedClazz) {
            if (dirtyExample == null) {
                dirtyExample = reloadedClazz.getName();
            }
        }
    }

    /**
     * Reconfigures only when a changed resource ends in .xml or the structure monitor reports a
     * change; other changed resources alone return false.
     */
    private static class HibernateUpToDateClassStructure extends JrHibernateUpToDate {

        private static final ReloadInfoIntegration RELOAD_INFO = ReloadInfoIntegrationFactory.getInstance();

        private final ClassStructureMonitor structureMonitor;

        HibernateUpToDateClassStructure(Builder builder) {
            super(builder);
            structureMonitor = new ClassStructureMonitor(new ClassStructureChangeDetector() {
                public boolean isStructureChanged(Class<?> current, Class<?> old) {
                    return RELOAD_INFO.isClassHierarchyOrAnnotationsChanged(current, old) ||
                            RELOAD_INFO.isClassFieldsOrAnnotationsChanged(current, old);
                }
            });

        }

        public boolean updated() {
            boolean returnValue = false;

            try {
                if (lastCheck + CHECK_INTERVAL >= System.currentTimeMillis())
                    return returnValue;
                lastCheck = System.currentTimeMillis();

                StopWatch sw = log.createStopWatch("Hibernate5UpToDate#updated");
                try {
                    Set<String> modified = MonitoredResourceManager.modified(builder);

                    // any changed XML mapping triggers a reconfiguration
                    for (String path : modified) {
                        if (path.endsWith(".xml")) {
                            returnValue = true;
                            break;
                        }
                    }
                    returnValue = returnValue || structureMonitor.isChanged(watcher);
                    if (returnValue) {
                        if (modified.isEmpty()) {
                            log.infoEcho("Reconfiguring Hibernate as there may be new entities");
                        } else {
                            log.infoEcho("Reconfiguring Hibernate due to changes in {}",
                                    new Object[] { modified });
                        }
                        logThreadStackTrace();
                    }
                } finally {
                    sw.stop();
                }

                return returnValue;

            } finally {
                if (returnValue) {
                    structureMonitor.updateLastReloadIdToCurrent();
                }
            }
        }

        @Override
        public void onEntityClassReload(Class<?> reloadedClazz) {
            structureMonitor.classReloaded(reloadedClazz);
        }
    }

    /**
     * Logs the thread name with a fresh Exception so the trace output shows the stack that
     * triggered reconfiguration.
     */
    public static void logThreadStackTrace() {
        log.trace("$Thread: " + Thread.currentThread().getName(), new Exception());
    }
}
