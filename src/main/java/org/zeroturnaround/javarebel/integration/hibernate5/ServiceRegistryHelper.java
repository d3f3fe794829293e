/*
 * Tracks services that need a ServiceRegistry and passes a new registry to them after a reload.
 * Instances keep a weak set of such services: reinjectServiceRegistry calls injectServices on
 * each, and merge adds another helper's services to this one. The static reinjectServices walks
 * two registry chains in step, reinjecting at each level.
 */
package org.zeroturnaround.javarebel.integration.hibernate5;

import java.util.WeakHashMap;

import org.hibernate.JrAbstractServiceRegistry;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.service.internal.AbstractServiceRegistryImpl;
import org.hibernate.service.spi.ServiceRegistryAwareService;
import org.hibernate.service.spi.ServiceRegistryImplementor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class ServiceRegistryHelper {

    private static final Logger log = LoggerFactory.getLogger("Hibernate5");

    /**
     * Used as a weak set: the Boolean value is unused, and a service drops out once nothing else
     * refers to it. Keys are compared with equals, not identity.
     */
    private WeakHashMap<ServiceRegistryAwareService, Boolean> serviceRegistryAwareServices = new WeakHashMap<ServiceRegistryAwareService, Boolean>();

    public void addRegistryAwareService(ServiceRegistryAwareService service) {
        serviceRegistryAwareServices.put(service, true);
        log.trace("Tracking registry aware service {}", service);
    }

    public void reinjectServiceRegistry(ServiceRegistryImplementor serviceRegistry) {
        log.info("Re-injecting {} ServiceRegistry aware services", serviceRegistryAwareServices.size());
        for (ServiceRegistryAwareService service : serviceRegistryAwareServices.keySet()) {
            log.info("Injecting new serviceRegistry {} to service {}", serviceRegistry, service);
            service.injectServices(serviceRegistry);
        }
    }

    public void merge(ServiceRegistryHelper old) {
        log.trace("Current registry {} old registry {}", serviceRegistryAwareServices.entrySet(), old.serviceRegistryAwareServices.entrySet());
        this.serviceRegistryAwareServices.putAll(old.serviceRegistryAwareServices);
    }

    public static void reinjectServices(ServiceRegistry oldRegistry, ServiceRegistry newRegistry) {
        while (oldRegistry instanceof JrAbstractServiceRegistry && newRegistry instanceof JrAbstractServiceRegistry) {
            ((JrAbstractServiceRegistry) oldRegistry).jrReinjectServices((AbstractServiceRegistryImpl) newRegistry);

            oldRegistry = oldRegistry.getParentServiceRegistry();
            newRegistry = newRegistry.getParentServiceRegistry();
        }
    }
}
