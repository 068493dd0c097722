/*
 * Decides whether a user may read or write parameters, functions and domain elements by comparing
 * the user's category rights, taken from the users cache, with the tags on the object. Public
 * checks select the current or named user's read or write right set and delegate to one of two
 * evaluators. One evaluator derives right names from tag lists; the other works on the
 * access-control right names the object already carries. Holders of PAR_R_ALL or PAR_W_ALL pass
 * every check of that mode. Otherwise, access-control tags require their category rights and
 * untagged objects require the basic PAR_R or PAR_W right. The class also lists which tags block a
 * write.
 */
package pl.dormezo.mpp.mp.service.tag;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.common.security.cache.UserCacheEntry;
import pl.dormezo.hyperon.common.security.cache.UsersCacheManager;
import pl.dormezo.hyperon.common.security.domain.SystemRights;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;

@Service
public class TagAccessServiceImpl implements TagAccessService {

    /**
     * Source of every user's read and write category rights; it is the only state and is read on
     * every check.
     */
    private final UsersCacheManager userCache;

    /**
     * Constructor.
     *
     * @param userCache Users cache manager.
     */
    @Autowired
    public TagAccessServiceImpl(UsersCacheManager userCache) {
        this.userCache = userCache;
    }

    @Override
    public boolean checkParReadRight(Collection<TagDto> tags) {
        return checkParReadRight(getCurrentUserAllReadTags(), tags);
    }

    @Override
    public boolean checkParReadRight(ParameterDto parameter) {
        // A null object is denied instead of causing an exception.
        if (parameter == null) {
            return false;
        }

        // Uses the access-control categories carried by the parameter, so a read passes if the
        // user holds any one of them.
        return checkParRight(getCurrentUserAllReadTags(), parameter.getReadAccessControlCategories(), true);
    }

    @Override
    public boolean checkFunReadRight(FunctionDto function) {
        if (function == null) {
            return false;
        }
        return checkParRight(getCurrentUserAllReadTags(), function.getReadAccessControlCategories(), true);
    }

    @Override
    public boolean checkParReadRight(String userLogin, ParameterDto parameter) {
        if (parameter == null) {
            return false;
        }
        return checkParRight(getUserAllReadTags(userLogin), parameter.getReadAccessControlCategories(), true);
    }

    @Override
    public boolean checkFunReadRight(String userLogin, FunctionDto function) {
        if (function == null) {
            return false;
        }
        return checkParRight(getUserAllReadTags(userLogin), function.getReadAccessControlCategories(), true);
    }

    /**
     * This collection-based write check derives the required rights from the tags themselves, so
     * all access-control categories must be held.
     */
    @Override
    public boolean checkParWriteRight(Collection<TagDto> tags) {
        return checkParWriteRight(getCurrentUserAllWriteTags(), tags);
    }

    @Override
    public boolean checkParWriteRight(ParameterDto parameter) {
        if (parameter == null) {
            return false;
        }

        return checkParRight(getCurrentUserAllWriteTags(), parameter.getWriteAccessControlCategories(), false);
    }

    @Override
    public boolean checkFunWriteRight(FunctionDto function) {
        if (function == null) {
            return false;
        }
        return checkParRight(getCurrentUserAllWriteTags(), function.getWriteAccessControlCategories(), false);
    }

    /**
     * The unqualified checkParRight and checkFunRight variants are read checks.
     */
    @Override
    public boolean checkParRight(Collection<TagDto> tags) {
        return checkParReadRight(tags);
    }

    @Override
    public boolean checkParRight(ParameterDto parameter) {
        return checkParReadRight(parameter);
    }

    @Override
    public boolean checkParRight(String userLogin, ParameterDto parameter) {
        return checkParReadRight(userLogin, parameter);
    }

    @Override
    public boolean checkFunRight(String userLogin, FunctionDto function) {
        return checkFunReadRight(userLogin, function);
    }

