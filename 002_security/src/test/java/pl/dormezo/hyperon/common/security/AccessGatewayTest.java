/*
 * Integration tests that log users in through AccessGateway on a full Spring context without a web
 * server, then check the current user, the session registry, the stored login events and the right
 * checks. Each test first binds a mock HTTP request to the thread, so the gateway has a session to
 * use. Afterwards the test unbinds it and clears the security context, so the next test starts
 * logged out. Nothing rolls back, so each test uses its own logins and role codes.
 */
package pl.dormezo.hyperon.common.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import pl.dormezo.hyperon.common.security.dao.LoginEventDao;
import pl.dormezo.hyperon.common.security.dao.SystemRoleDao;
import pl.dormezo.hyperon.common.security.domain.LoginEvent;
import pl.dormezo.hyperon.common.security.domain.SystemRights;
import pl.dormezo.hyperon.common.security.domain.SystemRoleJPA;
import pl.dormezo.hyperon.common.security.domain.UserStatus;
import pl.dormezo.hyperon.common.security.dto.SystemUser;
import pl.dormezo.hyperon.common.utils.LoginHelper;

/**
 * Logging in through AccessGateway inside an HTTP request, and the right checks of the user then
 * logged in.
 */
@SpringBootTest(classes = SecurityTestConfiguration.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
class AccessGatewayTest {

    @Autowired
    private AccessGateway gateway;
    @Autowired
    private UserManagementService users;
    @Autowired
    private SystemRoleManagementService roles;
    @Autowired
    private SystemRightService rightService;
    @Autowired
    private AccessByProfileService profileAccess;
    @Autowired
    private SystemRoleDao roleDao;
    @Autowired
    private LoginEventDao events;
    @Autowired
    private SessionRegistry sessionRegistry;

    /**
     * Bound to the thread by startRequest, and its session id is what the registry should hold
     * after a login.
     */
    private MockHttpServletRequest request;

    @BeforeEach
    void startRequest() {
        request = new MockHttpServletRequest();
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    @AfterEach
    void endRequest() {
        RequestContextHolder.resetRequestAttributes();
        SecurityContextHolder.clearContext();
    }

    @Test
    void logsInWithPasswordAndLimitsFailedAttempts() {
        SystemUser anna = addUser("anna", UserStatus.ACTIVE);

        // A blank password counts as not filled in, and the event list below shows that it records
        // no event.
        assertThat(gateway.authenticate("anna", " ")).isEqualTo(new AuthResult(false, "Login and password should be filled in"));
        assertThat(gateway.authenticate("anna", "secret")).isEqualTo(new AuthResult(true, "Login and password match"));
        assertThat(LoginHelper.getCurrentUserName()).isEqualTo("anna");
        // The registry is queried with anna's DTO, which is equal by login to any SystemUser named
        // anna. Exactly one session is expected, the mock request's.
        assertThat(sessionRegistry.getAllSessions(anna, false))
                .extracting(s -> s.getSessionId()).containsExactly(request.getSession().getId());

        // Each of the three wrong passwords gets the generic message and a BAD_CREDENTIALS event.
        for (int i = 0; i < 3; i++) {
            assertThat(gateway.authenticate("anna", "wrong")).isEqualTo(new AuthResult(false, "Incorrect login or password"));
        }
        // After three failures even the right password is refused with the lockout text. That
        // refusal adds no event, so the list holds four entries, not five.
        assertThat(gateway.authenticate("anna", "secret"))
                .isEqualTo(new AuthResult(false, "Too many failed login attempts (3). Try again in 1 minutes."));
        assertThat(eventTypes("anna")).containsExactly(LoginEvent.Type.SUCCESS,
                LoginEvent.Type.BAD_CREDENTIALS, LoginEvent.Type.BAD_CREDENTIALS, LoginEvent.Type.BAD_CREDENTIALS);
    }

    @Test
    void refusesPasswordOfUserWithoutOne() {
        SystemUser ext = newUser("ext", UserStatus.ACTIVE);
        // A user stored with a null password, and add gets false here, unlike addUser.
        ext.setPassword(null);
        users.add(ext, false);

        // Any password is refused with the same message as a wrong one, and the attempt is logged
        // as BAD_CREDENTIALS.
        assertThat(gateway.authenticate("ext", "secret")).isEqualTo(new AuthResult(false, "Incorrect login or password"));
        assertThat(eventTypes("ext")).containsExactly(LoginEvent.Type.BAD_CREDENTIALS);
    }

    @Test
    void refusesSuspendedUserAsInactive() {
        addUser("sam", UserStatus.SUSPENDED);

        // The message is the same as for a wrong password, and only the stored event marks the
        // account as ACCOUNT_INACTIVE. Nobody becomes the current user.
        assertThat(gateway.authenticate("sam", "secret")).isEqualTo(new AuthResult(false, "Incorrect login or password"));
        assertThat(eventTypes("sam")).containsExactly(LoginEvent.Type.ACCOUNT_INACTIVE);
        assertThat(LoginHelper.getCurrentUserName()).isNull();
    }

    @Test
    void logsInWithoutPassword() {
        addUser("bob", UserStatus.ACTIVE);

        // Logs in by login alone, and success still records a SUCCESS event and sets the current
        // user.
        assertThat(gateway.authenticateOmittingPassword("bob")).isEqualTo(new AuthResult(true, "Login and password match"));
        assertThat(LoginHelper.getCurrentUserName()).isEqualTo("bob");
        assertThat(eventTypes("bob")).containsExactly(LoginEvent.Type.SUCCESS);

        // An unknown login gets Unauthorized, not the wrong-password text.
        assertThat(gateway.authenticateOmittingPassword("nobody")).isEqualTo(new AuthResult(false, "Unauthorized"));
    }

    @Test
    void checksRightsOfCurrentUser() {
        // PAR_W_CAT_ + FIN joins the enum's toString to the tag and gives PAR_W_CAT_FIN, while
        // PRF_R_MOTOR is the read right for profile code motor.
        addRole("CHECKER", SystemRights.PAR_R_ALL.name(), SystemRights.PAR_W_CAT_ + "FIN", "PRF_R_MOTOR");
        SystemUser carl = newUser("carl", UserStatus.ACTIVE);
        carl.addRole(roles.getRoleByCode("CHECKER"));
        users.add(carl, true);
        // Nobody is logged in yet, so a right carl will hold is not seen.
        assertThat(UserRoleChecker.hasRight(SystemRights.PAR_R_ALL)).isFalse();

        gateway.authenticateOmittingPassword("carl");

        assertThat(UserRoleChecker.hasRight(SystemRights.PAR_R_ALL)).isTrue();
        // Neither PAR_W nor PAR_W_ALL is held, and adding PAR_R_ALL to the list makes one of them
        // match.
        assertThat(UserRoleChecker.hasAnyRights(List.of(SystemRights.PAR_W, SystemRights.PAR_W_ALL))).isFalse();
        assertThat(UserRoleChecker.hasAnyRights(List.of(SystemRights.PAR_W, SystemRights.PAR_R_ALL))).isTrue();
        assertThat(UserRoleChecker.hasAnyParamReadRight()).isTrue();
        // True through the category right PAR_W_CAT_FIN alone, since the role holds neither PAR_W
        // nor PAR_W_ALL.
        assertThat(UserRoleChecker.hasAnyParamWriteRight()).isTrue();
        assertThat(UserRoleChecker.hasTagWriteRight("FIN")).isTrue();
        assertThat(UserRoleChecker.hasTagWriteRight("HR")).isFalse();
        // The profile code is upper-cased before matching, so motor finds PRF_R_MOTOR while home
        // finds nothing and counts as having no read right.
        assertThat(profileAccess.isNoReadRight("motor")).isFalse();
        assertThat(profileAccess.isNoReadRight("home")).isTrue();

        // An anonymous authentication is ignored, even though it carries the PAR_R_ALL authority.
        SecurityContextHolder.getContext().setAuthentication(
                new AnonymousAuthenticationToken("key", "guest", AuthorityUtils.createAuthorityList("PAR_R_ALL")));
        assertThat(UserRoleChecker.hasRight(SystemRights.PAR_R_ALL)).isFalse();
        // A principal that is a plain string, not the module's user details, makes the check throw
        // IllegalStateException.
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("carl", "pw"));
        assertThatThrownBy(() -> UserRoleChecker.hasRight("PAR_R")).isInstanceOf(IllegalStateException.class);
    }

    @Test
    void keepsProfileRightsInStepWithProfiles() {
        // The role holds the profile right before the profile is registered, so the later rename
        // and delete must also rewrite the role's rights.
        addRole("PROFILES", "PRF_R_TRUCK");
        rightService.addProfileRights("truck");
        assertThat(rightService.isRightsForProfile("TRUCK")).isTrue();

        // Renaming the profile moves the right from PRF_R_TRUCK to PRF_R_LORRY, both in the lookup
        // and in the role that held it.
        rightService.changeProfileRights("truck", "lorry");
        assertThat(rightService.isRightsForProfile("truck")).isFalse();
        assertThat(rightService.isRightsForProfile("lorry")).isTrue();
        assertThat(roles.getRoleByCode("PROFILES").getRights()).containsExactly("PRF_R_LORRY");

        // Deleting removes the right and strips it from the role, which is left with no rights.
        rightService.deleteProfileAccessRights("lorry");
        assertThat(rightService.isRightsForProfile("lorry")).isFalse();
        assertThat(roles.getRoleByCode("PROFILES").getRights()).isEmpty();
    }

    /**
     * Saves through the repository and skips the role service. Set.of makes an immutable set and
     * throws IllegalArgumentException on a duplicate code.
     */
    private SystemRoleJPA addRole(String code, String... rights) {
        SystemRoleJPA role = new SystemRoleJPA();
        role.setCode(code);
        role.setRights(Set.of(rights));
        return roleDao.save(role);
    }

    private SystemUser addUser(String login, UserStatus status) {
        SystemUser user = newUser(login, status);
        users.add(user, true);
        return user;
    }

    static SystemUser newUser(String login, UserStatus status) {
        SystemUser user = new SystemUser();
        user.setLogin(login);
        user.setPassword("secret");
        user.setFirstName("First " + login);
        user.setLastName("Last " + login);
        user.setEmail(login + "@example.com");
        user.setStatus(status);
        return user;
    }

    private List<LoginEvent.Type> eventTypes(String login) {
        // Reads every stored event and filters by login in memory, keeping the order findAll
        // gives.
        return events.findAll().stream().filter(e -> login.equals(e.getLogin())).map(LoginEvent::getType).toList();
    }
}
