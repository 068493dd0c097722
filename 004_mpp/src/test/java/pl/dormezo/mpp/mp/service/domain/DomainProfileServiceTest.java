/*
 * Exercises DomainProfileService against the shared in-memory database, checking both the stored
 * profiles and the profile rights through SystemRightService. Rows persist between tests, so each
 * test uses its own codes. A profile is made to look used by inserting region, domainelement or
 * contexttype rows directly with JdbcTemplate.
 */
package pl.dormezo.mpp.mp.service.domain;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import pl.dormezo.hyperon.common.security.SystemRightService;
import pl.dormezo.mpp.MppServiceTest;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.api.dto.domain.ProfileConfigurationDto;
import pl.dormezo.mpp.mp.service.domain.exception.DomainProfileCodeReservedException;
import pl.dormezo.mpp.mp.service.domain.exception.DomainProfileExistsException;
import pl.dormezo.mpp.mp.service.domain.exception.DomainProfileIsNullException;
import pl.dormezo.mpp.mp.service.domain.exception.DomainProfileNotFoundException;
import pl.dormezo.mpp.mp.service.domain.exception.UsedDomainProfileException;

/**
 * Creating, finding, listing, updating, renaming and deleting domain profiles, each code used by
 * one test only (the database is shared).
 */
class DomainProfileServiceTest extends MppServiceTest {

    /**
     * Compared by equality with what is read back, to show the configuration round-trips
     * unchanged.
     */
    private static final ProfileConfigurationDto CONFIG = new ProfileConfigurationDto("FIN", true, false, true, false, true, false);

    @Autowired
    private DomainProfileService service;
    @Autowired
    private SystemRightService rights;
    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void createsProfileWithItsConfigurationAndReadRight() {
        service.save(new DomainProfileDto("NEW1", "new", false, CONFIG));

        assertThat(service.findConfigurationDetailsFor("NEW1")).contains(new DomainProfileDto("NEW1", "new", false, CONFIG));
        // Saving a profile also creates its rights.
        assertThat(rights.isRightsForProfile("NEW1")).isTrue();
    }

    @Test
    void rejectsReservedTakenAndMissingProfiles() {
        service.save(new DomainProfileDto("TAKEN1", "first"));

        // "All" is refused as reserved.
        assertThatThrownBy(() -> service.save(new DomainProfileDto("All", "x"))).isInstanceOf(DomainProfileCodeReservedException.class);
        assertThatThrownBy(() -> service.save(new DomainProfileDto("TAKEN1", "second"))).isInstanceOf(DomainProfileExistsException.class);
        // A null profile is refused before anything is stored.
        assertThatThrownBy(() -> service.save(null)).isInstanceOf(DomainProfileIsNullException.class);
        // The refused duplicate did not overwrite the first profile's description.
        assertThat(service.findByCode("TAKEN1").getDescription()).isEqualTo("first");
        // A refused code gets no rights.
        assertThat(rights.isRightsForProfile("All")).isFalse();
    }

    @Test
    void findsListsAndChecksProfiles() {
        // LIST2 is saved before LIST1, so the subsequence check shows ordering by code, not by
        // insertion.
        service.save(new DomainProfileDto("LIST2", "second", false, CONFIG));
        service.save(new DomainProfileDto("LIST1", "first"));

        assertThat(service.findByCode("LIST2")).isEqualTo(new DomainProfileDto("LIST2", "second", false, CONFIG));
        // A missing code gives null here but an empty Optional from findConfigurationDetailsFor.
        assertThat(service.findByCode("LIST9")).isNull();
        assertThat(service.findConfigurationDetailsFor("LIST9")).isEmpty();
        assertThat(service.exists("LIST1")).isTrue();
        assertThat(service.exists("LIST9")).isFalse();
        assertThat(service.getAllProfilesCodes()).containsSubsequence("LIST1", "LIST2");
        // Compared with DTOs built from code and description only, matching what getAll returns.
        assertThat(service.getAll()).contains(new DomainProfileDto("LIST1", "first"), new DomainProfileDto("LIST2", "second"));
        assertThat(service.getAllWithDetails()).contains(new DomainProfileDto("LIST2", "second", false, CONFIG));
    }

    @Test
    void listsTheProfilesTheCurrentUserMayRead() {
        service.save(new DomainProfileDto("SEEN1", "seen"));
        service.save(new DomainProfileDto("HIDDEN1", "hidden"));

        // The user holds a read right for SEEN1 alone. containsExactly also shows that profiles
        // saved by other tests stay hidden.
        loginAs("profileReader", "PRF_R_SEEN1");

        assertThat(service.getAllUserAllowedProfiles()).extracting(DomainProfileDto::getCode).containsExactly("SEEN1");
    }

