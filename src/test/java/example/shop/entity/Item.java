/*
 * JPA entity with a database-generated id. Its toString gives only the name, so tests compare
 * lists as strings like "[apple]".
 */
package example.shop.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class Item {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;

    protected Item() {
    }

    public Item(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
