/*
 * Manages system users, their roles and preferences, and reset-password tokens, turning JPA
 * entities into DTOs through the mappers and hashing passwords with the injected encoder. Reads
 * run in read-only transactions, and writes run in read-write ones that rely on managed entities
 * being written at commit or on explicit saves and flushes. Preference writes also update the
 * users cache so cached entries match the database. When update or modify leaves a user in a
 * status other than ACTIVE or NEW_UNACTIVATED, the reset token for the user's previous email is
 * closed. importUser chooses between add and modify plus changePassword, depending on whether the
 * login already exists and whether anything changed.
 */
package pl.dormezo.hyperon.common.security;

import io.oblevik.runtime.exception.OblevikIllegalStateException;

import jakarta.annotation.Nullable;
import jakarta.persistence.EntityManager;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.common.security.cache.UserCacheEntry;
import pl.dormezo.hyperon.common.security.cache.UsersCacheManager;
import pl.dormezo.hyperon.common.security.dao.ResetPasswordDao;
import pl.dormezo.hyperon.common.security.dao.SystemUserPreferenceJPADao;
import pl.dormezo.hyperon.common.security.dao.UserManagementDao;
import pl.dormezo.hyperon.common.security.domain.PasswordStatus;
import pl.dormezo.hyperon.common.security.domain.ResetPasswordMailType;
import pl.dormezo.hyperon.common.security.domain.ResetPasswordStatus;
import pl.dormezo.hyperon.common.security.domain.ResetPasswordToken;
import pl.dormezo.hyperon.common.security.domain.SystemRoleJPA;
import pl.dormezo.hyperon.common.security.domain.SystemUserJPA;
import pl.dormezo.hyperon.common.security.domain.SystemUserPreferenceJPA;
import pl.dormezo.hyperon.common.security.domain.UserStatus;
import pl.dormezo.hyperon.common.security.dto.SystemRole;
import pl.dormezo.hyperon.common.security.dto.SystemUser;
import pl.dormezo.hyperon.common.security.dto.SystemUserPreference;

/**
 * Service for user management
 *
 */
@Service
@RequiredArgsConstructor
public class UserManagementServiceImpl implements UserManagementService {

    private static final Logger log = LoggerFactory.getLogger(UserManagementServiceImpl.class);

    private final UserManagementDao dao;
    private final SystemUserPreferenceJPADao prefDao;
    private final ResetPasswordDao resetPasswordDao;
    /**
     * Kept in step with preference writes: updates reload the user's preferences, and creates add
     * the single new entry.
     */
    private final UsersCacheManager userCache;
    private final UserManagementMappers userManagementMappers;
    private final SystemRoleManagementService systemRoleManagementService;
    private final PasswordEncoder passwordEncoder;
    private final EntityManager entityManager;

    /**
     * @return all users
     */
    @Override
    @Transactional(readOnly = true)
    public List<SystemUser> getUsers() {
        log.debug("fetching all users");
        // The mapping runs inside the read-only transaction, so any lazy associations the mapper
        // reads can still be loaded.
        return dao.findAll().stream().map(userManagementMappers::fullUserToDto).collect(Collectors.toList());
    }

    /**
     * @param login - user login string
     * @return system user with login
     */
    @Override
    @Transactional(readOnly = true)
    public SystemUser getUserByLogin(String login) {
        SystemUserJPA user = dao.findByLogin(login);
        return convertUser(user);
    }

    /**
     * @param login - user login string - case insensitive
     * @return optional system user
     */
    @Override
    @Transactional(readOnly = true)
    public Optional<SystemUser> getUserByLoginWithIgnoreCase(String login) {
        // The login is lowercased before the lookup, so a null login throws NullPointerException
        // and no null check is reached.
        Optional<SystemUserJPA> user = dao.findByLoginWithIgnoreCase(login.toLowerCase());
        return user.map(this::convertUser);
    }

