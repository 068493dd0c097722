/*
 * Integration tests that drive UserManagementService on the same Spring context as
 * AccessGatewayTest. They cover adding, reading, updating and importing users, password encoding
 * and checks, reset tokens, role assignment for several users, preferences and the user cache. The
 * helpers save roles straight through the repository and build preference DTOs without ids. Those
 * DTOs are equal by key and value, so they match stored preferences.
 */
package pl.dormezo.hyperon.common.security;

import static org.assertj.core.api.Assertions.assertThat;
import static pl.dormezo.hyperon.common.security.AccessGatewayTest.newUser;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import pl.dormezo.hyperon.common.security.dao.SystemRoleDao;
import pl.dormezo.hyperon.common.security.domain.PasswordStatus;
import pl.dormezo.hyperon.common.security.domain.ResetPasswordMailType;
import pl.dormezo.hyperon.common.security.domain.ResetPasswordStatus;
import pl.dormezo.hyperon.common.security.domain.ResetPasswordToken;
import pl.dormezo.hyperon.common.security.domain.SystemRoleJPA;
import pl.dormezo.hyperon.common.security.domain.UserStatus;
import pl.dormezo.hyperon.common.security.dto.SystemRole;
import pl.dormezo.hyperon.common.security.dto.SystemUser;
import pl.dormezo.hyperon.common.security.dto.SystemUserPreference;

/**
 * Users, passwords, reset tokens, roles and preferences through UserManagementService.
 */
