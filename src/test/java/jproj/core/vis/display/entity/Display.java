/*
 * JPA entity with a database-generated id and a title. Its toString gives only the title, so lists
 * print as "[screen]".
 */
package jproj.core.vis.display.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class Display {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String title;

    protected Display() {
    }

    public Display(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return this.title;
    }
}
