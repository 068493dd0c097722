/*
 * Tests how SnapshotConfigurationProvider builds a per-element configuration map from a snapshot
 * zip, a boolean flag and optional overrides. With a config.json, only the element sections the
 * file names appear. Without one, every element gets delete flags switched off, and profiles are
 * taken from the zip's directory paths. Expected maps are built with config() and compared by
 * equality, and the zips are written into a JUnit temporary directory.
 */
package pl.dormezo.mpp.snapshot;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.MppServiceTest;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.CanDeleteElementsConfigurationItem;
import pl.dormezo.mpp.snapshot.configuration.exp.item.CanForceDeleteElementConfigurationItem;
import pl.dormezo.mpp.snapshot.configuration.exp.item.CanSearchWithinParametersMatrixConfigurationItem;
import pl.dormezo.mpp.snapshot.configuration.exp.item.ConfigurationItem;
import pl.dormezo.mpp.snapshot.configuration.exp.item.ContainsTagsFilter;
import pl.dormezo.mpp.snapshot.configuration.exp.item.ProfileFilter;
import pl.dormezo.mpp.snapshot.configuration.exp.item.StartWithCodeFilter;
import pl.dormezo.mpp.snapshot.configuration.imp.ConfigOverwritten;
import pl.dormezo.mpp.snapshot.job.imp.SnapshotConfigurationProvider;

class SnapshotConfigurationProviderTest extends MppServiceTest {

    /**
     * Has sections for functions, domain and test but none for params or test packages. The
     * top-level profiles and search flag feed the function and domain sections, and exportedBy
     * shows up in no expected item.
     */
    private static final String CONFIG = """
            {"profiles": ["A", "B"], "searchWithinParameterMatrix": true, "exportedBy": "someone",
             "functions": {"nameStartsWith": "f_", "removeNotInSnapshot": true, "forceDelete": false, "containsTags": ["T"]},
             "domain": {"removeNotInSnapshot": true},
             "test": {"nameStartsWith": "t_", "removeNotInSnapshot": false}}""";

    @Autowired
    private SnapshotConfigurationProvider provider;

    @TempDir
    private Path dir;

    @Test
    void withoutConfigFileConsideredEveryElementGetsTheDefaults() {
        // The path names no file and the flag is false; all five elements still get entries.
        var config = provider.buildConfigurationForElementsFrom(dir.resolve("absent.zip"), false, null);

        // Only FUNCTION and PARAM carry a force-delete item, and every item is false.
        assertThat(config).containsOnly(
                Map.entry(SnapshotElement.FUNCTION, config(new CanDeleteElementsConfigurationItem(false), new CanForceDeleteElementConfigurationItem(false))),
                Map.entry(SnapshotElement.PARAM, config(new CanDeleteElementsConfigurationItem(false), new CanForceDeleteElementConfigurationItem(false))),
                Map.entry(SnapshotElement.DOMAIN, config(new CanDeleteElementsConfigurationItem(false))),
                Map.entry(SnapshotElement.TEST, config(new CanDeleteElementsConfigurationItem(false))),
                Map.entry(SnapshotElement.TEST_PACKAGE, config(new CanDeleteElementsConfigurationItem(false))));
    }

    @Test
    void configFileGivesItsSectionsOnly() throws IOException {
        var config = provider.buildConfigurationForElementsFrom(zip("config.json", CONFIG), true, null);

        // removeNotInSnapshot becomes the delete item, nameStartsWith the code filter and
        // containsTags the tag filter. The profiles reach FUNCTION and DOMAIN but not TEST, and
        // the search flag only FUNCTION.
        assertThat(config).containsOnly(
                Map.entry(SnapshotElement.FUNCTION, config(new StartWithCodeFilter("f_"), new CanDeleteElementsConfigurationItem(true),
                        new CanForceDeleteElementConfigurationItem(false), new ContainsTagsFilter(Set.of("T")),
                        new ProfileFilter(Set.of("A", "B")), new CanSearchWithinParametersMatrixConfigurationItem(true))),
                Map.entry(SnapshotElement.DOMAIN, config(new CanDeleteElementsConfigurationItem(true), new ProfileFilter(Set.of("A", "B")))),
                Map.entry(SnapshotElement.TEST, config(new CanDeleteElementsConfigurationItem(false), new StartWithCodeFilter("t_"))));
    }