    /**
     * No null guard precedes getCategories here, so a null parameter raises NullPointerException.
     */
    @Override
    public Collection<TagDto> getUserMissingParWriteRights(ParameterDto parameter) {
        return getMissingWriteRights(getCurrentUserAllWriteTags(), parameter.getCategories());
    }

    @Override
    public Collection<TagDto> getUserMissingParWriteRights(String userLogin, ParameterDto parameter) {
        return getMissingWriteRights(getUserAllWriteTags(userLogin), parameter.getCategories());
    }

    @Override
    public Collection<TagDto> getUserMissingFunWriteRights(FunctionDto function) {
        return getMissingWriteRights(getCurrentUserAllWriteTags(), function.getCategories());
    }

    @Override
    public Collection<TagDto> getUserMissingFunWriteRights(String userLogin, FunctionDto function) {
        return getMissingWriteRights(getUserAllWriteTags(userLogin), function.getCategories());
    }

    /**
     * Returns the tags the user lacks write rights for, in the order of the object's tag list.
     * Example: for tags [A access-control, B basic] and a user holding only PAR_W, A is missing
     * because its category write right is absent, while B passes, so the result is [A].
     */
    private Collection<TagDto> getMissingWriteRights(Set<String> userWriteTagCodes, Collection<TagDto> allParamTags) {
        // PAR_W_ALL means nothing is missing, whatever the tags are.
        if (userWriteTagCodes.contains(SystemRights.PAR_W_ALL.name())) {
            return Collections.emptyList();
        }

        Set<TagDto> missingTags = new LinkedHashSet<>();
        for (TagDto tag : allParamTags) {
            if (tag.isAccessControl()) {
                checkMissingAccessControlTag(tag, missingTags, userWriteTagCodes);
            } else {
                checkMissingBasicTag(tag, missingTags, userWriteTagCodes);
            }
        }

        return missingTags;
    }

    /**
     * An access-control tag is missing unless the user holds the category write right formed from
     * the PAR_W_CAT_ prefix and the tag's upper-cased name.
     */
    private void checkMissingAccessControlTag(TagDto category, Collection<TagDto> missingTags, Collection<String> userWriteTagCodes) {
        if (!userWriteTagCodes.contains(SystemRights.PAR_W_CAT_ + category.getName().toUpperCase())) {
            missingTags.add(category);
        }
    }

    /**
     * Basic tags need only the general PAR_W right.
     */
    private void checkMissingBasicTag(TagDto tag, Collection<TagDto> missingTags, Collection<String> userWriteTagCodes) {
        if (!userWriteTagCodes.contains(SystemRights.PAR_W.name())) {
            missingTags.add(tag);
        }
    }

    /**
     * Evaluates a read from raw tags. Null tags deny and PAR_R_ALL allows. Otherwise each
     * access-control tag becomes the PAR_R_CAT_ prefix plus its upper-cased name, and all of these
     * must be held; if there are none, the basic PAR_R right decides. Example: tags [fin
     * access-control, misc basic] require only the category read right for FIN, and misc is
     * ignored once an access-control tag exists.
     */
    private boolean checkParReadRight(Collection<String> userTags, Collection<TagDto> tags) {
        if (tags == null) {
            return false;
        }

        if (userTags.contains(SystemRights.PAR_R_ALL.name())) {
            return true;
        }

        Set<String> accessControlTags = new HashSet<>();
        for (TagDto tag : tags) {
            if (tag.isAccessControl()) {
                accessControlTags.add(SystemRights.PAR_R_CAT_ + tag.getName().toUpperCase());
            }
        }

        if (accessControlTags.isEmpty()) {
            return userTags.contains(SystemRights.PAR_R.name());
        } else {
            return userTags.containsAll(accessControlTags);
        }
    }

