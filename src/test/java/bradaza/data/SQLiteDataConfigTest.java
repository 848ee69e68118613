/*
 * Checks that LocalShopConfig's SQLite unit makes a dropped Item table through its schema update,
 * stores rows in one transaction and reads them back through its "entityManager:local" bean.
 */
package bradaza.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import example.LocalShopConfig;
import example.shop.entity.Item;

class SQLiteDataConfigTest {
    @Test
    void schemaUpdateMakesTheTableAndEntitiesReadBack() {
        // Dropping first means the table can only come from the unit's schema update.
        LocalShopConfig.dropTable();
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.registerBean(LocalShopConfig.class, LocalShopConfig::new);
            context.refresh();
            EntityManagerFactory factory = context.getBean("entityManagerFactory:local", EntityManagerFactory.class);
            new TransactionTemplate(context.getBean("transactionManager:local", PlatformTransactionManager.class))
                    .executeWithoutResult(status -> {
                        // Both calls return the entity manager bound to this transaction, so plum
                        // and fig commit together and keep that order.
                        EntityManagerFactoryUtils.getTransactionalEntityManager(factory).persist(new Item("plum"));
                        EntityManagerFactoryUtils.getTransactionalEntityManager(factory).persist(new Item("fig"));
                    });
            EntityManager entityManager = context.getBean("entityManager:local", EntityManager.class);
            assertEquals("[plum, fig]", entityManager.createQuery("from Item", Item.class).getResultList().toString());
            // Each lookup of "entityManager:local" yields a new EntityManager, so that bean is not
            // a shared singleton.
            assertNotSame(entityManager, context.getBean("entityManager:local", EntityManager.class));
        }
    }
}