    @Override
    @Transactional(readOnly = true)
    public SystemUser getUserByEmail(String email) {
        // The DAO always receives the lowercased email, so "A@X" and "a@x" look up the same value;
        // a null email throws NullPointerException.
        SystemUserJPA user = dao.findByEmail(email.toLowerCase());
        return convertUser(user);
    }

    /**
     * Returns null for a missing user. Calling next() on the first element of the preferences and
     * roles makes both collections load while the transaction is open, before the full DTO mapping
     * reads them.
     */
    private SystemUser convertUser(SystemUserJPA user) {
        if (user == null) {
            return null;
        }
        if (!user.getPreferences().isEmpty()) {
            user.getPreferences().iterator().next();
        }
        if (!user.getRoles().isEmpty()) {
            user.getRoles().iterator().next();
        }
        log.debug("user fetched: {} ({})", user.getLogin(), user.getId());
        return userManagementMappers.fullUserToDto(user);
    }

    @Override
    public Optional<SystemUser> getUserByLoginCommonData(String login) {
        // Not transactional and mapped with simpleUserToDto rather than the full mapping; an
        // unknown login gives an empty Optional, which the preference methods turn into a null
        // result.
        return Optional.ofNullable(dao.findByLogin(login))
            .map(user -> {
                log.debug("user fetched: {} ({})", user.getLogin(), user.getId());
                return userManagementMappers.simpleUserToDto(user);
            });
    }

    @Override
    public String passwordEncode(String plainText) {
        return passwordEncoder.encode(plainText);
    }

    @Override
    public boolean isPasswordMatching(String plainText, SystemUser user) {
        // The user's stored password must already be in the encoder's encoded form, because
        // matches compares the raw text against an encoded value.
        return passwordEncoder.matches(plainText, user.getPassword());
    }

    @Override
    @Transactional
    public void add(SystemUser dto, boolean encodePassword) {
        log.info("creating user: {}", dto.getLogin());
        SystemUserJPA newUser = userManagementMappers.fullUserToModel(dto);
        newUser.setCreateDate(new Date());
        if(newUser.getStatus() == null) {
            newUser.setStatus(UserStatus.ACTIVE);
        }
        if (encodePassword) {
            newUser.setPassword(passwordEncoder.encode(dto.getPassword()));
        }
        dao.save(newUser);
        // The generated id, the create date and the resolved status are written back into the
        // caller's DTO so it reflects the stored row.
        dto.setId(newUser.getId());
        dto.setCreateDate(newUser.getCreateDate());
        dto.setStatus(newUser.getStatus());
        // The flush runs the insert within this call, so database errors surface here instead of
        // at commit.
        entityManager.flush();
    }

    @Override
    @Transactional
    public void update(SystemUser dto) {
        log.info("updating user: {}", dto);
        // Throws OblevikIllegalStateException if the id is unknown. There is no save call: changes
        // to the managed entity are written at commit, and the password and create date are left
        // untouched.
        SystemUserJPA curr = getSystemUser(dto.getId());
        // The email is captured before it is overwritten, so the token that may be closed belongs
        // to the old address.
        String previousEmail = curr.getEmail();
        curr.setLogin(dto.getLogin());
        curr.setFirstName(dto.getFirstName());
        curr.setLastName(dto.getLastName());
        curr.setEmail(dto.getEmail());
        curr.setStatus(dto.getStatus());
        curr.setExternallyManaged(dto.isExternallyManaged());
        // Roles and preferences are replaced wholesale by the DTO's lists, so an empty list in the
        // DTO removes them all.
        curr.getRoles().clear();
        dto.getRoles().forEach(role -> curr.addRole(userManagementMappers.simpleRoleToModel(role)));
        curr.getPreferences().clear();
        dto.getPreferences().forEach(pref -> curr.addPreference(userManagementMappers.simplePreferenceToModel(pref)));
        closeResetPasswordTokenIfNeeded(previousEmail, dto.getStatus());
    }

