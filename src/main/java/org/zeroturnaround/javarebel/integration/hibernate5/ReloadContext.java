/*
 * Holds the state of a session-factory reload: tracked session factory instances, entity manager
 * factories created before and during a reload, the old service registry and services replaceable
 * by key. A thread-local marks the current thread as reloading, set by enter and cleared by exit,
 * and addEntityManagerFactory and addReplaceableService act differently under that flag.
 * finalizeReload moves services from the old registry into the target's, destroys the old
 * registry, copies the target into every tracked instance and reconfigures old entity manager
 * factories from the one new factory's metadata.
 */
package org.zeroturnaround.javarebel.integration.hibernate5;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.hibernate.JrReplaceableService;
import org.hibernate.ReloadableEntityManagerFactory;
import org.hibernate.ReloadableSessionFactory;
import org.hibernate.boot.spi.MetadataImplementor;
import org.hibernate.internal.SessionFactoryImpl;
import org.hibernate.service.spi.ServiceRegistryImplementor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class ReloadContext {

    private static final Logger jrLogger = LoggerFactory.getLogger("Hibernate5");

    /**
     * Per thread: isReloading is true only on the thread that called enter, whichever
     * ReloadContext instance it stored.
     */
    static private final ThreadLocal<ReloadContext> context = new ThreadLocal<ReloadContext>();

    // instances of ReloadableSessionFactory
    private final Collection<SessionFactoryImpl> instances = WeakUtil.createWeakIdentityHashSet();

    /**
     * Factories that existed before the reload; weakly held and compared by identity.
     */
    private final Collection<ReloadableEntityManagerFactory> entityManagerFactories
            = Collections.synchronizedSet(WeakUtil.<ReloadableEntityManagerFactory>createWeakIdentityHashSet());
    /**
     * Factories created while reloading; held strongly and emptied at the end of finalizeReload.
     */
    private final Collection<ReloadableEntityManagerFactory> newEntityManagerFactories
            = Collections.synchronizedSet(new HashSet<ReloadableEntityManagerFactory>());
    private final Map<String, JrReplaceableService> replaceableServices = Collections.synchronizedMap(new HashMap<String, JrReplaceableService>());

    public static volatile int reloads;

    private ServiceRegistryImplementor serviceRegistry;

    private SessionFactoryImpl latestInstance = null;

    public static void enter(ReloadContext reloader) {
        context.set(reloader);
    }

    public static void exit() {
        context.set(null);
    }

    public static boolean isReloading() {
        return context.get() != null;
    }

    public static ReloadContext current() {
        return context.get();
    }

    /**
     * Returns the thread's context if one is set; otherwise a fresh context that is not stored in
     * the thread-local.
     */
    public static ReloadContext getSessionFactoryReloadContext() {
        ReloadContext rc = ReloadContext.current();
        if (rc != null)
            return rc;
        else
            return new ReloadContext();
    }

    public void addEntityManagerFactory(ReloadableEntityManagerFactory factory) {
        if (isReloading()) {
            newEntityManagerFactories.add(factory);
        } else {
            entityManagerFactories.add(factory);
        }
    }

    /**
     * setServiceRegistry must have been called first, because destroy is called on that registry
     * directly.
     */
    public void finalizeReload(SessionFactoryImpl target) {

        ServiceRegistryHelper.reinjectServices(serviceRegistry, target.getServiceRegistry());

        // destroy old service registry
        serviceRegistry.destroy();

        // Copy to all instances
        Iterator<?> i = getInstances().iterator();
        while (i.hasNext()) {
            ReloadableSessionFactory sf = (ReloadableSessionFactory) i.next();
            sf.copy(target);
        }

        // Register current instance as latest
        newInstance(target);

        if (entityManagerFactories.size() > 0) {
            if (newEntityManagerFactories.size() == 1) {
                MetadataImplementor metadata = newEntityManagerFactories.iterator().next().jrGetMetadata();
                for (ReloadableEntityManagerFactory emf : entityManagerFactories)
                    emf.jrReconfigure(metadata);
            } else {
                jrLogger.error("old entityManagerFactories will not be reconfigured: {}", entityManagerFactories);
                jrLogger.error("Something has gone wrong. new entityManagerFactories size was " + newEntityManagerFactories.size(), new Exception());
            }
        }

        newEntityManagerFactories.clear();
        reloads++;
    }

    /**
     * Synchronized; an instance already tracked is ignored and does not become the latest.
     */
    public synchronized void newInstance(SessionFactoryImpl instance) {
        if (!instances.contains(instance)) {
            instances.add(instance);
            latestInstance = instance;
        }
    }

    public SessionFactoryImpl getLatestInstance() {
        return latestInstance;
    }

    public Collection<SessionFactoryImpl> getInstances() {
        return instances;
    }

    public void setServiceRegistry(ServiceRegistryImplementor registry) {
        this.serviceRegistry = registry;
    }

    public ServiceRegistryImplementor getServiceRegistry() {
        return serviceRegistry;
    }

    public void addReplaceableService(JrReplaceableService service) {
        JrReplaceableService old = replaceableServices.put(service.getKey(), service);
        if (old != null) {
            if (isReloading()) {
                jrLogger.info("Closing old service {} by key {}", MiscUtil.identityToString(old), service.getKey());
                old.jrClose();
            } else {
                jrLogger.warn("Duplicate service {} by key {}", MiscUtil.identityToString(old), service.getKey());
            }
        }
    }

    public void cleanup() {
        serviceRegistry = null;
        latestInstance = null;
        entityManagerFactories.clear();
        replaceableServices.clear();
    }
}
