/*
 * JPA entity of one key-and-value preference, which owns the user_id foreign key to its user.
 */
package pl.dormezo.hyperon.common.security.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * One preference of a user (table sec_user_preference).
 */
@Entity
@Table(name = "sec_user_preference")
@Getter
@Setter
public class SystemUserPreferenceJPA {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    /**
     * Owning side of SystemUserJPA.preferences, and it must be set for the row to get a user_id.
     */
    @ManyToOne
    @JoinColumn(name = "user_id")
    private SystemUserJPA user;

    /**
     * JPQL queries use the field names key and value, not these column names.
     */
    @Column(name = "pref_key")
    private String key;

    @Column(name = "pref_value")
    private String value;
}