    @Override
    @Transactional
    public void modify(SystemUser dto) {
        log.info("modifying user: {} id: {}", dto.getLogin(), dto.getId());
        SystemUserJPA model = getSystemUser(dto.getId());
        String previousEmail = model.getEmail();
        model.setLogin(dto.getLogin());
        model.setFirstName(dto.getFirstName());
        model.setLastName(dto.getLastName());
        model.setEmail(dto.getEmail());
        // Unlike update, this also copies the create date from the DTO, so callers must supply it,
        // as importUser does.
        model.setCreateDate(dto.getCreateDate());
        model.setStatus(dto.getStatus());
        model.setExternallyManaged(dto.isExternallyManaged());
        model.getRoles().clear();
        // The flush writes the cleared roles to the database before the DTO's roles are added
        // back.
        entityManager.flush();
        model.onUpdate();
        for (SystemRole role : dto.getRoles()) {
            model.addRole(userManagementMappers.simpleRoleToModel(role));
        }
        model.getPreferences().clear();
        for (SystemUserPreference preference: dto.getPreferences()) {
            model.addPreference(userManagementMappers.simplePreferenceToModel(preference));
        }
        dao.save(model);
        closeResetPasswordTokenIfNeeded(previousEmail, dto.getStatus());
    }

    @Override
    @Transactional(readOnly = true)
    public SystemUser getUser(Integer id) {
        log.debug("user for id: {}", id);
        // Returns null instead of throwing when the id is unknown.
        return dao.findById(id).map(userManagementMappers::fullUserToDto).orElse(null);
    }

    @Override
    @Transactional
    public void changePassword(Integer userId, String newPassword, boolean encode, PasswordStatus passwordStatus) {
        log.info("changing password for user with id: {}", userId);
        SystemUserJPA model = getSystemUser(userId);
        model.setPasswordStatus(passwordStatus);
        if (encode) {
            model.setPassword(passwordEncoder.encode(newPassword));
        } else {
            model.setPassword(newPassword);
        }
    }

    /**
     * Public but not part of the interface, and not transactional itself; callers run inside their
     * own transaction so the returned entity stays managed.
     */
    public SystemUserJPA getSystemUser(Integer userId) {
        return dao.findById(userId).orElseThrow(() -> new OblevikIllegalStateException("Missing system user with id: " + userId));
    }

    @Override
    @Transactional
    public void addOrUpdateResetPasswordToken(String userEmail, ResetPasswordMailType mailType) {
        log.info("adding or updating password token for email: {}", userEmail);
        // Stores the token with status NEW; the generated token value is not returned.
        addOrUpdateResetPasswordToken(userEmail, ResetPasswordStatus.NEW, mailType);
    }

    @Override
    @Transactional
    @Nullable
    public String addActiveResetPasswordToken(String userEmail) {
        // No token is created for an unknown email, and the caller receives null; otherwise the
        // new token is stored with status ACTIVE.
        SystemUser userByEmail = getUserByEmail(userEmail);
        if (userByEmail != null) {
            log.info("adding or updating password active token for email: {}", userEmail);
            return addOrUpdateResetPasswordToken(userEmail, ResetPasswordStatus.ACTIVE, ResetPasswordMailType.RESET_PASSWORD);
        }
        return null;
    }

    /**
     * Keeps at most one token per email: an existing token is reused and given a fresh value, so
     * the previous value no longer matches it. For example, a CLOSED token for the same email
     * becomes ACTIVE with a new UUID.
     */
    private String addOrUpdateResetPasswordToken(String userEmail, ResetPasswordStatus status, ResetPasswordMailType mailType) {
        ResetPasswordToken token = resetPasswordDao.findByEmail(userEmail);
        if (token == null) {
            log.debug("token not found - creating new token for email: {}", userEmail);
            token = new ResetPasswordToken();
            token.setEmail(userEmail);
        }
        token.setToken(generateToken());
        token.setStatus(status);
        token.setEmailType(mailType);
        resetPasswordDao.save(token);
        return token.getToken();
    }

    private String generateToken() {
        // A random UUID in its 36-character string form.
        return UUID.randomUUID().toString();
    }