    @Test
    void withoutConfigFileTheProfileDirectoriesFilter() throws IOException {
        // Profile names come from directories under @profiles, @functions/@profiles and
        // @params/@profiles; readme.txt lies directly under @profiles and is not a profile.
        Path zip = zip("@profiles/A/@regions/R/@versions/1.ver", "", "@profiles/readme.txt", "",
                "@functions/@profiles/B/f.js", "", "@params/@profiles/A/p.def", "");

        var config = provider.buildConfigurationForElementsFrom(zip, true, null);

        // The union of A from two paths and B from one.
        var profiles = new ProfileFilter(Set.of("A", "B"));
        // The profile filter reaches FUNCTION, PARAM and DOMAIN, while TEST and TEST_PACKAGE get
        // none.
        assertThat(config).containsOnly(
                Map.entry(SnapshotElement.FUNCTION, config(new CanDeleteElementsConfigurationItem(false), new CanForceDeleteElementConfigurationItem(false),
                        new CanSearchWithinParametersMatrixConfigurationItem(false), profiles)),
                Map.entry(SnapshotElement.PARAM, config(new CanDeleteElementsConfigurationItem(false), new CanForceDeleteElementConfigurationItem(false),
                        new CanSearchWithinParametersMatrixConfigurationItem(false), profiles)),
                Map.entry(SnapshotElement.DOMAIN, config(new CanDeleteElementsConfigurationItem(false), profiles)),
                Map.entry(SnapshotElement.TEST, config(new CanDeleteElementsConfigurationItem(false))),
                Map.entry(SnapshotElement.TEST_PACKAGE, config(new CanDeleteElementsConfigurationItem(false))));
    }

    @Test
    void overridesReplaceTheFlagsOfElementsPresentOnly() throws IOException {
        // Overrides exist for params and test packages, neither of which config.json has, and none
        // for tests.
        var overrides = new ConfigOverwritten(new ConfigOverwritten.ParameterConfigOverwritten(true, true, true),
                new ConfigOverwritten.FunctionConfigOverwritten(false, false, true),
                new ConfigOverwritten.DomainConfigOverwritten(false), null,
                new ConfigOverwritten.TestPackageConfigOverwritten(true));

        var config = provider.buildConfigurationForElementsFrom(zip("config.json", CONFIG), true, overrides);

        // Overrides add no elements: PARAM and TEST_PACKAGE stay absent.
        assertThat(config).containsOnlyKeys(SnapshotElement.FUNCTION, SnapshotElement.DOMAIN, SnapshotElement.TEST);
        // Filters stay, while the flags change: search and delete go from true to false, and force
        // delete from false to true.
        assertThat(config.get(SnapshotElement.FUNCTION)).isEqualTo(config(new StartWithCodeFilter("f_"), new ContainsTagsFilter(Set.of("T")),
                new ProfileFilter(Set.of("A", "B")), new CanSearchWithinParametersMatrixConfigurationItem(false),
                new CanDeleteElementsConfigurationItem(false), new CanForceDeleteElementConfigurationItem(true)));
        // The domain override turns delete from true to false.
        assertThat(config.get(SnapshotElement.DOMAIN)).isEqualTo(config(new ProfileFilter(Set.of("A", "B")), new CanDeleteElementsConfigurationItem(false)));
    }

    @Test
    void anUnreadableSnapshotIsAnError() throws IOException {
        // A plain text file given a .zip name.
        Path notZip = Files.writeString(dir.resolve("broken.zip"), "not a zip");

        assertThatThrownBy(() -> provider.buildConfigurationForElementsFrom(notZip, true, null))
                .isInstanceOf(UncheckedIOException.class);
    }

    /**
     * Adds the items in the order given.
     */
    private static ElementConfiguration config(ConfigurationItem... items) {
        var configuration = new ElementConfiguration();
        for (var item : items) {
            configuration.addConfigurationItem(item);
        }
        return configuration;
    }

    /**
     * A zip of the given path and content pairs, with no directory entries.
     */
    private Path zip(String... entries) throws IOException {
        // Created inside the @TempDir directory, so JUnit removes it after the test.
        Path zip = Files.createTempFile(dir, "snapshot", ".zip");
        // Closing the ZipOutputStream writes the zip's central directory, which must happen before
        // the path is handed back.
        try (OutputStream out = Files.newOutputStream(zip); var zos = new ZipOutputStream(out)) {
            // Arguments come in path and content pairs, so an odd count would index past the end.
            for (int i = 0; i < entries.length; i += 2) {
                zos.putNextEntry(new ZipEntry(entries[i]));
                // Empty content gives an empty file entry whose directories exist only as prefixes
                // of its path.
                zos.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        return zip;
    }
}
