/*
 * Spring Data repository for Item, keyed by its Long id.
 */
package example.shop.repository;

import org.springframework.data.jpa.repository.JpaRepository;

import example.shop.entity.Item;

public interface ItemRepository extends JpaRepository<Item, Long> {
}