@SpringBootTest(classes = SecurityTestConfiguration.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
class UserManagementServiceTest {

    @Autowired
    private UserManagementService users;
    @Autowired
    private SystemRoleManagementService roles;
    @Autowired
    private SystemRoleDao roleDao;

    @Test
    void addsUpdatesModifiesFindsAndListsUsers() {
        SystemRole editor = role("EDITOR", "PAR_W");
        SystemRole viewer = role("VIEWER", "PAR_R");
        // Status is null on purpose, since add sets it to ACTIVE, as asserted below. Add also
        // writes the new id and create date back into this object.
        SystemUser dora = newUser("Dora", null);
        dora.addRole(editor);
        dora.getPreferences().add(preference("lang", "en"));
        users.add(dora, true);
        // A CLOSED user, to show which lists leave such users out.
        SystemUser gone = newUser("gone", UserStatus.CLOSED);
        users.add(gone, true);

        assertThat(dora.getId()).isNotNull();
        assertThat(dora.getCreateDate()).isNotNull();
        assertThat(dora.getStatus()).isEqualTo(UserStatus.ACTIVE);
        SystemUser found = users.getUserByLogin("Dora");
        assertThat(found.getRoleCodes()).containsExactly("EDITOR");
        assertThat(found.getPreferences()).containsExactly(preference("lang", "en"));
        // getUserByLogin matches case exactly, so Dora is found and dora is not.
        assertThat(users.getUserByLogin("dora")).isNull();
        // These two lookups ignore case, for the login and for the e-mail alike.
        assertThat(users.getUserByLoginWithIgnoreCase("DORA")).get().extracting(SystemUser::getId).isEqualTo(dora.getId());
        assertThat(users.getUserByEmail("DORA@EXAMPLE.COM").getLogin()).isEqualTo("Dora");
        // The common-data lookup returns the user without roles, although Dora holds EDITOR.
        assertThat(users.getUserByLoginCommonData("Dora")).get().satisfies(u -> assertThat(u.getRoles()).isEmpty());
        assertThat(users.getUser(dora.getId()).getFirstName()).isEqualTo("First Dora");
        assertThat(users.getUser(-1)).isNull();
        // getUsers includes the CLOSED user, while getUsersToFilter returns logins and leaves that
        // user out.
        assertThat(users.getUsers()).extracting(SystemUser::getLogin).contains("Dora", "gone");
        assertThat(users.getUsersToFilter()).contains("Dora").doesNotContain("gone");

        // found is reused for update and then for modify, so its changes pile up.
        found.setLastName("Changed");
        found.getRoles().clear();
        found.addRole(viewer);
        // update stores the new last name and replaces the roles with the DTO's set, so EDITOR
        // goes and VIEWER comes, while the preferences stay lang=en.
        users.update(found);
        assertThat(users.getUser(dora.getId())).satisfies(u -> {
            assertThat(u.getLastName()).isEqualTo("Changed");
            assertThat(u.getRoleCodes()).containsExactly("VIEWER");
            assertThat(u.getPreferences()).containsExactly(preference("lang", "en"));
        });

        // A token for the current address, to see what modify does with it.
        users.addActiveResetPasswordToken("Dora@example.com");
        found.setEmail("dora@other.com");
        found.setStatus(UserStatus.SUSPENDED);
        found.addRole(editor);
        found.getPreferences().clear();
        found.getPreferences().add(preference("lang", "pl"));
        // modify writes the e-mail, status, roles and preferences. found still holds VIEWER, so
        // adding EDITOR gives both roles, and lang=en is replaced by lang=pl.
        users.modify(found);
        assertThat(users.getUser(dora.getId())).satisfies(u -> {
            assertThat(u.getEmail()).isEqualTo("dora@other.com");
            assertThat(u.getRoleCodes()).containsExactlyInAnyOrder("VIEWER", "EDITOR");
            assertThat(u.getPreferences()).containsExactly(preference("lang", "pl"));
        });
        // After modify, the token issued for the former address is CLOSED.
        assertThat(users.getPasswordTokenByEmail("Dora@example.com").getStatus()).isEqualTo(ResetPasswordStatus.CLOSED);
    }

    @Test
    void changesAndChecksPassword() {
        SystemUser erik = newUser("erik", UserStatus.ACTIVE);
        users.add(erik, true);
        assertThat(users.isPasswordMatching("secret", users.getUser(erik.getId()))).isTrue();

        // The fourth argument is stored as the password status, which reads back as TO_CHANGE
        // below.
        users.changePassword(erik.getId(), "n3w", true, PasswordStatus.TO_CHANGE);
        SystemUser changed = users.getUser(erik.getId());
        assertThat(users.isPasswordMatching("secret", changed)).isFalse();
        assertThat(users.isPasswordMatching("n3w", changed)).isTrue();
        assertThat(changed.getPasswordStatus()).isEqualTo(PasswordStatus.TO_CHANGE);
        assertThat(users.isPasswordMatching("plain", changed)).isFalse();
        // {bcrypt} is the id that Spring's delegating password encoder puts in front of the hash.
        assertThat(users.passwordEncode("plain")).startsWith("{bcrypt}");
    }

    @Test
    void issuesResetPasswordTokens() {
        SystemUser fay = newUser("fay", UserStatus.ACTIVE);
        users.add(fay, true);

        users.addOrUpdateResetPasswordToken("fay@example.com", ResetPasswordMailType.NEW_ACCOUNT);
        ResetPasswordToken fresh = users.getPasswordTokenByEmail("fay@example.com");
        assertThat(fresh.getStatus()).isEqualTo(ResetPasswordStatus.NEW);
        assertThat(users.getPasswordTokensByStatus(ResetPasswordStatus.NEW)).extracting(ResetPasswordToken::getEmail).contains("fay@example.com");
        // A NEW token is not yet usable, so looking up the user by it gives null.
        assertThat(users.getUserByPasswordToken(fresh.getToken())).isNull();

        // Activating gives a different 36-character token that resolves to fay.
        String active = users.addActiveResetPasswordToken("fay@example.com");
        assertThat(active).hasSize(36).isNotEqualTo(fresh.getToken());
        assertThat(users.getUserByPasswordToken(active).getLogin()).isEqualTo("fay");
        // An address with no user gets no token, only null.
        assertThat(users.addActiveResetPasswordToken("nobody@example.com")).isNull();

        ResetPasswordToken used = users.getPasswordTokenByEmail("fay@example.com");
        // Closing the token through persistPasswordToken makes it unusable.
        used.setStatus(ResetPasswordStatus.CLOSED);
        users.persistPasswordToken(used);
        assertThat(users.getUserByPasswordToken(active)).isNull();
    }

    @Test
    void assignsAndRemovesRoleForSeveralUsers() {
        SystemRole auditor = role("AUDITOR", "PAR_R_ALL");
        SystemUser gus = newUser("gus", UserStatus.ACTIVE);
        SystemUser hal = newUser("hal", UserStatus.ACTIVE);
        // hal already holds KEEPER, which shows that adding and removing AUDITOR leaves other
        // roles alone.
        hal.addRole(role("KEEPER", "PAR_R"));
        users.add(gus, true);
        users.add(hal, true);

        users.addRoleToUsers(List.of(gus, hal), auditor);
        assertThat(users.getUser(gus.getId()).getRoleCodes()).containsExactly("AUDITOR");
        assertThat(users.getUser(hal.getId()).getRoleCodes()).containsExactlyInAnyOrder("AUDITOR", "KEEPER");

        users.removeRoleFromUsers(List.of(gus, hal), auditor);
        assertThat(users.getUser(gus.getId()).getRoleCodes()).isEmpty();
        assertThat(users.getUser(hal.getId()).getRoleCodes()).containsExactly("KEEPER");
    }

    @Test
    void setsChangesAndRemovesPreference() {
        SystemUser ida = newUser("ida", UserStatus.ACTIVE);
        users.add(ida, true);
        // The cache entry holds preferences as a key-to-value map, which is empty for a new user.
        assertThat(users.getUserCacheEntry("ida").getPreferences()).isEmpty();

        users.modifyOrCreateSystemUserPreference("ida", "theme", "dark");
        assertThat(prefs(ida)).containsExactly(preference("theme", "dark"));
        assertThat(users.getUserCacheEntry("ida").getPreferences()).isEqualTo(Map.of("theme", "dark"));

        // Key and value are trimmed, so " theme " updates the existing theme row to light instead
        // of adding a second row.
        users.modifyOrCreateSystemUserPreference("ida", " theme ", " light ");
        assertThat(prefs(ida)).containsExactly(preference("theme", "light"));
        assertThat(users.getUserCacheEntry("ida").getPreferences()).isEqualTo(Map.of("theme", "light"));

        // Removal returns the user it acted on; the third argument is null here.
        assertThat(users.removeSystemUserPreference("ida", "theme", null).getLogin()).isEqualTo("ida");
        assertThat(prefs(ida)).isEmpty();
        assertThat(users.getUserCacheEntry("ida").getPreferences()).isEmpty();

        users.modifyOrCreateSystemUserPreference("ida", " font ", " mono ");
        // A null value is stored as a preference but left out of the cache map, so the map holds
        // only font=mono.
        users.modifyOrCreateSystemUserPreference("ida", "size", null);
        assertThat(prefs(ida)).containsExactlyInAnyOrder(preference("font", "mono"), preference("size", null));
        assertThat(users.getUserCacheEntry("ida").getPreferences()).isEqualTo(Map.of("font", "mono"));
        // An unknown login gets null rather than an exception.
        assertThat(users.modifyOrCreateSystemUserPreference("nobody", "theme", "dark")).isNull();
    }

    @Test
    void importsUser() {
        SystemUser imported = newUser("jan", UserStatus.ACTIVE);
        // The {noop} id marks the password as already encoded as plain text, so once imported the
        // raw text first matches.
        imported.setPassword("{noop}first");
        users.importUser(imported);
        SystemUser stored = users.getUserByLogin("jan");
        assertThat(users.isPasswordMatching("first", stored)).isTrue();

        SystemUser again = newUser("jan", UserStatus.ACTIVE);
        again.setPassword("{noop}second");
        again.setLastName("Imported");
        // Importing the same login again updates that user, keeping the id and taking the new last
        // name and password.
        users.importUser(again);
        SystemUser updated = users.getUserByLogin("jan");
        assertThat(updated.getId()).isEqualTo(stored.getId());
        assertThat(updated.getLastName()).isEqualTo("Imported");
        assertThat(users.isPasswordMatching("second", updated)).isTrue();
    }

    @Test
    void captionsUserStatus() {
        // The captions come from toString, in the declaration order of the four constants.
        assertThat(UserStatus.values()).extracting(UserStatus::toString)
                .containsExactly("New (not activated)", "Active", "Blocked", "Closed");
    }

    /**
     * Reloads the user, so the assertions see the stored preferences and not the DTO's.
     */
    private Set<SystemUserPreference> prefs(SystemUser user) {
        return users.getUser(user.getId()).getPreferences();
    }

    private SystemRole role(String code, String... rights) {
        SystemRoleJPA role = new SystemRoleJPA();
        role.setCode(code);
        role.setRights(Set.of(rights));
        // Saved straight through the repository, then read back through the role service, so the
        // tests get the service's DTO, which is equal by code.
        roleDao.save(role);
        return roles.getRoleByCode(code);
    }

    /**
     * No id is set, and since the DTO is equal by key and value it matches a stored preference
     * whatever its id.
     */
    private static SystemUserPreference preference(String key, String value) {
        SystemUserPreference pref = new SystemUserPreference();
        pref.setKey(key);
        pref.setValue(value);
        return pref;
    }
}