    @Override
    @Transactional(readOnly = true)
    public ResetPasswordToken getPasswordTokenByEmail(String email) {
        log.debug("getting token for email: {}", email);
        return resetPasswordDao.findByEmail(email);
    }

    @Override
    @Transactional(readOnly = true)
    public SystemUser getUserByPasswordToken(String token) {
        // Only ACTIVE tokens resolve to a user; NEW or CLOSED tokens, and unknown ones, give null.
        ResetPasswordToken passwordToken = resetPasswordDao.findByTokenAndStatus(token, ResetPasswordStatus.ACTIVE);
        return passwordToken == null ? null : getUserByEmail(passwordToken.getEmail());
    }

    @Override
    @Transactional
    public void persistPasswordToken(ResetPasswordToken token) {
        log.info("saving password token for email: {}", token.getEmail());
        resetPasswordDao.save(token);
    }

    @Override
    @Transactional
    public void removeRoleFromUsers(List<SystemUser> users, SystemRole role) {
        log.info("removing role {} from {} users", role.getCode(), users.size());
        // The role is reloaded by its code and mapped fully, and removal from each user's role
        // collection relies on SystemRoleJPA equality with that mapped instance.
        SystemRole systemRoleFromDB = systemRoleManagementService.getRoleByCode(role.getCode());
        SystemRoleJPA roleJPA = userManagementMappers.complexRoleToModel(systemRoleFromDB);

        Collection<SystemUserJPA> usersFromBase = refreshUsers(users);
        for (SystemUserJPA nextUser : usersFromBase) {
            nextUser.getRoles().remove(roleJPA);
            nextUser.onUpdate();
        }
        dao.saveAll(usersFromBase);
    }

    private Collection<SystemUserJPA> refreshUsers(List<SystemUser> users) {
        // Ids that match no row are simply missing from the result; an empty list yields an empty
        // collection.
        List<Integer> usersIds = users.stream().map(SystemUser::getId).collect(Collectors.toList());
        Collection<SystemUserJPA> ret = dao.findAllById(usersIds);
        log.debug("found {} users", ret.size());
        return ret;
    }

    @Override
    @Transactional
    public void addRoleToUsers(List<SystemUser> users, SystemRole role) {
        log.info("adding role {} to {} users", role.getCode(), users.size());
        // Unlike removal, the role is mapped straight from the argument without reloading. Each
        // user is saved and flushed one at a time.
        SystemRoleJPA roleJPA = userManagementMappers.complexRoleToModel(role);
        refreshUsers(users).forEach(user -> {
            user.addRole(roleJPA);
            user.onUpdate();
            dao.saveAndFlush(user);
        });
    }

    @Override
    @Transactional(readOnly = true)
    public List<ResetPasswordToken> getPasswordTokensByStatus(ResetPasswordStatus status) {
        log.trace("fetching password tokens for status {}", status);
        List<ResetPasswordToken> ret = resetPasswordDao.findAllByStatus(status);
        log.trace("found {} password tokens for status {}", ret.size(), status);
        return ret;
    }

    @Override
    @Transactional
    public SystemUser modifyOrCreateSystemUserPreference(String login, String userPreference, String value) {
        return getUserByLoginCommonData(login)
            .map(user -> modifyOrCreateSystemUserPreference(user, userPreference, value))
            .orElse(null);
    }

    @Override
    @Transactional
    public SystemUser modifyOrCreateSystemUserPreference(SystemUser user, String userPreference, String value) {
        if (user != null) {
            // The key is trimmed for both lookup and update. StringUtils.trim returns null for a
            // null value on both the update and the create path.
            boolean found = !prefDao.findValue(user.getId(), userPreference.trim()).isEmpty();
            if (!found) {
                createNewPreference(user, userPreference, value);
            } else {
                prefDao.updateValue(user.getId(), userPreference.trim(), StringUtils.trim(value));
                // Only the update path reloads the user's preferences from the store; the create
                // path adds the single entry to the cache instead.
                userCache.reloadPreferences(user.getLogin());
            }
        } else {
            log.warn("user is null - aborting");
        }
        return user;
    }

