/*
 * Checks that removing a profile deletes its versions, parameters, functions, flows, domain data
 * and context types through a work session that is then published, and leaves a second profile
 * untouched. Each test logs in its own user and seeds rows with addProfile at its own id base, so
 * the tests don't collide in the shared database. The results are read back through runtime DAOs
 * rebuilt before each test over the same DataSource, plus raw JdbcTemplate queries on the
 * work-session tables. live() sums one profile's state into six counts. Two beans are Mockito
 * spies so one test can make a single step throw and then check that nothing was committed.
 */
package pl.dormezo.mpp.mp.service.profile;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyCollection;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import io.oblevik.runtime.dao.DevModeJdbcDao;
import io.oblevik.runtime.dao.DomainCacheJdbcDao;
import io.oblevik.runtime.dao.FunctionJdbcDao;
import io.oblevik.runtime.dao.VersionJdbcDao;
import io.oblevik.runtime.dao.parameter.ParameterJdbcDao;
import io.oblevik.runtime.dao.util.StdConnectionInterceptor;
import io.oblevik.runtime.model.DomainObjectTypeImpl;
import io.oblevik.runtime.model.Element;
import io.oblevik.runtime.model.RegionVersion;
import io.oblevik.runtime.sql.DialectRegistry;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.MppServiceTest;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.mp.service.domain.exception.DomainProfileNotFoundException;
import pl.dormezo.mpp.mp.service.sxtd.ContextTypesDefinitionService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

/**
 * Removing a profile, seen through the runtime's JDBC DAOs: each test has its own profile, id
 * range and user (the database is shared).
 */
class ProfileRemoveServiceTest extends MppServiceTest {

    /**
     * The service under test; every test enters through removeProfileWithAllRelatedElements.
     */
    @Autowired
    private ProfileRemoveService remover;
    @Autowired
    private DomainProfileService profiles;
    @Autowired
    private WorkSessionService workSessions;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private DataSource dataSource;
    /**
     * A spy calls the real methods unless a test stubs one; only the rollback test makes
     * markFunctionsToDelete throw.
     */
    @MockitoSpyBean
    private FunctionManager functionManager;
    /**
     * Spied for the rollback case that fails in deleteTypeAndItsAttributes for the profile being
     * removed; other tests reach the real bean.
     */
    @MockitoSpyBean
    private ContextTypesDefinitionService contextTypes;

    /**
     * Runtime DAOs reading what the engine would see, built fresh in daos() so no test sees
     * another's instances.
     */
    private VersionJdbcDao versions;
    private DevModeJdbcDao sessions;
    private ParameterJdbcDao parameters;
    private FunctionJdbcDao functions;
    private DomainCacheJdbcDao domain;

    @BeforeEach
    void daos() {
        // The dialect registry is set before any DAO is built.
        DialectRegistry.set("h2");
        versions = new VersionJdbcDao(dataSource, new StdConnectionInterceptor());
        sessions = new DevModeJdbcDao(dataSource, new StdConnectionInterceptor());
        parameters = new ParameterJdbcDao(dataSource, new StdConnectionInterceptor());
        functions = new FunctionJdbcDao(dataSource, new StdConnectionInterceptor());
        // The domain DAO is given the versions DAO built just above, so versions must be created
        // first.
        domain = new DomainCacheJdbcDao(dataSource, new StdConnectionInterceptor(), versions);
    }

    /**
     * RM1 uses ids from 1000 and KEEP1 from 1500, so region R1 of RM1 is 1001 and R2 is 1002, as
     * queried below.
     */
    @Test
    void removesEverythingOfTheProfileThroughAPublishedSession() {
        loginAs("remover1");
        addProfile("RM1", 1000);
        addProfile("KEEP1", 1500);

        remover.removeProfileWithAllRelatedElements("RM1");

        assertThat(profiles.exists("RM1")).isFalse();
        assertThat(versions.getAllRegionVersionsList("RM1")).isEmpty();
        assertThat(versions.getParametersWithRegion(1001)).isEmpty();
        assertThat(versions.getFunctionsWithRegion(1002)).isEmpty();
        // The schedule map is keyed by profile; KEEP1's key must survive, so the removal must not
        // clear schedules globally.
        assertThat(versions.getAllSchedules()).doesNotContainKey("RM1").containsKey("KEEP1");
        assertThat(versions.getUserRegionVersions("RM1", "remover1")).isEmpty();
        assertThat(versions.getProfiles("R1")).doesNotContain("RM1");
        // All six counts of live() are zero for the removed profile.
        assertThat(live("RM1", 1000)).containsOnly(0);
        // KEEP1 keeps its three parameter heads, two function heads, two domain elements, one
        // reference, a types map of size two and two context types.
        assertThat(live("KEEP1", 1500)).containsExactly(3, 2, 2, 1, 2, 2);
        // Its versions come back in seeded order: R1 v1, R1 v2, R2 v1.
        assertThat(versions.getAllRegionVersionsList("KEEP1")).extracting(RegionVersion::getNumber).containsExactly("1", "2", "1");
        // The removal's session was published, so the user has no open one left.
        assertThat(sessions.getOpenSession("remover1")).isNull();
        // queryForMap needs exactly one row, so this also checks the user has a single session
        // carrying a single message.
        assertThat(jdbc.queryForMap("select s.status, m.message from worksession s join worksession_message m on m.worksession_id = s.id"
                + " where s.username = 'remover1'")).containsValues("PUBLISHED", "Profile RM1 deleted.");
        // One DELETE element per removed item: p.rate appears twice because it was seeded in both
        // versions of R1.
        assertThat(jdbc.queryForList("select e.type || ' ' || e.operation || ' ' || e.code from worksessionelement e"
                + " join worksession s on s.id = e.worksession_id where s.username = 'remover1'", String.class))
                .containsExactlyInAnyOrder("PARAMETER DELETE p.rate", "PARAMETER DELETE p.rate", "PARAMETER DELETE p.limit",
                        "FUNCTION DELETE f.premium", "FLOW DELETE q.quote", "DOMAIN_OBJECT DELETE CAR", "DOMAIN_OBJECT DELETE OC");
    }

