/*
 * Builds one JPA entity manager factory for a secondary MySQL database on first request and hands
 * out entity managers and a transaction manager that share it. entityManagerFactorySecondary is
 * the only construction point, and its cached field makes every call after the first return the
 * same factory. Connection settings come from JVM system properties, and Hibernate is set to the
 * MySQL 5 dialect with schema update.
 */
package bradaza.data;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.sql.DataSource;

import org.hibernate.dialect.MySQL5Dialect;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;

public class DataConfig {
    /**
     * Null until the first entityManagerFactorySecondary call; after that it holds the built
     * factory for the life of this object.
     */
    private LocalContainerEntityManagerFactoryBean entityManagerFactoryBean;

    /**
     * Each call opens one EntityManager from the factory that entityManagerFactorySecondary keeps.
     */
    public EntityManager entityManager(EntityManagerFactoryBuilder builder) {
        return this.entityManagerFactorySecondary(builder).getObject().createEntityManager();
    }

    public LocalContainerEntityManagerFactoryBean entityManagerFactorySecondary(EntityManagerFactoryBuilder builder) {
        // Once the factory is cached, the builder passed on later calls is not used, so a
        // different builder has no effect after the first call.
        if (this.entityManagerFactoryBean != null) {
            return this.entityManagerFactoryBean;
        }
        LocalContainerEntityManagerFactoryBean entityManagerFactoryBean = builder.dataSource(this.getDataSource())
                .properties(this.getProperties()).packages(getPackages())
                .persistenceUnit(this.getPersistenceUnit()).build();
        // The bean is built outside a container, so this call is what creates the native factory;
        // without it getObject would return null.
        entityManagerFactoryBean.afterPropertiesSet();
        this.entityManagerFactoryBean = entityManagerFactoryBean;
        return entityManagerFactoryBean;
    }

    /**
     * This shares the factory with entityManager().
     */
    public PlatformTransactionManager transactionManagerSecondary(EntityManagerFactoryBuilder builder) {
        return new JpaTransactionManager(this.entityManagerFactorySecondary(builder).getObject());
    }

    private DataSource getDataSource() {
        // Reads JVM system properties, not Spring's environment; an unset property is passed on as
        // null.
        return new DriverManagerDataSource(System.getProperty("spring.datasource.secondary.url"),
                System.getProperty("spring.datasource.secondary.username"),
                System.getProperty("spring.datasource.secondary.password"));
    }

    private Map<String, String> getProperties() {
        Map<String, String> properties = new HashMap<>();
        properties.put("hibernate.dialect", MySQL5Dialect.class.getName());
        properties.put("hibernate.ddl-auto", "update");
        properties.put("hibernate.hbm2ddl.auto", "update");
        return properties;
    }

    private String getPackages() {
        return "jproj.core.vis.display.entity";
    }

    private String getPersistenceUnit() {
        return "persistenceUnit:jproj.vis.display";
    }
}
