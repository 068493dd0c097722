/*
 * JPA entity of a user: credentials, personal data and status, roles linked through the
 * sec_user_role join table, and the preferences it owns. The preferences are the child side of a
 * two-way link, so each one added must point back at this user, and the two preference setters
 * below do that. A pre-update callback stamps the update date.
 */
package pl.dormezo.hyperon.common.security.domain;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

/**
 * A system user (table sec_user) with its roles and preferences.
 */
@Entity
@Table(name = "sec_user")
@Getter
@Setter
public class SystemUserJPA {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private String login;

    private String password;

    @Enumerated(EnumType.STRING)
    @Column(name = "password_status")
    private PasswordStatus passwordStatus;

    @Column(name = "first_name")
    private String firstName;

    @Column(name = "last_name")
    private String lastName;

    private String email;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "create_date")
    private Date createDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "update_date")
    private Date updateDate;

    @Enumerated(EnumType.STRING)
    private UserStatus status;

    /**
     * Primitive, so it is false rather than null when unset.
     */
    @Column(name = "externally_managed")
    private boolean externallyManaged;

    /**
     * No cascade is set, so roles must already be stored, and saving a user writes only the join
     * rows.
     */
    @ManyToMany
    @JoinTable(name = "sec_user_role",
            joinColumns = @JoinColumn(name = "user_id"),
            inverseJoinColumns = @JoinColumn(name = "role_id"))
    private Set<SystemRoleJPA> roles = new HashSet<>();

    /**
     * The preference's user field owns the foreign key. With cascade ALL and orphanRemoval, a
     * preference dropped from this set is deleted at the next flush.
     */
    @OneToMany(mappedBy = "user", cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<SystemUserPreferenceJPA> preferences = new HashSet<>();

    /**
     * Sets the preferences and points each of them at this user, so they are stored with it.
     */
    public void setPreferences(Set<SystemUserPreferenceJPA> preferences) {
        this.preferences = preferences;
        if (preferences != null) {
            // Without this back-reference, the cascaded rows would be written with no user_id.
            preferences.forEach(pref -> pref.setUser(this));
        }
    }

    public void addRole(SystemRoleJPA role) {
        roles.add(role);
    }

    public void addPreference(SystemUserPreferenceJPA preference) {
        preference.setUser(this);
        preferences.add(preference);
    }

    @PreUpdate
    public void onUpdate() {
        updateDate = new Date();
    }
}
