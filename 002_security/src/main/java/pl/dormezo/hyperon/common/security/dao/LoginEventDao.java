/*
 * Spring Data repository of LoginEvent rows with Long ids; LoginEventServiceImpl uses its save.
 */
package pl.dormezo.hyperon.common.security.dao;

import org.springframework.data.jpa.repository.JpaRepository;

import pl.dormezo.hyperon.common.security.domain.LoginEvent;

public interface LoginEventDao extends JpaRepository<LoginEvent, Long> {
}
