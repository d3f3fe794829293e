/*
 * Plugs Hibernate 5 support into the reloading agent. checkDependencies reports, from the
 * application's class resources, whether a Hibernate 5 bootstrap class is present and the older
 * Grails tooling is not. preinit registers processors with the shared Integration instance, each
 * keyed by one target class name or an array of names, covering Hibernate, Spring ORM, JBoss,
 * Infinispan, Hibernate Search and Grails classes. The static constants hold a logger prefix, a
 * property key and a flag read from the agent configuration. getId, getName and getDescription
 * describe the plugin.
 */
package org.zeroturnaround.javarebel.integration.hibernate5;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.AbstractLazyInitializerCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.AbstractReadWriteEhcacheAccessStrategyCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.AbstractScannerImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.AbstractServiceRegistryImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.AbstractSharedSessionContractCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.AnnotationMetadataSourceProcessorImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.CacheImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.CallbackBuilderLegacyImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.CdiBeanContainerBuilderCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.ClassFileArchiveEntryHandlerCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.ConfigurationCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.ContextualJdbcConnectionAccessCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.DefaultCacheManagerCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.EntityManagerFactoryBuilderImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.EntityManagerFactoryImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.ExplodedArchiveDescriptorCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.FileInputStreamAccessCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.HibernatePersistenceProviderCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.IndexWriterHolderCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.InheritanceStateCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.JavassistProxyFactoryCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.JdbcSessionContextImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.JpaSchemaGeneratorCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.ListenerFactoryBuilderCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.MetadataContextCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.MetadataSourcesCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.NamedQueryDefinitionCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.NonContextualJdbcConnectionAccessCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.ParsedPersistenceXmlDescriptorCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.PersistenceXmlParserCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.ScanResultCollectorCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.SchemaManagementToolCoordinatorCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.SessionFactoryBuilderImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.SessionFactoryImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.SpringHibernateJpaPersistenceProviderCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.StandardArchiveDescriptorFactoryCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.StandardCacheEntryImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.StandardJpaScanEnvironmentImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.StatefulPersistenceContextCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.TwoPhaseBootstrapImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.TypeSafeActivatorCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.VirtualFileSystemArchiveDescriptorCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.XmlMappingBinderAccessCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.gorm.HibernateConnectionSourceFactoryCBP;

public class HibernatePlugin implements Plugin {

  /**
   * Public so code outside this class can log under the same product prefix.
   */
  public static final String LOGGER_PRODUCT_PREFIX = "Hibernate5";

  public static final String PROPERTY_HIBERNATE_TRACK = "rebel.hibernate.track";

  /**
   * Read once when this class initialises, from rebel.hibernate.check_class_structure, and false
   * when the key is absent; as a static final it does not follow later configuration changes.
   */
  public static final boolean CHECK_CLASS_STRUCTURE =
      ConfigurationFactory.getInstance().getBoolean("rebel.hibernate.check_class_structure", false);

