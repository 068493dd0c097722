package io.oblevik.runtime.dev;

import io.oblevik.runtime.dev.perspective.RuntimeSession;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Cached work session of a user; a null session means the user has no open session.
 */
@Getter
@ToString
@RequiredArgsConstructor
class SessionHolder {

    private final String username;
    private final RuntimeSession session;

}