    /**
     * The removal reuses the user's open session, so the edits waiting there are published too: a
     * copy replaces the row it copies.
     */
    @Test
    void publishesTheEditsTheUsersOpenSessionHeld() {
        // KEEP5 ids start at 5500, so 5521 is its R2 version 1, which holds the seeded parameter
        // 5603 named p.limit.
        loginAs("remover5");
        addProfile("RM5", 5000);
        addProfile("KEEP5", 5500);
        // The id of the user's session, which the removal then reuses.
        int session = workSessions.getWorkSession(true).getId();
        // Row 5599 is a pending, non-head copy of p.limit held in that session.
        jdbc.update("insert into parameter (id, name, regionversion_id, head, worksessionid) values (5599, 'p.limit', 5521, 0, ?)", session);

        remover.removeProfileWithAllRelatedElements("RM5");

        // After publishing, the copy 5599 is the only live head of p.limit in version 5521, so it
        // has replaced 5603.
        assertThat(jdbc.queryForList("select id from parameter where name = 'p.limit' and regionversion_id = 5521 and head = 1 and archive = 0",
                Integer.class)).containsExactly(5599);
    }

    @Test
    void failsOnAProfileThatDoesNotExist() {
        // NONE2 was never added, so the lookup fails.
        loginAs("remover2");

        assertThatThrownBy(() -> remover.removeProfileWithAllRelatedElements("NONE2")).isInstanceOf(DomainProfileNotFoundException.class);
        // The failure comes before any session is opened for the user.
        assertThat(sessions.getOpenSession("remover2")).isNull();
    }

    /**
     * A failure while marking in the session (rejected, then rethrown) or while removing directly
     * after the publish.
     */
    @ParameterizedTest
    @ValueSource(strings = {"RB3", "RB4"})
    void rollsTheWholeRemovalBackOnAFailure(String profile) {
        // Each case gets its own user, so the session count below covers only this run.
        loginAs("remover_" + profile);
        // Distinct id bases keep the two parameterized runs from clashing in the shared database.
        int b = profile.equals("RB3") ? 3000 : 4000;
        addProfile(profile, b);
        if (profile.equals("RB3")) {
            // For a spy, doThrow stubs the method without calling the real one. RB3 fails while
            // functions are being marked in the session.
            doThrow(new IllegalStateException("boom")).when(functionManager).markFunctionsToDelete(anyCollection());
        } else {
            // RB4 fails in the context-type deletion for this profile, which the javadoc places
            // after the publish.
            doThrow(new IllegalStateException("boom")).when(contextTypes).deleteTypeAndItsAttributes(any(), eq(profile));
        }

        // The original exception propagates with its message intact.
        assertThatThrownBy(() -> remover.removeProfileWithAllRelatedElements(profile)).hasMessage("boom");
        assertThat(profiles.exists(profile)).isTrue();
        assertThat(versions.getAllRegionVersionsList(profile)).hasSize(3);
        assertThat(live(profile, b)).containsExactly(3, 2, 2, 1, 2, 2);
        // Not even the published session row remains, so the publish itself was rolled back with
        // the rest.
        assertThat(jdbc.queryForObject("select count(*) from worksession where username = ?", Integer.class, "remover_" + profile)).isZero();
    }

