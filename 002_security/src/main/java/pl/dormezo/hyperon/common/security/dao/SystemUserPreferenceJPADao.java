/*
 * Spring Data repository that reads, updates and deletes one preference at a time by user id and
 * key through JPQL, and loads every preference of a login.
 */
package pl.dormezo.hyperon.common.security.dao;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import pl.dormezo.hyperon.common.security.domain.SystemUserPreferenceJPA;

public interface SystemUserPreferenceJPADao extends JpaRepository<SystemUserPreferenceJPA, Integer> {

    /**
     * Gives a list, which is empty when the user has no preference with that key.
     */
    @Query("select p.value from SystemUserPreferenceJPA p where p.user.id = :userId and p.key = :key")
    List<String> findValue(@Param("userId") Integer userId, @Param("key") String key);

    /**
     * A bulk update bypasses the persistence context, so pending changes are flushed first and the
     * context is cleared afterwards, which leaves loaded users detached. It returns the row count,
     * which is zero when the key is absent.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update SystemUserPreferenceJPA p set p.value = :value where p.user.id = :userId and p.key = :key")
    int updateValue(@Param("userId") Integer userId, @Param("key") String key, @Param("value") String value);

    /**
     * Flushes and clears the same way as updateValue, and returns how many rows were deleted.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("delete from SystemUserPreferenceJPA p where p.user.id = :userId and p.key = :key")
    int removePreference(@Param("userId") Integer userId, @Param("key") String key);

    @Query("select p from SystemUserPreferenceJPA p where p.user.login = :login")
    List<SystemUserPreferenceJPA> findByLogin(@Param("login") String login);
}