    /**
     * Applies the same rules as the raw-tag read evaluator, using PAR_W_ALL, the PAR_W_CAT_ prefix
     * and PAR_W instead.
     */
    private boolean checkParWriteRight(Collection<String> userTags, Collection<TagDto> tags) {
        if (tags == null) {
            return false;
        }

        if (userTags.contains(SystemRights.PAR_W_ALL.name())) {
            return true;
        }

        Set<String> accessControlTags = new HashSet<>();
        for (TagDto tag : tags) {
            if (tag.isAccessControl()) {
                accessControlTags.add(SystemRights.PAR_W_CAT_ + tag.getName().toUpperCase());
            }
        }

        if (accessControlTags.isEmpty()) {
            return userTags.contains(SystemRights.PAR_W.name());
        } else {
            return userTags.containsAll(accessControlTags);
        }
    }

    /**
     * Evaluates against access-control right names the object already holds. The ALL right for the
     * chosen mode wins first. With a non-empty set, a read needs any one of the names while a
     * write needs all of them; with a null or empty set, the basic PAR_R or PAR_W right decides.
     * Example: for an object set {X, Y} and a user holding only Y, a read returns true and a write
     * returns false.
     */
    private boolean checkParRight(Set<String> userTags, Set<String> parAccessControlTags, boolean readRight) {
        if (userTags.contains(readRight ? SystemRights.PAR_R_ALL.name() : SystemRights.PAR_W_ALL.name())) {
            return true;
        }

        if (parAccessControlTags != null && !parAccessControlTags.isEmpty()) {
            if (readRight) {
                for (String tag : parAccessControlTags) {
                    if (userTags.contains(tag)) {
                        return true;
                    }
                }
                return false;
            } else {
                return userTags.containsAll(parAccessControlTags);
            }
        } else {
            return userTags.contains(readRight ? SystemRights.PAR_R.name() : SystemRights.PAR_W.name());
        }
    }

    private Set<String> getUserAllWriteTags(String userLogin) {
        return getUserTags(userLogin, true);
    }

    private Set<String> getUserAllReadTags(String userLogin) {
        return getUserTags(userLogin, false);
    }

    @Override
    public Set<String> getCurrentUserAllWriteTags() {
        return getUserTags((String) null, true);
    }

    private Set<String> getCurrentUserAllReadTags() {
        return getUserTags((String) null, false);
    }

    /**
     * A null login selects the user currently logged in through LoginHelper; otherwise the given
     * login is looked up in the cache.
     */
    private Set<String> getUserTags(String userLogin, boolean write) {
        UserCacheEntry userCacheData;
        if (userLogin == null) {
            userCacheData = userCache.getUserCacheEntry(LoginHelper.getCurrentUserName());
        } else {
            userCacheData = userCache.getUserCacheEntry(userLogin);
        }
        return getUserTags(userCacheData, write);
    }

    private Set<String> getUserTags(UserCacheEntry userCacheEntry, boolean write) {
        // A user missing from the cache gets an empty right set, so every check denies and every
        // tag counts as missing.
        if (userCacheEntry == null) {
            return Collections.emptySet();
        } else if (write) {
            return userCacheEntry.getCategoryWriteRights();
        } else {
            return userCacheEntry.getCategoryReadRights();
        }
    }

    /**
     * Domain element writes use the raw-tag evaluator, so every access-control tag needs its
     * category write right.
     */
    @Override
    public boolean checkDomainElementWriteRight(List<TagDto> tagDtoList) {
            return checkParWriteRight(getCurrentUserAllWriteTags(), tagDtoList);
    }

    @Override
    public boolean checkDomainElementReadRight(DomainElementDto domainElementDto) {
            if (domainElementDto == null) {
                return false;
            }
            // Domain element reads use the element's own access-control tag names, so holding any
            // one of them suffices.
            return checkParRight(getCurrentUserAllReadTags(), domainElementDto.getReadAccessControlTags(), true);
    }

    @Override
    public boolean checkDomainElementReadRight(Collection<TagDto> tags) {
        return checkParReadRight(getCurrentUserAllReadTags(), tags);
    }
}
