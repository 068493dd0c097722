/*
 * Base for Spring Boot tests without a web environment. loginAs creates the user if needed, loads
 * it through the application's UserDetailsService and sets it as the authentication of the
 * SecurityContextHolder. The context is cleared after each test, so every test starts logged out.
 * Users stay in the database between tests, so a login keeps the rights it was first created with.
 */
package pl.dormezo.mpp;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;

import pl.dormezo.hyperon.common.security.SystemRoleManagementService;
import pl.dormezo.hyperon.common.security.UserManagementService;
import pl.dormezo.hyperon.common.security.dao.SystemRoleDao;
import pl.dormezo.hyperon.common.security.domain.SystemRoleJPA;
import pl.dormezo.hyperon.common.security.domain.UserStatus;
import pl.dormezo.hyperon.common.security.dto.SystemUser;

/**
 * A test in the Spring context of 004_mpp's configuration, with users logged in as the program
 * logs them in: an MppUserDetails loaded from the database.
 */
@SpringBootTest(classes = MppTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
public abstract class MppServiceTest {

    @Autowired
    private UserManagementService users;
    @Autowired
    private SystemRoleManagementService roles;
    @Autowired
    private SystemRoleDao roleDao;
    @Autowired
    private UserDetailsService userDetailsService;

    @AfterEach
    protected void logout() {
        // The security context is held per thread, so clearing it keeps one test's login from
        // reaching the next.
        SecurityContextHolder.clearContext();
    }

    /**
     * Creates the user, once, with a role of these rights.
     */
    protected void addUser(String login, String... rights) {
        // An existing login returns early, so rights passed in later calls for that login are
        // ignored.
        if (users.getUserByLogin(login) != null) {
            return;
        }
        SystemRoleJPA role = new SystemRoleJPA();
        // Each user gets its own role. For example, "profileReader" gets "ROLE_profileReader"
        // holding PRF_R_SEEN1.
        role.setCode("ROLE_" + login);
        role.setRights(Set.of(rights));
        roleDao.save(role);
        SystemUser user = new SystemUser();
        user.setLogin(login);
        user.setPassword("secret");
        user.setFirstName(login);
        user.setLastName(login);
        user.setEmail(login + "@example.com");
        user.setStatus(UserStatus.ACTIVE);
        // The role is read back by its code, so it must be saved first.
        user.addRole(roles.getRoleByCode(role.getCode()));
        users.add(user, true);
    }

    protected void loginAs(String login, String... rights) {
        addUser(login, rights);
        // Loading through the service gives the principal the same type and authorities as a real
        // login. The three-argument token is created already authenticated.
        UserDetails details = userDetailsService.loadUserByUsername(login);
        SecurityContextHolder.getContext()
                .setAuthentication(new UsernamePasswordAuthenticationToken(details, null, details.getAuthorities()));
    }
}
