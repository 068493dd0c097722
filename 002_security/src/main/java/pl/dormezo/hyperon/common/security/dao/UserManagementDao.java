/*
 * Spring Data repository for users, with lookups by exact or lower-cased login, by lower-cased
 * e-mail, and the sorted logins of one status.
 */
package pl.dormezo.hyperon.common.security.dao;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import pl.dormezo.hyperon.common.security.domain.SystemUserJPA;
import pl.dormezo.hyperon.common.security.domain.UserStatus;

public interface UserManagementDao extends JpaRepository<SystemUserJPA, Integer> {

    /**
     * Derived query that matches the login exactly, so case matters.
     */
    SystemUserJPA findByLogin(String login);

    /**
     * @param login login in lower case
     */
    @Query("select u from SystemUserJPA u where lower(u.login) = :login")
    Optional<SystemUserJPA> findByLoginWithIgnoreCase(@Param("login") String login);

    /**
     * @param email e-mail in lower case
     */
    @Query("select u from SystemUserJPA u where lower(u.email) = :email")
    SystemUserJPA findByEmail(@Param("email") String email);

    /**
     * Returns plain login strings in login order, not entities.
     */
    @Query("select u.login from SystemUserJPA u where u.status = :status order by u.login")
    List<String> getLogins(@Param("status") UserStatus status);
}
