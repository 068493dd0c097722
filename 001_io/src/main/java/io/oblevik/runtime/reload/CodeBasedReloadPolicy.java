/*
 * Allows reload only for codes in a fixed set, ignoring region and version; hotswap stays off
 * through the interface default.
 */
package io.oblevik.runtime.reload;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CodeBasedReloadPolicy implements ReloadPolicy {

    private final Set<String> codes;

    public CodeBasedReloadPolicy(List<String> codes) {
        // Copying into a set drops duplicates and gives constant-time lookups.
        this.codes = new HashSet<>(codes);
        log.info("created code-based reload policy with codes: {}", codes);
    }

    @Override
    public boolean eligibleForReload(String code, String region, String version) {
        return codes.contains(code);
    }
}
