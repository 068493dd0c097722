/*
 * Spring Data repository of reset-password tokens with Integer ids, queried by derived method
 * names.
 */
package pl.dormezo.hyperon.common.security.dao;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

import pl.dormezo.hyperon.common.security.domain.ResetPasswordStatus;
import pl.dormezo.hyperon.common.security.domain.ResetPasswordToken;

public interface ResetPasswordDao extends JpaRepository<ResetPasswordToken, Integer> {

    /**
     * Returns a single result, so more than one token for an e-mail makes the call throw.
     */
    ResetPasswordToken findByEmail(String email);

    ResetPasswordToken findByTokenAndStatus(String token, ResetPasswordStatus status);

    List<ResetPasswordToken> findAllByStatus(ResetPasswordStatus status);
}
