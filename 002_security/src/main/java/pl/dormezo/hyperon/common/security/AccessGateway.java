/*
 * Authenticates users either by login and password through Spring's AuthenticationManager or by
 * username alone through the UserDetailsService, storing the resulting Authentication in
 * SecurityContextHolder. Outcomes come back as an AuthResult with a localized message, and
 * authentication exceptions are turned into messages rather than thrown. A LoginAttemptHolder
 * built from LoginConfiguration counts password attempts per login and blocks further tries once
 * the limit is reached; a successful login resets that count. Successes and failures are recorded
 * through LoginEventService, and a successful password login also registers the HTTP session when
 * a SessionRegistry is present.
 */
package pl.dormezo.hyperon.common.security;

import com.google.common.collect.ImmutableSet;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AccountStatusException;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.web.context.request.RequestContextHolder;

import pl.dormezo.hyperon.common.security.activedirectory.exception.EmptyFirstOrLastNameException;
import pl.dormezo.hyperon.common.security.activedirectory.exception.InactiveUserException;
import pl.dormezo.hyperon.common.security.activedirectory.exception.NotUniqueEmailException;
import pl.dormezo.hyperon.common.security.activedirectory.exception.NotUniqueLoginException;
import pl.dormezo.hyperon.common.security.domain.LoginEvent;
import pl.dormezo.hyperon.common.security.dto.SystemUser;
import pl.dormezo.hyperon.common.utils.Messages;

/**
 * Class responsible for handling Spring Security and authenticating user.
 */
public class AccessGateway {
    private static final Logger log = LoggerFactory.getLogger(AccessGateway.class);
    /**
     * The message is resolved once, when the class loads.
     */
    private static final String UNAUTHORIZED_MESSAGE = Messages.message("authorization.unauthorized");
    /**
     * This set both decides whether an exception's own message may be shown to the user and
     * classifies failure events as BAD_CREDENTIALS; matching uses isAssignableFrom, so subclasses
     * of these types also count.
     */
    private static final ImmutableSet<Class<? extends AuthenticationException>> AUTHENTICATION_EXCEPTIONS = ImmutableSet.of(
            BadCredentialsException.class,
            NotUniqueEmailException.class,
            NotUniqueLoginException.class,
            InactiveUserException.class,
            EmptyFirstOrLastNameException.class);

    private final UserDetailsService userDetailsService;
    private final LoginEventService loginService;
    private final LoginAttemptHolder loginAttemptHolder;
    private final SessionRegistry sessionRegistry;
    private final AuthenticationManager authenticationManager;

    public AccessGateway(AuthenticationManager authenticationManager,
                         UserDetailsService userDetailsService,
                         LoginEventService loginService,
                         LoginConfiguration loginConfiguration,
                         SessionRegistry sessionRegistry) {
        this.authenticationManager = authenticationManager;
        this.userDetailsService = userDetailsService;
        this.loginService = loginService;
        // Each gateway builds its own holder, so attempt counts are not shared between instances.
        this.loginAttemptHolder = new LoginAttemptHolder(
                loginConfiguration.getMaxLoginAttempts(),
                loginConfiguration.getCoolDown());
        this.sessionRegistry = sessionRegistry;
    }

    public AuthResult authenticate(String login, String password) {
        log.debug("Authenticate and role check for {}", login);
        // Blank input is rejected before the limit check and before any attempt is counted.
        if (!(StringUtils.isNotBlank(login) && StringUtils.isNotBlank(password))) {
            return new AuthResult(false, Messages.message("authorization.loginAndPasswordShouldBeFilled"));
        }

        // Once the limit is reached, the call returns here without reaching the
        // AuthenticationManager or incrementing the count.
        if (loginAttemptHolder.reachedAttemptsLimit(login)) {
            return createCoolDownAuthResult();
        }

        UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(login, password);
        log.trace("Attempt to authenticate with token {} ", token);
        try {
            // Only AuthenticationException is turned into a failed result; other runtime
            // exceptions propagate to the caller.
            return authenticate(login, token);
        } catch (AuthenticationException e) {
            String message = getAuthExceptionMessage(login, e);
            return new AuthResult(false, message);
        }
    }

    private String getAuthExceptionMessage(String login, AuthenticationException e) {
        // A failure event is recorded first, for known and unknown exceptions alike.
        saveFailureLoginEvent(login, e);
        if (isKnownException(e)) {
            log.info("Authentication failed, reason:{}", e.getMessage());
            // Among known exceptions, bad-credentials failures get the generic incorrect-password
            // text, while others such as a non-unique email pass their own message through.
            return e.getClass().isAssignableFrom(BadCredentialsException.class)
                    ? Messages.message("authorization.incorrectPassword")
                    : e.getMessage();
        } else {
            // Unknown exceptions are logged with their stack trace, and the user sees only the
            // generic incorrect-password text.
            log.warn("Authentication failed", e);
        }
        return Messages.message("authorization.incorrectPassword");
    }

