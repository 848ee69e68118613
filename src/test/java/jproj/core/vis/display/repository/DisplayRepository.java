/*
 * Spring Data repository for Display, keyed by its Long id.
 */
package jproj.core.vis.display.repository;

import org.springframework.data.jpa.repository.JpaRepository;

import jproj.core.vis.display.entity.Display;

public interface DisplayRepository extends JpaRepository<Display, Long> {
}
