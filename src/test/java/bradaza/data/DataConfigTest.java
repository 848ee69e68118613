/*
 * Checks that DataConfig, built by hand with a Hibernate EntityManagerFactoryBuilder, gives an
 * EntityManager plus a secondary factory and transaction manager that all write to the database
 * ShopConfig.mysql() reads, and that they make the Display table again after it is dropped.
 */
package bradaza.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.junit.jupiter.api.Test;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.support.TransactionTemplate;

import example.ShopConfig;
import jproj.core.vis.display.entity.Display;

class DataConfigTest {
    @Test
    void secondaryUnitMakesItsTablePersistsAndCommits() {
        // Calling ShopConfig.mysql() first also runs ShopConfig's static block, which fills in the
        // spring.datasource.secondary.* defaults before DataConfig is built.
        JdbcTemplate jdbc = new JdbcTemplate(ShopConfig.mysql());
        jdbc.execute("DROP TABLE IF EXISTS Display");
        DataConfig config = new DataConfig();
        EntityManagerFactoryBuilder builder = new EntityManagerFactoryBuilder(new HibernateJpaVendorAdapter(), new HashMap<>(), null);

        EntityManager entityManager = config.entityManager(builder);
        entityManager.getTransaction().begin();
        entityManager.persist(new Display("wall"));
        entityManager.getTransaction().commit();

        EntityManagerFactory factory = config.entityManagerFactorySecondary(builder).getObject();
        new TransactionTemplate(config.transactionManagerSecondary(builder)).executeWithoutResult(
                status -> EntityManagerFactoryUtils.getTransactionalEntityManager(factory).persist(new Display("desk")));
        // Rows come back by generated id, so the resource-local write comes first: wall, then
        // desk.
        assertEquals(List.of("wall", "desk"), jdbc.queryForList("SELECT title FROM Display ORDER BY id", String.class));
    }
}
