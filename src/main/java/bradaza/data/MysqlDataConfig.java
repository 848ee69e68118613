/*
 * Base for MySQL data configurations that build a JPA entity manager factory in the constructor
 * and then, as a Spring BeanDefinitionRegistryPostProcessor, register that factory and a
 * transaction manager under names derived from the entity packages. The name is the comma-joined
 * package list, deflated and Base64-encoded by compress. The same encoding is written into the
 * EnableJpaRepositories annotation's entityManagerFactoryRef and transactionManagerRef, so
 * repositories resolve to the beans registered here. The static register does only the annotation
 * rewrite, for another class, while the two-argument constructor takes the name as given and
 * leaves the annotation alone.
 */
package bradaza.data;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.zip.Deflater;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.boot.orm.jpa.hibernate.SpringImplicitNamingStrategy;
import org.springframework.boot.orm.jpa.hibernate.SpringPhysicalNamingStrategy;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;

public abstract class MysqlDataConfig implements BeanDefinitionRegistryPostProcessor {
    /**
     * Set once at the end of a constructor; the registered suppliers read it, so it must be
     * non-null before the container asks for those beans.
     */
    EntityManagerFactory entityManagerFactory;
    private String name;
    private String[] entityPackages;

    // ---------------      自动注解组件
    public static void register(Class<?> clsRepository, String[] entityPackages) {
        String[] reposPackages = new String[entityPackages.length];
        StringBuilder nameBuilder = new StringBuilder();
        for (int i = 0; i < entityPackages.length; i++) {
            reposPackages[i] = String.format("%s.repository", entityPackages[i]);
            nameBuilder.append(entityPackages[i]);
            nameBuilder.append(",");
        }
        String names = null;
        try {
            names = compress(nameBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // annotation := EnableJpaRepositories
        EnableJpaRepositories repositories = clsRepository.getAnnotation(EnableJpaRepositories.class);
        if (repositories != null) {
            // The annotation's values live in the proxy handler's "memberValues" map. Overwriting
            // entries there changes what every later reader of this annotation on clsRepository
            // sees. If the field is absent or closed, an IllegalStateException is thrown.
            InvocationHandler proxyHandler = Proxy.getInvocationHandler(repositories);
            Field memberValuesField = null;
            try {
                memberValuesField = proxyHandler.getClass().getDeclaredField("memberValues");
                memberValuesField.setAccessible(true);
                Map memberValues = (Map) memberValuesField.get(proxyHandler);
                memberValues.put("entityManagerFactoryRef", String.format("emf:%s", names));
                memberValues.put("transactionManagerRef", String.format("tm:%s", names));
                memberValues.put("basePackages", reposPackages);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Each input package p gives p.entity for entity scanning and p.repository for repositories.
     * The encoded name is computed the same way as in register, so both paths produce matching
     * bean names for the same package list.
     */
    public MysqlDataConfig(String[] entityPackages) {
        this.entityPackages = new String[entityPackages.length];
        String[] reposPackages = new String[entityPackages.length];

        StringBuilder nameBuilder = new StringBuilder();
        for (int i = 0; i < entityPackages.length; i++) {
            this.entityPackages[i] = String.format("%s.entity", entityPackages[i]);
            reposPackages[i] = String.format("%s.repository", entityPackages[i]);
            nameBuilder.append(entityPackages[i]);
            nameBuilder.append(",");
        }
        try {
            name = compress(nameBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // annotation
        EnableJpaRepositories repositories = this.getClass().getAnnotation(EnableJpaRepositories.class);
        if (repositories != null) {
            InvocationHandler proxyHandler = Proxy.getInvocationHandler(repositories);
            Field memberValuesField = null;
            try {
                memberValuesField = proxyHandler.getClass().getDeclaredField("memberValues");
                memberValuesField.setAccessible(true);
                Map memberValues = (Map) memberValuesField.get(proxyHandler);
                memberValues.put("entityManagerFactoryRef", String.format("emf:%s", name));
                memberValues.put("transactionManagerRef", String.format("tm:%s", name));
                memberValues.put("basePackages", reposPackages);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        // process
        HibernateJpaVendorAdapter adapter = new HibernateJpaVendorAdapter();
        adapter.setGenerateDdl(false);
        adapter.setShowSql(true);

        LocalContainerEntityManagerFactoryBean entityManagerFactoryBean = new LocalContainerEntityManagerFactoryBean();
        entityManagerFactoryBean.setJpaVendorAdapter(adapter);
        entityManagerFactoryBean.setPackagesToScan(this.entityPackages);
        // getDataSource is abstract and is called during this constructor, before the subclass's
        // field initializers and constructor body have run, so an implementation must not rely on
        // subclass instance state.
        entityManagerFactoryBean.setDataSource(getDataSource());
        HashMap<String, Object> properties = new HashMap<>(2);

        properties.put("hibernate.implicit_naming_strategy", new SpringImplicitNamingStrategy());
        properties.put("hibernate.physical_naming_strategy", new SpringPhysicalNamingStrategy());
        // Auto Commit
        properties.put("hibernate.connection.autocommit", true);
        entityManagerFactoryBean.setJpaPropertyMap(properties);
        // name must already be set at this point, because the persistence unit name is built from
        // it.
        entityManagerFactoryBean.setPersistenceUnitName(this.getPersistenceUnit());
        entityManagerFactoryBean.afterPropertiesSet();
        entityManagerFactory = entityManagerFactoryBean.getObject();
    }

    /**
     * Takes the bean-name suffix directly instead of encoding it and does not rewrite the
     * repository annotation, so any EnableJpaRepositories refs on the subclass must already name
     * emf:<name> and tm:<name>. Packages get only the .entity suffix.
     */
    public MysqlDataConfig(String name, String[] entityPackages) {
        // process
        this.name = name;
        this.entityPackages = new String[entityPackages.length];
        for (int i = 0; i < entityPackages.length; i++) {
            this.entityPackages[i] = String.format("%s.entity", entityPackages[i]);
        }
        HibernateJpaVendorAdapter adapter = new HibernateJpaVendorAdapter();
        adapter.setGenerateDdl(false);
        adapter.setShowSql(true);

        LocalContainerEntityManagerFactoryBean entityManagerFactoryBean = new LocalContainerEntityManagerFactoryBean();
        entityManagerFactoryBean.setJpaVendorAdapter(adapter);
        entityManagerFactoryBean.setPackagesToScan(this.entityPackages);
        entityManagerFactoryBean.setDataSource(getDataSource());
        HashMap<String, Object> properties = new HashMap<>(2);

        properties.put("hibernate.implicit_naming_strategy", new SpringImplicitNamingStrategy());
        properties.put("hibernate.physical_naming_strategy", new SpringPhysicalNamingStrategy());
        // Auto Commit
        properties.put("hibernate.connection.autocommit", true);
        entityManagerFactoryBean.setJpaPropertyMap(properties);
        entityManagerFactoryBean.setPersistenceUnitName(this.getPersistenceUnit());
        entityManagerFactoryBean.afterPropertiesSet();
        entityManagerFactory = entityManagerFactoryBean.getObject();
    }

    protected abstract DataSource getDataSource();

    private String getPersistenceUnit() {
        // For example, a name of orders gives persistenceUnit:orders, and a null name gives
        // persistenceUnit:null.
        return String.format("persistenceUnit:%s", this.name);
    }

    //  Register bean with BeanDefinitionRegistry
    private void registerEntityManagerBean(BeanDefinitionRegistry registry) {
        // With prototype scope, each lookup of em:<name> calls the supplier and opens a new
        // EntityManager from the shared factory.
        registry.registerBeanDefinition(String.format("em:%s", this.name),
                BeanDefinitionBuilder.genericBeanDefinition(EntityManager.class, new Supplier<EntityManager>() {
                    @Override
                    public EntityManager get() {
                        return entityManagerFactory.createEntityManager();
                    }
                }).setScope(BeanDefinition.SCOPE_PROTOTYPE).getBeanDefinition());
    }

    //  Register bean with BeanDefinitionRegistry
    private void registerEntityManagerFactoryBean(BeanDefinitionRegistry registry) {
        // Default singleton scope: the container keeps the one factory built in the constructor.
        registry.registerBeanDefinition(String.format("emf:%s", this.name),
                BeanDefinitionBuilder.genericBeanDefinition(EntityManagerFactory.class, new Supplier<EntityManagerFactory>() {
                    @Override
                    public EntityManagerFactory get() {
                        return entityManagerFactory;
                    }
                }).getBeanDefinition());
    }

    //  Register bean with BeanDefinitionRegistry
    private void registerPlatformTransactionManagerBean(BeanDefinitionRegistry registry) {
        registry.registerBeanDefinition(String.format("tm:%s", this.name),
                BeanDefinitionBuilder.genericBeanDefinition(PlatformTransactionManager.class, new Supplier<PlatformTransactionManager>() {
                    @Override
                    public PlatformTransactionManager get() {
                        // The tm:<name> bean is a singleton, so the container calls this once and
                        // all users share one transaction manager bound to this factory.
                        return new JpaTransactionManager(entityManagerFactory);
                    }
                }).getBeanDefinition());
    }

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        // This runs before regular beans are created, so the emf: and tm: names that the rewritten
        // annotation refers to exist by the time repositories are built.
        this.registerEntityManagerFactoryBean(registry);
        this.registerPlatformTransactionManagerBean(registry);
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
    }

    /**
     * Deflates the UTF-8 bytes with default settings in 1024-byte chunks until the deflater
     * reports finished, then Base64-encodes the result with the standard alphabet, so the output
     * can contain '+', '/' and '='. Equal inputs give equal outputs, which keeps the names from
     * register and from the constructor in step.
     */
    public static String compress(String str) throws Exception {
        byte[] input = str.getBytes("utf8");
        int len = 0;
        Deflater df = new Deflater();
        df.setInput(input);
        df.finish();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];   // 字节缓冲区
        try {
            while (!df.finished()) {
                // 压缩并将压缩后的内容输出到字节输出流bos中
                len = df.deflate(buff);
                bos.write(buff, 0, len);
            }
            // Releases the deflater's native resources once all output has been written.
            df.end();
        } finally {
            bos.close();
        }
        return Base64.getEncoder().encodeToString(bos.toByteArray());
    }


}
