/*
 * Spring Data repository of rights keyed by their String code, plus native SQL on the
 * sec_role_right link table.
 */
package pl.dormezo.hyperon.common.security.dao;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import pl.dormezo.hyperon.common.security.domain.SystemRightJPA;

/**
 * Both native updates flush pending changes first, so a right just saved is already in the
 * database. They clear the persistence context afterwards, so no loaded role keeps old links, and
 * each returns the number of link rows changed.
 */
public interface SystemRightDao extends JpaRepository<SystemRightJPA, String> {

    /**
     * Moves the role links of one right to another.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(value = "update sec_role_right set right_code = :newCode where right_code = :oldCode", nativeQuery = true)
    int moveRoleRights(@Param("oldCode") String oldCode, @Param("newCode") String newCode);

    /**
     * Removes a right from every role.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(value = "delete from sec_role_right where right_code = :code", nativeQuery = true)
    int deleteRoleRights(@Param("code") String code);
}
