/*
 * Wires up login checking. The password encoder and the UserDetailsService bean go into a
 * DaoAuthenticationProvider. Its ProviderManager is handed to AccessGateway, together with the
 * login event service, the bound login settings and the session registry. The Active Directory
 * mapper gets the user and role services, the user cache and its validator.
 */
package pl.dormezo.hyperon.common.security.configuration;

import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.session.SessionRegistryImpl;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.DelegatingPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

import pl.dormezo.hyperon.common.security.AccessGateway;
import pl.dormezo.hyperon.common.security.LoginConfiguration;
import pl.dormezo.hyperon.common.security.LoginEventService;
import pl.dormezo.hyperon.common.security.SystemRoleManagementService;
import pl.dormezo.hyperon.common.security.UserManagementService;
import pl.dormezo.hyperon.common.security.activedirectory.ActiveDirectoryUserDetailsMapper;
import pl.dormezo.hyperon.common.security.activedirectory.ActiveDirectoryUserDetailsValidator;
import pl.dormezo.hyperon.common.security.cache.UsersCacheManager;

/**
 * The beans of users, roles and login: the services and mappers of pl.dormezo.hyperon.common.security,
 * JPA over its entities and repositories, and the beans below, which no class declares itself.
 * The tables come from pl/dormezo/hyperon/common/security/sql/schema.sql; the login limits from
 * the settings hyperon.security.login.max-login-attempts and hyperon.security.login.cool-down
 * (minutes).
 */
@Configuration
@ComponentScan("pl.dormezo.hyperon.common.security")
@EntityScan("pl.dormezo.hyperon.common.security.domain")
@EnableJpaRepositories("pl.dormezo.hyperon.common.security.dao")
public class HyperonSecurityConfiguration {

    @Bean
    public PasswordEncoder passwordEncoder() {
        // The cast holds because the factory returns a DelegatingPasswordEncoder; new passwords
        // are encoded as bcrypt and stored with a {bcrypt} prefix.
        DelegatingPasswordEncoder encoder = (DelegatingPasswordEncoder) PasswordEncoderFactories.createDelegatingPasswordEncoder();
        // A user with no local password (external or Active Directory) is refused as a wrong password is.
        encoder.setDefaultPasswordEncoderForMatches(new BCryptPasswordEncoder());
        // Stored values with no {id} prefix are matched with bcrypt instead of making matches
        // throw IllegalArgumentException.
        return encoder;
    }

    @Bean
    public SessionRegistry sessionRegistry() {
        // SessionRegistryImpl keeps sessions in memory, so each node knows only its own.
        return new SessionRegistryImpl();
    }

    /**
     * Relaxed binding maps max-login-attempts and cool-down onto the setters; an absent setting
     * keeps the defaults 5 and 15.
     */
    @Bean
    @ConfigurationProperties("hyperon.security.login")
    public LoginConfiguration loginConfiguration() {
        return new LoginConfiguration();
    }

    @Bean
    public AuthenticationManager authenticationManager(UserDetailsService userDetailsService, PasswordEncoder passwordEncoder) {
        // The provider checks the account flags before the password, so a SUSPENDED user, which
        // MppUserDetails marks locked, gets LockedException whatever password was typed. By
        // default an unknown login is reported as bad credentials.
        DaoAuthenticationProvider provider = new DaoAuthenticationProvider(userDetailsService);
        provider.setPasswordEncoder(passwordEncoder);
        // With one provider and no parent, that provider's failure is the final answer.
        return new ProviderManager(provider);
    }

    @Bean
    public AccessGateway accessGateway(AuthenticationManager authenticationManager, UserDetailsService userDetailsService,
                                       LoginEventService loginEventService, LoginConfiguration loginConfiguration,
                                       SessionRegistry sessionRegistry) {
        // AccessGateway gets the manager built above, so its logins use the encoder and flag
        // checks set here.
        return new AccessGateway(authenticationManager, userDetailsService, loginEventService, loginConfiguration, sessionRegistry);
    }

    @Bean
    public ActiveDirectoryUserDetailsMapper activeDirectoryUserDetailsMapper(UserManagementService userService,
                                                                             SystemRoleManagementService roleService,
                                                                             UsersCacheManager userCache,
                                                                             ActiveDirectoryUserDetailsValidator validator) {
        return new ActiveDirectoryUserDetailsMapper(userService, roleService, userCache, validator);
    }
}