  /**
   * Each statement hands a target class name, or an array of names sharing one processor, to the
   * Integration together with a newly created processor, so no two calls share a processor
   * instance.
   */
  public void preinit()
  {
    // Every call below passes this same loader except the JBoss archive descriptor registration.
    ClassLoader cl = getClass().getClassLoader();
    Integration integration = IntegrationFactory.getInstance();
    // The ReloadableSessionFactory interface's copy method takes this same SessionFactoryImpl
    // type.
    integration.addIntegrationProcessor(cl, "org.hibernate.internal.SessionFactoryImpl", new SessionFactoryImplCBP());

    // One processor instance serves both Hibernate's Configuration and Spring's
    // LocalSessionFactoryBuilder.
    integration.addIntegrationProcessor(cl, new String[]{"org.hibernate.cfg.Configuration",
            "org.springframework.orm.hibernate5.LocalSessionFactoryBuilder"}, new ConfigurationCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.boot.MetadataSources", new MetadataSourcesCBP());
    // StandardJpaScanEnvironmentImpl is also one of the three classes checkDependencies looks for,
    // so the JPA scan path alone is enough to activate the plugin.
    integration.addIntegrationProcessor(cl, "org.hibernate.jpa.boot.internal.StandardJpaScanEnvironmentImpl", new StandardJpaScanEnvironmentImplCBP());

    integration.addIntegrationProcessor(cl, new String[]{
      "org.hibernate.jpa.HibernatePersistenceProvider"
    }, new HibernatePersistenceProviderCBP());

    // Spring's Hibernate JPA provider has its own processor, separate from the one for Hibernate's
    // provider above, so each can be changed on its own.
    integration.addIntegrationProcessor(cl, new String[]{
            "org.springframework.orm.jpa.vendor.SpringHibernateJpaPersistenceProvider"
    }, new SpringHibernateJpaPersistenceProviderCBP());

    // The persistence context, the lazy proxy base class, the service registry and both JDBC
    // connection access classes each get a processor of matching name.
    integration.addIntegrationProcessor(cl, "org.hibernate.engine.internal.StatefulPersistenceContext", new StatefulPersistenceContextCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.proxy.AbstractLazyInitializer", new AbstractLazyInitializerCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.service.internal.AbstractServiceRegistryImpl", new AbstractServiceRegistryImplCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.internal.NonContextualJdbcConnectionAccess", new NonContextualJdbcConnectionAccessCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.internal.ContextualJdbcConnectionAccess", new ContextualJdbcConnectionAccessCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.internal.AbstractSharedSessionContract", new AbstractSharedSessionContractCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.engine.spi.NamedQueryDefinition", new NamedQueryDefinitionCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.jpa.internal.schemagen.JpaSchemaGenerator", new JpaSchemaGeneratorCBP());

    // Unlike every other registration, this one omits the class loader argument and uses the other
    // overload of addIntegrationProcessor.
    integration.addIntegrationProcessor("org.jboss.as.jpa.hibernate5.VirtualFileSystemArchiveDescriptor", new VirtualFileSystemArchiveDescriptorCBP());

    // SessionFactoryBuilderImpl is the first class checkDependencies tests for.
    integration.addIntegrationProcessor(cl, "org.hibernate.boot.internal.SessionFactoryBuilderImpl", new SessionFactoryBuilderImplCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.boot.archive.scan.spi.AbstractScannerImpl", new AbstractScannerImplCBP());

    // TwoPhaseBootstrapImpl, from the JBoss JPA module, is the second class checkDependencies
    // accepts; unlike the other JBoss class above, it is registered with the loader.
    integration.addIntegrationProcessor(cl, "org.jboss.as.jpa.hibernate5.TwoPhaseBootstrapImpl", new TwoPhaseBootstrapImplCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.boot.archive.internal.StandardArchiveDescriptorFactory", new StandardArchiveDescriptorFactoryCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.resource.beans.container.internal.CdiBeanContainerBuilder", new CdiBeanContainerBuilderCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.jpa.event.spi.jpa.ListenerFactoryBuilder", new ListenerFactoryBuilderCBP());

    // Two binary names for one processor: the $ form names JdbcSessionContextImpl nested inside
    // AbstractSessionImpl, the other a top-level class of the same simple name, so the processor
    // is registered under both forms.
    integration.addIntegrationProcessor(cl, new String[]{"org.hibernate.internal.AbstractSessionImpl$JdbcSessionContextImpl", "org.hibernate.internal.JdbcSessionContextImpl"}, new JdbcSessionContextImplCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.cfg.beanvalidation.TypeSafeActivator", new TypeSafeActivatorCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.jpa.internal.EntityManagerFactoryImpl", new EntityManagerFactoryImplCBP());

    // Archive scanning and persistence.xml handling follow: class file entries, parsed
    // descriptors, the parser and the scan result collector each get one processor.
    integration.addIntegrationProcessor(cl, "org.hibernate.boot.archive.scan.spi.ClassFileArchiveEntryHandler", new ClassFileArchiveEntryHandlerCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.jpa.boot.internal.ParsedPersistenceXmlDescriptor", new ParsedPersistenceXmlDescriptorCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.jpa.boot.internal.PersistenceXmlParser", new PersistenceXmlParserCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.boot.archive.scan.internal.ScanResultCollector", new ScanResultCollectorCBP());

    // Cache providers: the Ehcache access strategy and Hibernate's cache entry, then Infinispan's
    // cache and cache manager, which lie outside the org.hibernate packages.
    integration.addIntegrationProcessor(cl, "org.hibernate.cache.ehcache.internal.strategy.AbstractReadWriteEhcacheAccessStrategy", new AbstractReadWriteEhcacheAccessStrategyCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.cache.spi.entry.StandardCacheEntryImpl", new StandardCacheEntryImplCBP());
    integration.addIntegrationProcessor(cl, "org.infinispan.cache.impl.CacheImpl", new CacheImplCBP());
    integration.addIntegrationProcessor(cl, "org.infinispan.manager.DefaultCacheManager", new DefaultCacheManagerCBP());

    // The exploded archive descriptor and file stream access join the standard descriptor factory
    // and scanner registered above.
    integration.addIntegrationProcessor(cl, "org.hibernate.boot.archive.internal.ExplodedArchiveDescriptor", new ExplodedArchiveDescriptorCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.boot.archive.internal.FileInputStreamAccess", new FileInputStreamAccessCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.boot.spi.XmlMappingBinderAccess", new XmlMappingBinderAccessCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.tool.schema.spi.SchemaManagementToolCoordinator", new SchemaManagementToolCoordinatorCBP());
    // Hibernate Search's Lucene index writer holder is the only Hibernate Search class registered
    // here.
    integration.addIntegrationProcessor(cl, "org.hibernate.search.backend.impl.lucene.IndexWriterHolder", new IndexWriterHolderCBP());

    integration.addIntegrationProcessor(cl,
            "org.hibernate.boot.model.source.internal.annotations.AnnotationMetadataSourceProcessorImpl",
            new AnnotationMetadataSourceProcessorImplCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.cfg.InheritanceState", new InheritanceStateCBP());

    // EntityManagerFactoryBuilderImpl sits beside EntityManagerFactoryImpl registered above; the
    // metamodel context, legacy callback builder and Javassist proxy factory follow.
    integration.addIntegrationProcessor(cl, "org.hibernate.jpa.boot.internal.EntityManagerFactoryBuilderImpl", new EntityManagerFactoryBuilderImplCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.metamodel.internal.MetadataContext", new MetadataContextCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.jpa.event.internal.jpa.CallbackBuilderLegacyImpl", new CallbackBuilderLegacyImplCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.proxy.pojo.javassist.JavassistProxyFactory", new JavassistProxyFactoryCBP());

    // Grails GORM's connection source factory; its processor comes from the gorm package rather
    // than cbp.
    integration.addIntegrationProcessor(cl, "org.grails.orm.hibernate.connections.HibernateConnectionSourceFactory",
            new HibernateConnectionSourceFactoryCBP());
  }

  /**
   * True only when at least one of the three Hibernate 5 bootstrap classes is found as a resource
   * and neither Grails class is. For example, resources holding SessionFactoryBuilderImpl and
   * ForkedGrailsProcess give true and false, so false; resources holding only
   * TwoPhaseBootstrapImpl give true. Only the resource source is consulted, never the loader
   * argument.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return (crs.getClassResource("org.hibernate.boot.internal.SessionFactoryBuilderImpl") != null
              || crs.getClassResource("org.jboss.as.jpa.hibernate5.TwoPhaseBootstrapImpl") != null
              || crs.getClassResource("org.hibernate.jpa.boot.internal.StandardJpaScanEnvironmentImpl") != null)
            && crs.getClassResource("org.codehaus.groovy.grails.cli.fork.ForkedGrailsProcess") == null
            && crs.getClassResource("org.codehaus.groovy.grails.core.io.SpringResource") == null;
  }

  /**
   * Fixed identifier, distinct from the display name below.
   */
  public String getId() {
    return "hibernate5_plugin";
  }

  public String getName() {
    return "Hibernate 5 plugin";
  }

  /**
   * The three strings are concatenated into one value holding HTML list items but no enclosing
   * list tag.
   */
  public String getDescription() {
    return "<li>Enables configuration reloading (rebuilding of Hibernate's SessionFactory) when updates are detected to underlying configuration resources (either XML mapping files or model classes with JPA annotations).</li>" +
      "<li>Enables automatic schema updating if hibernate.hbm2ddl.auto=update or schemaUpdate=true on org.springframework.orm.hibernate5.LocalSessionFactoryBean.</li>" +
      "<li><em>Limitations:</em> The SessionFactory rebuilding works when it is being built through classes HibernatePersistence, HibernateService, " +
      "org.jboss.hibernate.jmx.Hibernate or org.springframework.orm.hibernate3.LocalSessionFactoryBean. All classes that create SessionFactory instances have to be " +
      "handled separately. If user creates SessionFactory in his own code, the integration won't capture that.</li>";
  }

  /**
   * Null is returned for both author and website.
   */
  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }
}
