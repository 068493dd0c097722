/*
 * Supplies a fixed username, set through the generated all-arguments constructor, as the current
 * user session.
 */
package io.oblevik.runtime.dev;

import io.oblevik.runtime.core.domain.MpUserSessionProvider;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class DevModeUserProvider implements MpUserSessionProvider {
    private final String username;

    @Override
    public String getUsername() {
        return username;
    }
}
