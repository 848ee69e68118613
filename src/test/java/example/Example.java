/*
 * Resets the MySQL tables and drops the SQLite one, then starts one context with both configs. It
 * saves two items through the MySQL repository and persists two more through the SQLite unit's
 * named beans. Finally it prints the rows of each store.
 */
package example;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import example.shop.entity.Item;
import example.shop.repository.ItemRepository;

/**
 * Stores a few rows through a MySQL unit and a SQLite unit of one Spring context and prints them.
 */
public class Example {
    public static void main(String[] args) {
        ShopConfig.resetTables();
        LocalShopConfig.dropTable();
        ShopConfig shop = new ShopConfig();
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // ShopConfig is the only config here with @EnableJpaRepositories, so ItemRepository
            // below is bound to the MySQL unit.
            context.registerBean(ShopConfig.class, () -> shop);
            context.registerBean(LocalShopConfig.class, LocalShopConfig::new);
            context.refresh();

            ItemRepository items = context.getBean(ItemRepository.class);
            items.save(new Item("apple"));
            items.save(new Item("pear"));
            System.out.println("MySQL:  " + items.findAll());

            // The SQLite unit has no repository, so its writes go through its named factory and
            // transaction manager.
            EntityManagerFactory factory = context.getBean("entityManagerFactory:local", EntityManagerFactory.class);
            new TransactionTemplate(context.getBean("transactionManager:local", PlatformTransactionManager.class))
                    .executeWithoutResult(status -> {
                        EntityManagerFactoryUtils.getTransactionalEntityManager(factory).persist(new Item("plum"));
                        EntityManagerFactoryUtils.getTransactionalEntityManager(factory).persist(new Item("fig"));
                    });
            // This entity manager is obtained after the transaction has committed, so it reads
            // both rows: [plum, fig].
            EntityManager entityManager = context.getBean("entityManager:local", EntityManager.class);
            System.out.println("SQLite: " + entityManager.createQuery("from Item", Item.class).getResultList());
        }
    }
}
