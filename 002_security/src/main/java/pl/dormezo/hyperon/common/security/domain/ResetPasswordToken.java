/*
 * JPA entity for the reset-password or activation token of one e-mail address, with its life-cycle
 * state and the kind of mail that carries it.
 */
package pl.dormezo.hyperon.common.security.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The reset-password (or activation) token of an e-mail address (table reset_password_token), at
 * most one per address.
 */
@Entity
@Table(name = "reset_password_token")
@Getter
@Setter
public class ResetPasswordToken {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private String email;

    private String token;

    /**
     * Both enums are stored by name, so renaming a constant would no longer match stored rows.
     */
    @Enumerated(EnumType.STRING)
    private ResetPasswordStatus status;

    @Enumerated(EnumType.STRING)
    @Column(name = "email_type")
    private ResetPasswordMailType emailType;
}