    @Test
    void updatesAndRenamesAnUnusedProfileWithItsRights() {
        service.save(new DomainProfileDto("OLD1", "old", false, CONFIG));

        // With an unchanged code, only the description and configuration are updated.
        service.updateExistingProfile(new DomainProfileDto("OLD1", "described", false, CONFIG), "OLD1");
        assertThat(service.findByCode("OLD1").getDescription()).isEqualTo("described");

        // Renaming with a null configuration also clears the configuration, as the next assertion
        // shows.
        service.updateExistingProfile(new DomainProfileDto("RENAMED1", "renamed", false, null), "OLD1");

        assertThat(service.exists("OLD1")).isFalse();
        assertThat(service.findConfigurationDetailsFor("RENAMED1")).contains(new DomainProfileDto("RENAMED1", "renamed", false, null));
        // Rights move with the rename: the old code loses them and the new one gains them.
        assertThat(rights.isRightsForProfile("OLD1")).isFalse();
        assertThat(rights.isRightsForProfile("RENAMED1")).isTrue();
    }

    @Test
    void refusesToRenameAUsedProfileAndKeepsItWhole() {
        service.save(new DomainProfileDto("BUSY1", "busy"));
        // A live region (archive 0) makes BUSY1 used, so it cannot be renamed.
        jdbc.update("insert into region (id, code, profile_code, archive) values (?, ?, ?, ?)", 9001, "R", "BUSY1", 0);

        assertThatThrownBy(() -> service.updateExistingProfile(new DomainProfileDto("BUSY2", "busy"), "BUSY1"))
                .isInstanceOf(UsedDomainProfileException.class);
        // After the refused rename, the profile and its rights are unchanged and nothing exists
        // under the new code.
        assertThat(service.exists("BUSY1")).isTrue();
        assertThat(service.exists("BUSY2")).isFalse();
        assertThat(rights.isRightsForProfile("BUSY1")).isTrue();
        assertThat(rights.isRightsForProfile("BUSY2")).isFalse();
        // A null old code matches no profile.
        assertThatThrownBy(() -> service.updateExistingProfile(new DomainProfileDto("ABSENT1", "x"), null))
                .isInstanceOf(DomainProfileNotFoundException.class);
    }

    @Test
    void updatesClearsAndRenamesTheConfiguration() {
        service.save(new DomainProfileDto("CONF1", "conf"));

        service.updateProfileConfiguration(new DomainProfileDto("CONF1", "configured", false, CONFIG), "CONF1");
        assertThat(service.findConfigurationDetailsFor("CONF1")).contains(new DomainProfileDto("CONF1", "configured", false, CONFIG));

        // A null configuration clears the stored one while the description still changes.
        service.updateProfileConfiguration(new DomainProfileDto("CONF1", "cleared", false, null), "CONF1");
        assertThat(service.findConfigurationDetailsFor("CONF1")).contains(new DomainProfileDto("CONF1", "cleared", false, null));

        // A changed code renames the profile before its configuration is written, so the data ends
        // up under CONF2 only.
        service.updateProfileConfiguration(new DomainProfileDto("CONF2", "moved", false, CONFIG), "CONF1");
        assertThat(service.exists("CONF1")).isFalse();
        assertThat(service.findConfigurationDetailsFor("CONF2")).contains(new DomainProfileDto("CONF2", "moved", false, CONFIG));
    }

    @Test
    void deletesOnlyAnUnusedProfile() {
        service.save(new DomainProfileDto("GONE1", "gone", false, CONFIG));
        service.save(new DomainProfileDto("KEPT1", "kept"));
        // An archived region does not count as use, so GONE1 can still be deleted.
        jdbc.update("insert into region (id, code, profile_code, archive) values (?, ?, ?, ?)", 9002, "R", "GONE1", 1);
        // A live domain element makes KEPT1 used.
        jdbc.update("insert into domainelement (id, code, profile_code, archive) values (?, ?, ?, ?)", 9003, "E", "KEPT1", 0);
        service.save(new DomainProfileDto("KEPT2", "context types only"));
        // Context types alone also make a profile used.
        jdbc.update("insert into contexttype (id, profile_code, code) values (?, ?, ?)", 9004, "KEPT2", "Quote");

        service.deleteProfileIfNotUsedOrThrow("GONE1");

        assertThat(service.exists("GONE1")).isFalse();
        assertThat(rights.isRightsForProfile("GONE1")).isFalse();
        // Deletion also removes the profile's configuration row.
        assertThat(jdbc.queryForObject("select count(*) from profileconfiguration where profile_code = 'GONE1'", Integer.class)).isZero();
        assertThatThrownBy(() -> service.deleteProfileIfNotUsedOrThrow("KEPT1")).isInstanceOf(UsedDomainProfileException.class);
        assertThatThrownBy(() -> service.deleteProfileIfNotUsedOrThrow("KEPT2")).isInstanceOf(UsedDomainProfileException.class);
        assertThat(rights.isRightsForProfile("KEPT1")).isTrue();
        // Deleting again fails as not found rather than doing nothing.
        assertThatThrownBy(() -> service.deleteProfileIfNotUsedOrThrow("GONE1")).isInstanceOf(DomainProfileNotFoundException.class);
    }
}
