package example;

import javax.sql.DataSource;

import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import bradaza.data.MysqlDataConfig;

/**
 * A MySQL unit over example.shop and jproj.core.vis.display: entities in "p.entity", repositories
 * in "p.repository". Its database is set by the spring.datasource.secondary.* system properties,
 * which default to this machine.
 */
@EnableJpaRepositories
public class ShopConfig extends MysqlDataConfig {
    public static final String[] PACKAGES = {"example.shop", "jproj.core.vis.display"};

    static {
        System.getProperties().putIfAbsent("spring.datasource.secondary.url", "jdbc:mysql://localhost:3306/bradaza");
        System.getProperties().putIfAbsent("spring.datasource.secondary.username", "bradaza");
        System.getProperties().putIfAbsent("spring.datasource.secondary.password", "bradaza");
    }

    public ShopConfig() {
        super(PACKAGES);
    }

    @Override
    protected DataSource getDataSource() {
        return mysql();
    }

    public static DataSource mysql() {
        return new DriverManagerDataSource(System.getProperty("spring.datasource.secondary.url"),
                System.getProperty("spring.datasource.secondary.username"),
                System.getProperty("spring.datasource.secondary.password"));
    }

    /**
     * MysqlDataConfig does no schema update: the caller makes its tables.
     */
    public static void resetTables() {
        JdbcTemplate jdbc = new JdbcTemplate(mysql());
        jdbc.execute("CREATE TABLE IF NOT EXISTS item (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255))");
        jdbc.execute("CREATE TABLE IF NOT EXISTS display (id BIGINT AUTO_INCREMENT PRIMARY KEY, title VARCHAR(255))");
        jdbc.execute("DELETE FROM item");
        jdbc.execute("DELETE FROM display");
    }
}