    /**
     * A profile with two regions (R1 with versions 1 and 2, R2 with version 1), a schedule and a
     * user's pinned version, three parameters, a function and a flow, domain types with collections
     * and an attribute, two domain elements (one with a reference) and two context types.
     */
    private void addProfile(String code, int b) {
        // Each table's ids are b plus a fixed offset: regions +1 and +2, versions +11, +12 and
        // +21, parameters +101, functions +201, types +301, collections +311, elements +401 and
        // context types +501.
        profiles.save(new DomainProfileDto(code, code));
        String region = "insert into region (id, code, profile_code) values (?, ?, ?)";
        jdbc.update(region, b + 1, "R1", code);
        jdbc.update(region, b + 2, "R2", code);
        String version = "insert into regionversion (id, region_id, versionnumber) values (?, ?, ?)";
        jdbc.update(version, b + 11, b + 1, "1");
        jdbc.update(version, b + 12, b + 1, "2");
        jdbc.update(version, b + 21, b + 2, "1");
        // Only R1 version 1 gets a schedule, which the schedule assertions key on by profile.
        jdbc.update("insert into regionversionschedule (regionversion_id, validfrom) values (?, ?)", b + 11, Timestamp.valueOf("2020-01-01 00:00:00"));
        // Pins version 2 of R1 for whoever is logged in, so callers must log in before adding the
        // profile.
        jdbc.update("insert into userregionversion (username, regionversion_id) values (?, ?)", LoginHelper.getCurrentUserName(), b + 12);
        String parameter = "insert into parameter (id, name, regionversion_id) values (?, ?, ?)";
        // p.rate sits in both R1 versions and p.limit in R2 version 1, giving three parameter
        // heads.
        jdbc.update(parameter, b + 101, "p.rate", b + 11);
        jdbc.update(parameter, b + 102, "p.rate", b + 12);
        jdbc.update(parameter, b + 103, "p.limit", b + 21);
        // Implementation rows share their ids with the functions that point to them.
        String impl = "insert into functionimpl (id, type, args, body) values (?, ?, 'ctx', ?)";
        jdbc.update(impl, b + 201, "groovy", "return 1");
        jdbc.update(impl, b + 202, "flow", "{}");
        String function = "insert into hyp_function (id, name, type, implementation_id, regionversion_id) values (?, ?, ?, ?, ?)";
        jdbc.update(function, b + 201, "f.premium", "groovy", b + 201, b + 11);
        // The flow q.quote lives in R2 and f.premium in R1 version 1.
        jdbc.update(function, b + 202, "q.quote", "flow", b + 202, b + 21);
        String type = "insert into domaintype (id, code, roottype, profile_code) values (?, ?, ?, ?)";
        // ROOT is the only root type; products links ROOT to PRODUCT, and covers links PRODUCT to
        // COVER.
        jdbc.update(type, b + 301, "ROOT", 1, code);
        jdbc.update(type, b + 302, "PRODUCT", 0, code);
        jdbc.update(type, b + 303, "COVER", 0, code);
        String collection = "insert into domaintypecollection (id, code, type_id, collectiontype_id) values (?, ?, ?, ?)";
        jdbc.update(collection, b + 311, "products", b + 301, b + 302);
        jdbc.update(collection, b + 312, "covers", b + 302, b + 303);
        jdbc.update("insert into domaintypeattribute (id, type_id, code) values (?, ?, ?)", b + 321, b + 302, "minPremium");
        String element = "insert into domainelement (id, code, parent_id, collection_id, profile_code) values (?, ?, ?, ?, ?)";
        // CAR has no parent and sits in ROOT's products collection. OC is its child in covers.
        jdbc.update(element, b + 401, "CAR", null, b + 311, code);
        jdbc.update(element, b + 402, "OC", b + 401, b + 312, code);
        // The single reference hangs off OC through the products collection.
        jdbc.update("insert into domainreference (parent_id, elementpath, collection_id) values (?, ?, ?)", b + 402, "/PRODUCT[CAR]/", b + 311);
        String contextType = "insert into contexttype (id, profile_code, code) values (?, ?, ?)";
        jdbc.update(contextType, b + 501, code, "Quote");
        jdbc.update(contextType, b + 502, code, "Driver");
        String attribute = "insert into contextattribute (id, type_id, code, value_type, value_type_id) values (?, ?, ?, ?, ?)";
        // Quote's driver attribute is typed by the Driver context type through value_type_id,
        // while Driver's age has a plain value type.
        jdbc.update(attribute, b + 511, b + 501, "driver", null, b + 502);
        jdbc.update(attribute, b + 512, b + 502, "age", "integer", null);
    }

    /**
     * What the runtime's DAOs still return of the profile (ids from b): head parameters and
     * functions (with flows) in its versions, head domain elements, their references and the type
     * collections of the domain tree; and its context types, which the runtime never reads.
     */
    private List<Integer> live(String profile, int b) {
        // The types map is read once and passed to getObjectsById, and its size is the fifth
        // count.
        Map<String, DomainObjectTypeImpl> types = domain.getTypesByCode(profile);
        // Order: parameter heads, function heads, domain elements, references, types, context
        // types (counted directly in the table).
        return List.of(inVersions(parameters.getAllHeads(), b), inVersions(functions.getAllHeads(), b),
                domain.getObjectsById(profile, 0, types, Set.of()).size(), domain.getReferences(profile, 0, Set.of()).size(), types.size(),
                jdbc.queryForObject("select count(*) from contexttype where profile_code = ?", Integer.class, profile));
    }

    private int inVersions(List<? extends Element> heads, int b) {
        // getAllHeads spans every profile, so heads are kept only if they lie in this profile's
        // versions b+11, b+12 or b+21.
        return (int) heads.stream().filter(e -> Set.of(b + 11, b + 12, b + 21).contains(e.getRegionVersionId())).count();
    }
}
