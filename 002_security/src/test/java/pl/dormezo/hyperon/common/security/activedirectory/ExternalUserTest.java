/*
 * Checks how users from an outside source are created or updated in the user store, once through a
 * test subclass of AbstractExternalSystemUserCreator fed with Info records and once through the
 * Active Directory mapper fed with LDAP contexts. Each test first saves the roles the users will
 * name through the role DAO, because the assertions expect role codes without a saved role to be
 * dropped. It then reads the stored user back to check its fields, roles and rights, and checks
 * the exceptions expected for a duplicate e-mail, an empty name, a non-active status or a
 * duplicate login.
 */
package pl.dormezo.hyperon.common.security.activedirectory;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.support.LdapUtils;
import org.springframework.security.core.userdetails.UserDetailsService;

import pl.dormezo.hyperon.common.security.AbstractExternalSystemUserCreator;
import pl.dormezo.hyperon.common.security.MppUserDetails;
import pl.dormezo.hyperon.common.security.SecurityTestConfiguration;
import pl.dormezo.hyperon.common.security.SystemRoleManagementService;
import pl.dormezo.hyperon.common.security.SystemUserValidator;
import pl.dormezo.hyperon.common.security.UserManagementService;
import pl.dormezo.hyperon.common.security.activedirectory.exception.EmptyFirstOrLastNameException;
import pl.dormezo.hyperon.common.security.activedirectory.exception.InactiveUserException;
import pl.dormezo.hyperon.common.security.activedirectory.exception.NotUniqueEmailException;
import pl.dormezo.hyperon.common.security.activedirectory.exception.NotUniqueLoginException;
import pl.dormezo.hyperon.common.security.dao.SystemRoleDao;
import pl.dormezo.hyperon.common.security.domain.SystemRoleJPA;
import pl.dormezo.hyperon.common.security.domain.UserStatus;
import pl.dormezo.hyperon.common.security.dto.SystemUser;

/**
 * Users coming from an external system and from Active Directory.
 */
