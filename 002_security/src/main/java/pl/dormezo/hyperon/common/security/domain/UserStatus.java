/*
 * Account states of a system user, each holding a caption resolved from a message key when the
 * enum loads; toString returns that caption instead of the constant name.
 */
package pl.dormezo.hyperon.common.security.domain;

import static pl.dormezo.hyperon.common.utils.Messages.message;

public enum UserStatus {

    NEW_UNACTIVATED(message("domain.systemUser.status.newUnactivated")),
    ACTIVE(message("domain.systemUser.status.active")),
    SUSPENDED(message("domain.systemUser.status.blocked")),
    CLOSED(message("domain.systemUser.status.closed"));

    private String caption;


    UserStatus(String caption) {
        this.caption = caption;
    }

    @Override
    public String toString() {
        return caption;
    }

}
