/*
 * Tests the tag-based rights of TagAccessService and TagAuthFacade on parameter, function and
 * domain-element DTOs tagged with access-control and plain tags. Four users with different right
 * sets are added before each test, and each case switches the logged-in user with loginAs. A table
 * of fifteen checks, each a BiPredicate over the service and a login, runs for three users. Some
 * checks take the login, and the rest ignore it and use the logged-in user.
 */
package pl.dormezo.mpp.mp.service.tag;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.MppServiceTest;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;

/**
 * Tag rights of parameters, functions and domain elements tagged FIN (access control) and misc
 * (basic): user "fin" holds FIN's category rights, user "basic" only PAR_R and PAR_W.
 */
class TagAccessServiceTest extends MppServiceTest {

    /**
     * The boolean marks an access-control tag. TAGS mixes the access tag FIN with the plain tag
     * misc.
     */
    private static final TagDto FIN = new TagDto("FIN", true);
    private static final TagDto HR = new TagDto("HR", true);
    private static final TagDto MISC = new TagDto("misc", false);
    private static final List<TagDto> TAGS = List.of(FIN, MISC);

    @Autowired
    private TagAccessService service;
    @Autowired
    private TagAuthFacade facade;

    @BeforeEach
    void users() {
        // fin holds only FIN's category rights, basic only the plain rights, both holds the two
        // kinds, and all holds the _ALL rights.
        addUser("fin", "PAR_R_CAT_FIN", "PAR_W_CAT_FIN");
        addUser("basic", "PAR_R", "PAR_W");
        addUser("both", "PAR_R", "PAR_W", "PAR_R_CAT_FIN", "PAR_W_CAT_FIN");
        addUser("all", "PAR_R_ALL", "PAR_W_ALL");
    }

    /**
     * Each row gives a display name, whether the check takes a login, and the call. Rows marked
     * false ignore the login and judge the logged-in user.
     */
    static Stream<Arguments> checks() {
        return Stream.of(
                check("checkParReadRight(tags)", false, (s, u) -> s.checkParReadRight(TAGS)),
                check("checkParReadRight(parameter)", false, (s, u) -> s.checkParReadRight(parameter(TAGS))),
                check("checkParReadRight(login, parameter)", true, (s, u) -> s.checkParReadRight(u, parameter(TAGS))),
                check("checkFunReadRight(function)", false, (s, u) -> s.checkFunReadRight(function(TAGS))),
                check("checkFunReadRight(login, function)", true, (s, u) -> s.checkFunReadRight(u, function(TAGS))),
                check("checkParWriteRight(tags)", false, (s, u) -> s.checkParWriteRight(TAGS)),
                check("checkParWriteRight(parameter)", false, (s, u) -> s.checkParWriteRight(parameter(TAGS))),
                check("checkFunWriteRight(function)", false, (s, u) -> s.checkFunWriteRight(function(TAGS))),
                check("checkParRight(tags)", false, (s, u) -> s.checkParRight(TAGS)),
                check("checkParRight(parameter)", false, (s, u) -> s.checkParRight(parameter(TAGS))),
                check("checkParRight(login, parameter)", true, (s, u) -> s.checkParRight(u, parameter(TAGS))),
                check("checkFunRight(login, function)", true, (s, u) -> s.checkFunRight(u, function(TAGS))),
                check("checkDomainElementWriteRight(tags)", false, (s, u) -> s.checkDomainElementWriteRight(TAGS)),
                check("checkDomainElementReadRight(element)", false, (s, u) -> s.checkDomainElementReadRight(element(TAGS))),
                check("checkDomainElementReadRight(tags)", false, (s, u) -> s.checkDomainElementReadRight(TAGS)));
    }

    /**
     * A check of a named user runs with the other user logged in.
     */
    @ParameterizedTest(name = "{0}")
    @MethodSource("checks")
    void eachCheckNeedsTheTagsRights(String name, boolean namedUser, BiPredicate<TagAccessService, String> check) {
        // For checks that take a login, the other user is logged in, so a pass proves the named
        // login is used rather than the session.
        loginAs(namedUser ? "basic" : "fin");
        assertThat(check.test(service, "fin")).isTrue();

        loginAs(namedUser ? "fin" : "basic");
        // basic lacks FIN's rights, so every check fails for it whichever way the user is given.
        assertThat(check.test(service, "basic")).isFalse();

        loginAs("all");
        // PAR_R_ALL and PAR_W_ALL pass every check.
        assertThat(check.test(service, "all")).isTrue();
    }

