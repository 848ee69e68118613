/*
 * Base for SQLite data configurations that build one JPA entity manager factory in the
 * constructor. It exposes protected helpers that a subclass calls to register the factory,
 * prototype entity managers and a transaction manager with a BeanDefinitionRegistry. The beans are
 * named entityManager:<name>, entityManagerFactory:<name> and transactionManager:<name>, with the
 * name used as given. Hibernate is set to the SQLiteDialect class with schema update.
 */
package bradaza.data;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import bradaza.data.dialect.SQLiteDialect;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;

public abstract class SQLiteDataConfig {
    /**
     * Assigned at the end of the constructor and read by every supplier below.
     */
    EntityManagerFactory entityManagerFactory;
    private String name;
    private String[] entityPackages;

    public SQLiteDataConfig(String name, String[] entityPackages) {
        this.name = name;
        // The array is stored as passed, with no copy and no .entity suffix, so callers name the
        // entity packages directly.
        this.entityPackages = entityPackages;
        HibernateJpaVendorAdapter adapter = new HibernateJpaVendorAdapter();
        LocalContainerEntityManagerFactoryBean entityManagerFactoryBean = new LocalContainerEntityManagerFactoryBean();
        entityManagerFactoryBean.setJpaVendorAdapter(adapter);
        entityManagerFactoryBean.setPackagesToScan(this.entityPackages);
        // getDataSource runs inside this constructor, before subclass fields are initialised, so
        // implementations must not depend on them.
        entityManagerFactoryBean.setDataSource(getDataSource());
        entityManagerFactoryBean.setJpaPropertyMap(getProperties());
        entityManagerFactoryBean.setPersistenceUnitName(this.getPersistenceUnit());
        // Creates the native factory, so that getObject returns it on the next line.
        entityManagerFactoryBean.afterPropertiesSet();
        entityManagerFactory = entityManagerFactoryBean.getObject();
    }

    protected abstract DataSource getDataSource();


    private Map<String, String> getProperties() {
        Map<String, String> properties = new HashMap<>();
        properties.put("hibernate.dialect", SQLiteDialect.class.getName());
        // Both keys are set to update; under hbm2ddl.auto, Hibernate alters the schema to match
        // the entities at startup.
        properties.put("hibernate.ddl-auto", "update");
        properties.put("hibernate.hbm2ddl.auto", "update");
        return properties;
    }

    private String getPersistenceUnit() {
        return String.format("persistenceUnit:%s", this.name);
    }

    //  Register bean with BeanDefinitionRegistry
    protected void registerEntityManagerBean(BeanDefinitionRegistry registry) {
        // Prototype scope: every lookup calls the supplier and opens a new EntityManager.
        registry.registerBeanDefinition(String.format("entityManager:%s", this.name),
                BeanDefinitionBuilder.genericBeanDefinition(EntityManager.class, new Supplier<EntityManager>() {
                    @Override
                    public EntityManager get() {
                        return entityManagerFactory.createEntityManager();
                    }
                }).setScope(BeanDefinition.SCOPE_PROTOTYPE).getBeanDefinition());
    }

    //  Register bean with BeanDefinitionRegistry
    protected void registerEntityManagerFactoryBean(BeanDefinitionRegistry registry) {
        // Registered with the default singleton scope, so every lookup returns the same factory
        // instance.
        registry.registerBeanDefinition(String.format("entityManagerFactory:%s", this.name),
                BeanDefinitionBuilder.genericBeanDefinition(EntityManagerFactory.class, new Supplier<EntityManagerFactory>() {
                    @Override
                    public EntityManagerFactory get() {
                        return entityManagerFactory;
                    }
                }).getBeanDefinition());
    }

    //  Register bean with BeanDefinitionRegistry
    protected void registerPlatformTransactionManagerBean(BeanDefinitionRegistry registry) {
        // This class is not a registry post-processor, so none of these helpers run unless a
        // subclass calls them with a registry before anything looks up these names.
        registry.registerBeanDefinition(String.format("transactionManager:%s", this.name),
                BeanDefinitionBuilder.genericBeanDefinition(PlatformTransactionManager.class, new Supplier<PlatformTransactionManager>() {
                    @Override
                    public PlatformTransactionManager get() {
                        return new JpaTransactionManager(entityManagerFactory);
                    }
                }).getBeanDefinition());
    }
}
