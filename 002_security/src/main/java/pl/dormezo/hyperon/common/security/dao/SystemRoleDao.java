/*
 * Spring Data repository for roles, where findByCode finds a role by its exact code.
 */
package pl.dormezo.hyperon.common.security.dao;

import org.springframework.data.jpa.repository.JpaRepository;

import pl.dormezo.hyperon.common.security.domain.SystemRoleJPA;

public interface SystemRoleDao extends JpaRepository<SystemRoleJPA, Integer> {

    SystemRoleJPA findByCode(String code);
}
