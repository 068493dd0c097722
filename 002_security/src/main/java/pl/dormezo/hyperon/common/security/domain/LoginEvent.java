/*
 * JPA entity that records each login attempt: who made it, by id and by login text, how it ended
 * and when.
 */
package pl.dormezo.hyperon.common.security.domain;

import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

/**
 * One login attempt of a user and its outcome (table login_event).
 */
@Entity
@Table(name = "login_event")
@Getter
@Setter
public class LoginEvent {

    /**
     * Stored by name (EnumType.STRING), so renaming a constant would stop old rows from mapping.
     */
    public enum Type {
        SUCCESS,
        BAD_CREDENTIALS,
        ACCOUNT_INACTIVE
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A plain column rather than a relation, so loading an event never loads the user.
     */
    @Column(name = "user_id")
    private Integer userId;

    private String login;

    @Enumerated(EnumType.STRING)
    private Type type;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "event_date")
    private Date eventDate;
}