    @Test
    void untaggedObjectsNeedTheBasicRightsAndNobodyGetsAnything() {
        loginAs("basic");
        // basic passes with only the plain tag or with no tags at all.
        assertThat(service.checkParReadRight(parameter(List.of(MISC)))).isTrue();
        assertThat(service.checkFunWriteRight(function(List.of()))).isTrue();
        assertThat(service.checkParWriteRight(List.of(MISC))).isTrue();

        loginAs("fin");
        // fin lacks PAR_R and PAR_W, so an object tagged misc only is refused.
        assertThat(service.checkParReadRight(parameter(List.of(MISC)))).isFalse();
        assertThat(service.checkParWriteRight(List.of(MISC))).isFalse();

        logout();
        // With nobody logged in, both a tagged and a null parameter are refused and no write tags
        // are listed.
        assertThat(service.checkParReadRight(parameter(List.of(MISC)))).isFalse();
        assertThat(service.checkParReadRight((ParameterDto) null)).isFalse();
        assertThat(service.getCurrentUserAllWriteTags()).isEmpty();
    }

    @Test
    void readingNeedsAnyAccessTagOfTheObjectButTagListsAndWritingNeedAll() {
        loginAs("fin");
        // fin holds FIN's rights but not HR's.
        List<TagDto> finAndHr = List.of(FIN, HR);

        // Reading a parameter or an element passes with either access tag, but a bare tag list and
        // writing need both, so these two fail.
        assertThat(service.checkParReadRight(parameter(finAndHr))).isTrue();
        assertThat(service.checkDomainElementReadRight(element(finAndHr))).isTrue();
        assertThat(service.checkParReadRight(finAndHr)).isFalse();
        assertThat(service.checkParWriteRight(parameter(finAndHr))).isFalse();
    }

    @Test
    void listsTheTagsAUserMayNotWrite() {
        loginAs("basic");
        // basic misses FIN on the parameter; the named user fin misses misc; all misses nothing.
        assertThat(service.getUserMissingParWriteRights(parameter(TAGS))).containsExactly(FIN);
        assertThat(service.getUserMissingFunWriteRights("fin", function(TAGS))).containsExactly(MISC);
        assertThat(service.getUserMissingFunWriteRights(function(TAGS))).containsExactly(FIN);
        assertThat(service.getUserMissingParWriteRights("all", parameter(TAGS))).isEmpty();
        // basic's only write right is listed by its name, PAR_W.
        assertThat(service.getCurrentUserAllWriteTags()).containsExactly("PAR_W");

        loginAs("fin");
        // The lowercase code fin still matches fin's right PAR_W_CAT_FIN, so nothing is missing.
        assertThat(service.getUserMissingParWriteRights(parameter(List.of(new TagDto("fin", true))))).isEmpty();
    }

    @Test
    void namesTheRightsTheCurrentUserLacksToModify() {
        loginAs("basic");
        // The facade turns each missing tag into the right's name, upper-casing the code, as the
        // lowercase fin case shows.
        assertThat(facade.getUserMissingRightsToModifyParameter(parameter(TAGS))).containsExactly("PAR_W_CAT_FIN");
        assertThat(facade.getUserMissingRightsToModifyParameter(parameter(List.of(new TagDto("fin", true))))).containsExactly("PAR_W_CAT_FIN");

        loginAs("fin");
        // Two plain tags, misc and other, yield PAR_W only once.
        assertThat(facade.getUserMissingRightsToModifyFunction(function(List.of(FIN, MISC, new TagDto("other", false)))))
                .containsExactly("PAR_W");

        loginAs("both");
        assertThat(facade.getUserMissingRightsToModifyParameter(parameter(TAGS))).isEmpty();
        assertThat(facade.getUserMissingRightsToModifyFunction(function(List.of()))).containsExactly("PAR_W");
    }

    /**
     * Packs one row of the checks table.
     */
    private static Arguments check(String name, boolean namedUser, BiPredicate<TagAccessService, String> check) {
        return Arguments.of(name, namedUser, check);
    }

    /**
     * Parameters and functions carry tags as categories, while domain elements use setTags.
     */
    private static ParameterDto parameter(List<TagDto> tags) {
        ParameterDto parameter = new ParameterDto();
        parameter.setCategories(tags);
        return parameter;
    }

    private static FunctionDto function(List<TagDto> tags) {
        FunctionDto function = new FunctionDto();
        function.setCategories(tags);
        return function;
    }

    private static DomainElementDto element(List<TagDto> tags) {
        DomainElementDto element = new DomainElementDto();
        element.setTags(tags);
        return element;
    }
}
