/*
 * Builds a PreparedLevel from a level definition: the type comes from the injected type
 * repository, the matcher from the matcher map, and a missing match mode or decoder falls back to
 * STANDARD or a new StandardDecoder.
 */
package io.oblevik.runtime.engine.core.prepared;

import io.oblevik.runtime.engine.core.decoder.StandardDecoder;
import io.oblevik.runtime.engine.core.exception.TordeTraException;
import io.oblevik.runtime.engine.core.function.Function;
import io.oblevik.runtime.engine.core.matcher.Matcher;
import io.oblevik.runtime.engine.core.parameter.Level;
import io.oblevik.runtime.engine.core.parameter.MatchMode;
import io.oblevik.runtime.engine.core.repository.MapRepository;
import io.oblevik.runtime.engine.core.type.TypeRepository;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Resolves the type, matcher, level creator and decoder of a level by their names.
 */
@RequiredArgsConstructor
public class BasicLevelPreparer implements LevelPreparer {

    private final TypeRepository types;

    private final MapRepository<Matcher> matchers;

    @Override
    public PreparedLevel prepare(Level level) {
        Matcher matcher = null;
        // A blank or whitespace-only matcher name means exact matching with a null matcher; only a
        // non-blank name that is not registered fails.
        if (StringUtils.isNotBlank(level.getMatcher())) {
            matcher = matchers.get(level.getMatcher());
            if (matcher == null) {
                throw new TordeTraException("UNKNOWN_MATCHER", "Unknown matcher [" + level.getMatcher() + "] of level " + level.getName());
            }
        }
        // the creator is resolved by name on each call, through the level creator interceptor
        Function creator = StringUtils.isNotBlank(level.getLevelCreator()) ? new Function(level.getLevelCreator(), null) : null;
        // With MapTypeRepository, a null type name resolves to string and an unknown one throws
        // UNKNOWN_TYPE, so preparing the level fails here as well.
        return new PreparedLevel(level.getName(), level.isArray(), types.getType(level.getType()), matcher, creator,
                level.getMatchMode() != null ? level.getMatchMode() : MatchMode.STANDARD,
                level.getValueDecoder() != null ? level.getValueDecoder() : new StandardDecoder(),
                level.isReverseMatcher());
    }
}
