/*
 * Exercises MysqlDataConfig against MySQL in four ways: repositories through a subclass carrying
 * @EnableJpaRepositories; the static register, which points another annotated class at the unit's
 * packages; a unit named "shop" reached through its "emf:" and "tm:" beans; and compress, whose
 * Base64 output must inflate back to its input.
 */
package bradaza.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.zip.Inflater;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import example.ShopConfig;
import example.shop.entity.Item;
import example.shop.repository.ItemRepository;
import jproj.core.vis.display.entity.Display;
import jproj.core.vis.display.repository.DisplayRepository;

class MysqlDataConfigTest {
    /**
     * Bare holder whose scan would by default cover only bradaza.data, where no repository lives;
     * the second test needs register to aim it at PACKAGES.
     */
    @EnableJpaRepositories
    static class ShopRepositories {
    }

    /**
     * Emptying item and display before each test keeps findAll to that test's own rows, so it
     * prints exactly "[apple]" or "[pear]".
     */
    @BeforeEach
    void resetTables() {
        ShopConfig.resetTables();
    }

    @Test
    void subclassRepositoriesSaveAndFindInEachPackage() {
        ShopConfig config = new ShopConfig();
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // Registering the built instance makes the context use this object, and its
            // @EnableJpaRepositories finds repositories in both packages.
            context.registerBean(ShopConfig.class, () -> config);
            context.refresh();
            context.getBean(ItemRepository.class).save(new Item("apple"));
            context.getBean(DisplayRepository.class).save(new Display("screen"));
            assertEquals("[apple]", context.getBean(ItemRepository.class).findAll().toString());
            assertEquals("[screen]", context.getBean(DisplayRepository.class).findAll().toString());
        }
    }

    @Test
    void registerPointsAnotherClassAtTheUnitAndLeavesUnannotatedAlone() {
        MysqlDataConfig.register(ShopRepositories.class, ShopConfig.PACKAGES);
        // Item carries no @EnableJpaRepositories, and the assert below expects register to leave
        // it without one.
        MysqlDataConfig.register(Item.class, ShopConfig.PACKAGES);
        assertNull(Item.class.getAnnotation(EnableJpaRepositories.class));
        MysqlDataConfig config = new MysqlDataConfig(ShopConfig.PACKAGES) {
            @Override
            protected DataSource getDataSource() {
                return ShopConfig.mysql();
            }
        };
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // Added as a bean factory post-processor before refresh, it runs during refresh, so
            // its beans exist when the repositories from ShopRepositories are created.
            context.addBeanFactoryPostProcessor(config);
            context.register(ShopRepositories.class);
            context.refresh();
            context.getBean(ItemRepository.class).save(new Item("pear"));
            assertEquals("[pear]", context.getBean(ItemRepository.class).findAll().toString());
        }
    }

    @Test
    void namedUnitPersistsThroughTmAndReadsThroughEmf() {
        MysqlDataConfig config = new MysqlDataConfig("shop", new String[]{"example.shop"}) {
            @Override
            protected DataSource getDataSource() {
                return ShopConfig.mysql();
            }
        };
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.addBeanFactoryPostProcessor(config);
            context.refresh();
            EntityManagerFactory factory = context.getBean("emf:shop", EntityManagerFactory.class);
            // The entity manager bound to tm's transaction commits when the callback returns, so
            // the separate one created from factory reads "plum" back.
            new TransactionTemplate(context.getBean("tm:shop", PlatformTransactionManager.class)).executeWithoutResult(
                    status -> EntityManagerFactoryUtils.getTransactionalEntityManager(factory).persist(new Item("plum")));
            List<Item> items = factory.createEntityManager().createQuery("from Item", Item.class).getResultList();
            assertEquals("[plum]", items.toString());
        }
    }

    @Test
    void compressInflatesBackOverSeveralBuffers() throws Exception {
        StringBuilder text = new StringBuilder("é,");
        // Appends hex strings, e.g. "0," for i = 0, until the text reaches 4000 chars; the leading
        // "é" takes two bytes in UTF-8.
        for (int i = 0; text.length() < 4000; i++) {
            text.append(Integer.toHexString(i * 0x9E3779B1)).append(',');
        }
        byte[] deflated = Base64.getDecoder().decode(MysqlDataConfig.compress(text.toString()));
        // A default Inflater expects a zlib header, so compress must emit a wrapped deflate
        // stream; one inflate into 8000 bytes holds the roughly 4000-byte result.
        Inflater inflater = new Inflater();
        inflater.setInput(deflated);
        byte[] inflated = new byte[8000];
        int length = inflater.inflate(inflated);
        assertEquals(text.toString(), new String(inflated, 0, length, StandardCharsets.UTF_8));
    }
}
