package example;

import javax.sql.DataSource;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import bradaza.data.SQLiteDataConfig;

/**
 * A SQLite unit named "local" over example.shop.entity, in the file that the system property
 * sqlite.url names (default target/shop.db). It registers all three of its beans.
 */
public class LocalShopConfig extends SQLiteDataConfig implements BeanDefinitionRegistryPostProcessor {
    public LocalShopConfig() {
        super("local", new String[]{"example.shop.entity"});
    }

    @Override
    protected DataSource getDataSource() {
        return sqlite();
    }

    static DataSource sqlite() {
        return new DriverManagerDataSource(System.getProperty("sqlite.url", "jdbc:sqlite:target/shop.db"));
    }

    /**
     * Drops the table, so that the schema update makes it anew.
     */
    public static void dropTable() {
        new JdbcTemplate(sqlite()).execute("DROP TABLE IF EXISTS Item");
    }

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
        this.registerEntityManagerBean(registry);
        this.registerEntityManagerFactoryBean(registry);
        this.registerPlatformTransactionManagerBean(registry);
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
    }
}