@SpringBootTest(classes = SecurityTestConfiguration.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
class ExternalUserTest {

    /** first name, last name, e-mail, roles */
    record Info(String first, String last, String email, String... roles) {
    }

    /**
     * Hands each Info component to the hook the base class asks for; roles are a varargs array, so
     * an Info built with no role codes gives an empty array.
     */
    static class InfoUserCreator extends AbstractExternalSystemUserCreator<Info> {

        InfoUserCreator(SystemUserValidator validator, UserManagementService users, SystemRoleManagementService roles) {
            super(validator, users, roles);
        }

        @Override
        protected String[] getRoles(Info info) {
            return info.roles();
        }

        @Override
        protected String getFirstName(Info info) {
            return info.first();
        }

        @Override
        protected String getLastName(Info info) {
            return info.last();
        }

        @Override
        protected String getEmail(Info info) {
            return info.email();
        }

        /**
         * Returning true marks the roles as coming from the outside source; the second
         * createOrUpdate call expects the user's roles to be replaced by the empty set rather than
         * kept.
         */
        @Override
        protected boolean isExternalRolesOrigin() {
            return true;
        }
    }

    @Autowired
    private UserManagementService users;
    @Autowired
    private SystemRoleManagementService roles;
    @Autowired
    private SystemUserValidator validator;
    @Autowired
    private SystemRoleDao roleDao;
    @Autowired
    private ActiveDirectoryUserDetailsMapper adMapper;
    @Autowired
    private ActiveDirectoryUserDetailsValidator adValidator;
    @Autowired
    private UserDetailsService userDetailsService;

    @Test
    void createsAndUpdatesUserFromExternalSystem() {
        addRole("EXT_READER", "PAR_R");
        InfoUserCreator creator = new InfoUserCreator(validator, users, roles);

        // UNKNOWN has no saved role, so only EXT_READER is expected on the stored user.
        SystemUser created = creator.createOrUpdate("kim", new Info("Kim", "Lee", "kim@ext.com", "EXT_READER", "UNKNOWN"));
        assertThat(users.getUserByLogin("kim")).satisfies(u -> {
            assertThat(u.getId()).isEqualTo(created.getId());
            assertThat(u.isExternallyManaged()).isTrue();
            assertThat(u.getStatus()).isEqualTo(UserStatus.ACTIVE);
            assertThat(u.getRoleCodes()).containsExactly("EXT_READER");
        });

        // The upper-case login is expected to reach the same user by id and rewrite its login to
        // KIM, so the lookup ignores case; passing no roles is expected to clear the role codes.
        creator.createOrUpdate("KIM", new Info("Kim", "Park", "kim@ext.com"));
        assertThat(users.getUser(created.getId())).satisfies(u -> {
            assertThat(u.getLogin()).isEqualTo("KIM");
            assertThat(u.getLastName()).isEqualTo("Park");
            assertThat(u.getRoleCodes()).isEmpty();
        });

        users.add(other("taken"), true);
        assertThatThrownBy(() -> creator.createOrUpdate("kim", new Info("Kim", "Park", "taken@example.com")))
                .isInstanceOf(NotUniqueEmailException.class);
        // An empty first name must be rejected before anything is stored.
        assertThatThrownBy(() -> creator.createOrUpdate("newbie", new Info("", "Park", "newbie@ext.com")))
                .isInstanceOf(EmptyFirstOrLastNameException.class);

        // The user is suspended through the management service; the expected message shows the
        // label Blocked for the SUSPENDED status.
        SystemUser suspended = users.getUser(created.getId());
        suspended.setStatus(UserStatus.SUSPENDED);
        users.update(suspended);
        assertThatThrownBy(() -> creator.createOrUpdate("kim", new Info("Kim", "Park", "kim@ext.com")))
                .isInstanceOf(InactiveUserException.class)
                .hasMessage("Access denied: the account is not active (status: Blocked)");
    }

    @Test
    void mapsActiveDirectoryUser() {
        addRole("AD_WRITERS", "PAR_W_ALL");

        MppUserDetails details = adMapper.mapUserFromContext(
                adUser("Jan", "Nowak", null, "CN=AD_WRITERS,OU=Groups,DC=corp", "CN=Other,OU=Groups,DC=corp"), "JNowak", List.of());
        assertThat(details.getUsername()).isEqualTo("jnowak");
        assertThat(details.hasRight("PAR_W_ALL")).isTrue();
        SystemUser stored = users.getUserByLogin("jnowak");
        assertThat(stored.getEmail()).isEqualTo("jnowak@local.com");
        assertThat(stored.isExternallyManaged()).isTrue();
        assertThat(stored.getRoleCodes()).containsExactly("AD_WRITERS");

        // No memberOf attribute this time, so the role and its right are expected to be removed
        // while the id is kept and the name and e-mail are updated.
        details = adMapper.mapUserFromContext(adUser("Jan", "Kowal", "jan@corp.com"), "jnowak", List.of());
        assertThat(details.hasRight("PAR_W_ALL")).isFalse();
        assertThat(users.getUserByLogin("jnowak")).satisfies(u -> {
            assertThat(u.getId()).isEqualTo(stored.getId());
            assertThat(u.getLastName()).isEqualTo("Kowal");
            assertThat(u.getEmail()).isEqualTo("jan@corp.com");
        });
        details = adMapper.mapUserFromContext(adUser("Jan", "Kowal", "jan@corp.com", "CN=AD_WRITERS,OU=Groups,DC=corp"), "jnowak", List.of());
        assertThat(details.hasRight("PAR_W_ALL")).isTrue();
        // The user details service reads the stored user again and must see the restored role's
        // right.
        assertThat(((MppUserDetails) userDetailsService.loadUserByUsername("jnowak")).hasRight("PAR_W_ALL")).isTrue();

        users.add(other("dup"), true);
        assertThatThrownBy(() -> adMapper.mapUserFromContext(adUser("Ann", "Dup", "DUP@example.com"), "ann", List.of()))
                .isInstanceOf(NotUniqueEmailException.class);
        SystemUser sameLogin = users.getUserByLogin("jnowak");
        // Clearing the id makes this copy look like a new user whose login already exists.
        sameLogin.setId(null);
        assertThatThrownBy(() -> adValidator.validateUser(sameLogin)).isInstanceOf(NotUniqueLoginException.class);
        // The failed mapping must have left no user named ann behind.
        assertThat(users.getUserByLogin("ann")).isNull();
    }

    /**
     * Builds the entry name as CN=first last,OU=Users,DC=corp, so Jan Nowak gives CN=Jan
     * Nowak,OU=Users,DC=corp. The mail attribute is set even when null, while memberOf is set only
     * when groups are given.
     */
    private static DirContextAdapter adUser(String first, String last, String mail, String... groups) {
        DirContextAdapter ctx = new DirContextAdapter(LdapUtils.newLdapName("CN=" + first + " " + last + ",OU=Users,DC=corp"));
        ctx.setAttributeValue("givenName", first);
        ctx.setAttributeValue("sn", last);
        ctx.setAttributeValue("mail", mail);
        if (groups.length > 0) {
            ctx.setAttributeValues("memberOf", groups);
        }
        return ctx;
    }

    private static SystemUser other(String login) {
        SystemUser user = new SystemUser();
        user.setLogin(login);
        user.setPassword("secret");
        user.setFirstName("Other");
        user.setLastName("User");
        user.setEmail(login + "@example.com");
        return user;
    }

    /**
     * Set.of throws on duplicate rights, so each right must be passed once.
     */
    private void addRole(String code, String... rights) {
        SystemRoleJPA role = new SystemRoleJPA();
        role.setCode(code);
        role.setRights(Set.of(rights));
        roleDao.save(role);
    }
}