    private void createNewPreference(SystemUser user, String userPreference, String value) {
        log.debug("creating new preference {} with value {} for user {}", userPreference, value, user.getLogin());
        SystemUserPreferenceJPA pref = new SystemUserPreferenceJPA();
        pref.setKey(userPreference.trim());
        pref.setValue(StringUtils.trim(value));
        // A stub entity carrying only the id links the preference to the existing user without
        // loading that user.
        SystemUserJPA userJPA = new SystemUserJPA();
        userJPA.setId(user.getId());
        pref.setUser(userJPA);
        prefDao.save(pref);
        // The cache receives the same trimmed key and value that were saved.
        userCache.addPreference(user.getLogin(), pref.getKey(), pref.getValue());
    }

    @Override
    @Transactional
    public void importUser(SystemUser newUser) {
        log.debug("enter importUser({})", newUser);
        // The lookup uses the exact login and no case folding.
        SystemUserJPA oldUser = dao.findByLogin(newUser.getLogin());
        if (oldUser == null) {
            log.debug("Adding imported user {}", newUser);
            // The imported password is stored without encoding, so it must already be in encoded
            // form.
            add(newUser, false);
        } else {
            if (! newUser.nothingChanged(userManagementMappers.fullUserToDto(oldUser))) {
                // Copying the id and create date makes modify target the existing row and keep its
                // original create date.
                newUser.setId(oldUser.getId());
                newUser.setCreateDate(oldUser.getCreateDate());
                modify(newUser);
                // modify never touches the password, so the password is compared separately and
                // stored unencoded only when it differs.
                if (!oldUser.getPassword().equals(newUser.getPassword())) {
                    changePassword(oldUser.getId(), newUser.getPassword(), false, PasswordStatus.SET);
                }
                log.debug("Updating imported user {}", newUser);
            } else {
                log.debug("No changes for imported user {}", newUser);
            }
        }
    }

    /** Logins of active users. */
    @Override
    public List<String> getUsersToFilter() {
        // Not transactional; only users with ACTIVE status are listed.
        return dao.getLogins(UserStatus.ACTIVE);
    }

    /**
     * Removes preference if preference existed.
     *
     * @param username for which user
     * @param propertyKey property key
     * @param value not used
     * @return system user for which preference was removed
     */
    @Override
    @Transactional
    public SystemUser removeSystemUserPreference(String username, String propertyKey, String value) {
        return getUserByLoginCommonData(username)
            .map(user -> {
                removeUserPreference(user, username, propertyKey);
                return user;
            })
            .orElse(null);
    }

    private void removeUserPreference(SystemUser user, String username, String propertyKey) {
        // Unlike modifyOrCreateSystemUserPreference, the key is not trimmed here, so it must match
        // the stored key exactly.
        boolean found = !prefDao.findValue(user.getId(), propertyKey).isEmpty();
        if (found) {
            log.debug("removing preference {} for user {}", propertyKey, user.getLogin());
            prefDao.removePreference(user.getId(), propertyKey);
            // The cache is reloaded under the username that was passed in, which is the same login
            // used to find the user.
            userCache.reloadPreferences(username);
        }
    }

    @Override
    public UserCacheEntry getUserCacheEntry(String login) {
        // Reads only from the cache, with no database access.
        return userCache.getUserCacheEntry(login);
    }

    private void closeResetPasswordTokenIfNeeded(String email, UserStatus status) {
        // Example: a null status is neither ACTIVE nor NEW_UNACTIVATED, so a token for a non-null
        // previous email gets closed. A token that is already CLOSED is not saved again.
        if (email != null && status != UserStatus.ACTIVE && status != UserStatus.NEW_UNACTIVATED) {
            ResetPasswordToken token = resetPasswordDao.findByEmail(email);
            if (token != null && token.getStatus() != ResetPasswordStatus.CLOSED) {
                token.setStatus(ResetPasswordStatus.CLOSED);
                resetPasswordDao.save(token);
            }
        }
    }
}
