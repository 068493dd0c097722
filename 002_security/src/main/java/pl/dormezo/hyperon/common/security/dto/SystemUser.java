package pl.dormezo.hyperon.common.security.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import pl.dormezo.hyperon.common.security.domain.PasswordStatus;
import pl.dormezo.hyperon.common.security.domain.UserStatus;

/**
 * A system user with its roles and preferences. Equal by login, so it can key the session
 * registry; the password stays out of toString.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class SystemUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    @EqualsAndHashCode.Include
    private String login;
    @ToString.Exclude
    private String password;
    private PasswordStatus passwordStatus;
    private String firstName;
    private String lastName;
    private String email;
    private Date createDate;
    private UserStatus status;
    private boolean externallyManaged;
    private Set<SystemRole> roles = new HashSet<>();
    private Set<SystemUserPreference> preferences = new HashSet<>();

    public Set<String> getRoleCodes() {
        return roles.stream().map(SystemRole::getCode).collect(Collectors.toSet());
    }

    public void addRole(SystemRole role) {
        roles.add(role);
    }

    /**
     * @return one line describing the user, for logs
     */
    public String print() {
        return login + " [" + firstName + " " + lastName + ", " + email + ", " + status + ", roles " + getRoleCodes() + "]";
    }

    /**
     * @param stored the user as stored
     * @return whether this user holds the same data as the stored one, id and create date aside
     */
    public boolean nothingChanged(SystemUser stored) {
        return Objects.equals(login, stored.login)
                && Objects.equals(password, stored.password)
                && Objects.equals(firstName, stored.firstName)
                && Objects.equals(lastName, stored.lastName)
                && Objects.equals(email, stored.email)
                && status == stored.status
                && externallyManaged == stored.externallyManaged
                && getRoleCodes().equals(stored.getRoleCodes())
                && Objects.equals(preferences, stored.preferences);
    }
}