    private AuthResult createCoolDownAuthResult() {
        // The message is filled in with the attempt limit and the cool-down value from the holder.
        return new AuthResult(false, Messages.message("authorization.login.attempt.cooldown",
                loginAttemptHolder.getMaxAttempts(),
                loginAttemptHolder.getFailureCoolDown()));
    }

    private AuthResult authenticate(String login, UsernamePasswordAuthenticationToken token) {
        // The attempt is counted before authenticating, so a failing authenticate leaves it
        // counted; only a success resets it below.
        loginAttemptHolder.incrementAttempt(login);

        Authentication authentication = authenticationManager.authenticate(token);
        // The old context is cleared so nothing from an earlier authentication survives alongside
        // the new one.
        SecurityContextHolder.clearContext();
        SecurityContextHolder.getContext().setAuthentication(authentication);

        // The session id result is discarded here; currentRequestAttributes throws
        // IllegalStateException when no request is bound to the thread.
        RequestContextHolder.currentRequestAttributes().getSessionId();
        Optional<MppUserDetails> userDetails = getCurrentUser();
        // The counter resets even when the principal yields no MppUserDetails, in which case no
        // event or session is recorded.
        loginAttemptHolder.reset(login);
        userDetails.ifPresent(user -> {
            saveSuccessLoginEvent(user.getUser());
            registerNewSession(user);
        });
        return new AuthResult(true, Messages.message("authorization.passwordAndLoginMatch"));
    }

    private Optional<MppUserDetails> getCurrentUser() {
        return UserRoleChecker.currentUser();
    }

    private void registerNewSession(MppUserDetails user) {
        String sessionId = RequestContextHolder.currentRequestAttributes().getSessionId();
        // A null registry simply skips session registration.
        Optional.ofNullable(sessionRegistry)
                .ifPresent(reg -> reg.registerNewSession(sessionId, user.getUser()));
    }

    private boolean isKnownException(AuthenticationException e) {
        Class<? extends AuthenticationException> clazz = e.getClass();
        if (isInstanceOfAuthenticationExceptions(clazz)) {
            return true;
        }
        // Besides the listed types, an exception counts as known when DisabledException is
        // assignable to its class.
        return clazz.isAssignableFrom(DisabledException.class);
    }

    /**
     * No password is checked and no attempt is counted; any exception during loading yields the
     * generic unauthorized result.
     */
    public AuthResult authenticateOmittingPassword(String username) {
        log.debug("Only role checking for {}", username);
        try {
            UserDetails userDetails = userDetailsService.loadUserByUsername(username);
            SecurityContextHolder.clearContext();
            SecurityContextHolder.getContext().setAuthentication(new SimpleAuthentication(userDetails));
            // If no MppUserDetails can be read back from the context, the result is unauthorized.
            return getCurrentUser()
                    .map(user -> authorizeUser(user, username))
                    .orElseGet(() -> new AuthResult(false, UNAUTHORIZED_MESSAGE));
        } catch (Exception e) {
            saveFailureLoginEvent(username, e);
            log.warn("Authentication fail: {}", e.getMessage());
            return new AuthResult(false, UNAUTHORIZED_MESSAGE);
        }
    }

    public AuthResult authorizeUser(MppUserDetails user, String username) {
        try {
            saveSuccessLoginEvent(user.getUser());
            return new AuthResult(true, Messages.message("authorization.passwordAndLoginMatch"));
        } catch (Exception e) {
            saveFailureLoginEvent(username, e);
            log.warn("Authorization failed: {}", e.getMessage());
            return new AuthResult(false, UNAUTHORIZED_MESSAGE);
        }
    }

    private void saveSuccessLoginEvent(SystemUser user) {
        loginService.saveLoginEvent(user, LoginEvent.Type.SUCCESS);
    }

    private void saveFailureLoginEvent(String username, Exception e) {
        try {
            // The user is loaded again to attach the event to it; an unknown username is only
            // logged, so no event is saved.
            MppUserDetails mppUser = (MppUserDetails) userDetailsService.loadUserByUsername(username);
            // AccountStatusException is checked first, so it is recorded as ACCOUNT_INACTIVE even
            // when it also matches a listed type; an exception matching neither records no event.
            if (e instanceof AccountStatusException) {
                loginService.saveLoginEvent(mppUser.getUser(), LoginEvent.Type.ACCOUNT_INACTIVE);
            } else if (isInstanceOfAuthenticationExceptions(e.getClass())) {
                loginService.saveLoginEvent(mppUser.getUser(), LoginEvent.Type.BAD_CREDENTIALS);
            }
        } catch (UsernameNotFoundException ex) {
            log.error("username:{} not found", ex.getMessage());
        }
    }

    private boolean isInstanceOfAuthenticationExceptions(Class<? extends Exception> clazz) {
        return AUTHENTICATION_EXCEPTIONS.stream().anyMatch(e -> e.isAssignableFrom(clazz));
    }

}
