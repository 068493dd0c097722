package io.oblevik.runtime.core.domain;

import java.util.Set;

import lombok.Value;

/**
 * Key of a cached domain tree: the profile (or the session id built from user and profile) and
 * the ids of the region versions the tree was built from.
 */
@Value
public class CacheKey {

    String profile;
    Set<Integer> versionIds;

}
