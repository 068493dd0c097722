/*
 * Builds, for each kind of snapshot element, the import configuration (filters plus delete,
 * force-delete and matrix-search items) that governs how a zipped snapshot is applied.
 * buildConfigurationForElementsFrom first creates a base map in one of three ways: hard-coded
 * defaults, the snapshot's own common config file, or defaults enriched with profile codes found
 * in the snapshot's directory layout. It then optionally patches that map in place with
 * caller-supplied overrides. The map values are mutable ElementConfiguration objects, and the
 * override step mutates them rather than copying them.
 */
package pl.dormezo.mpp.snapshot.job.imp.configuration;

import com.google.common.collect.Maps;

import io.oblevik.runtime.core.datasource.snapshot.SnapshotPath;
import io.oblevik.runtime.helper.snapshot.FileSystemSnapshotHelper;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.ZipUtils;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.CanDeleteElementsConfigurationItem;
import pl.dormezo.mpp.snapshot.configuration.exp.item.CanForceDeleteElementConfigurationItem;
import pl.dormezo.mpp.snapshot.configuration.exp.item.CanSearchWithinParametersMatrixConfigurationItem;
import pl.dormezo.mpp.snapshot.configuration.exp.item.ContainsTagsFilter;
import pl.dormezo.mpp.snapshot.configuration.exp.item.ProfileFilter;
import pl.dormezo.mpp.snapshot.configuration.exp.item.StartWithCodeFilter;
import pl.dormezo.mpp.snapshot.configuration.imp.ConfigOverwritten;
import pl.dormezo.mpp.snapshot.job.exp.configuration.DomainConfigModel;
import pl.dormezo.mpp.snapshot.job.exp.configuration.FunctionAndParamConfigModel;
import pl.dormezo.mpp.snapshot.job.exp.configuration.RootConfigModel;
import pl.dormezo.mpp.snapshot.job.exp.configuration.TestConfigModel;
import pl.dormezo.mpp.snapshot.job.exp.configuration.TestPackageConfigModel;
import pl.dormezo.mpp.snapshot.job.imp.SnapshotConfigurationProvider;

/**
 * Stateless apart from the injected reader, so one instance can serve concurrent callers as long
 * as each call works on its own snapshot path.
 */
@Service
public class SnapshotConfigurationProviderImpl implements SnapshotConfigurationProvider {
    private static final Logger log = LoggerFactory.getLogger(SnapshotConfigurationProviderImpl.class);
    /**
     * Every default is false, so an import built from defaults never removes elements missing from
     * the snapshot and never force-deletes.
     */
    private static final boolean DEFAULT_FUNCTION_CAN_REMOVE = false;
    private static final boolean DEFAULT_PARAMETERS_CAN_REMOVE = false;
    private static final boolean DEFAULT_DOMAIN_CAN_REMOVE = false;
    private static final boolean DEFAULT_TEST_CAN_REMOVE = false;
    private static final boolean DEFAULT_TEST_PACKAGE_CAN_REMOVE = false;
    private static final boolean DEFAULT_FORCE_DELETE = false;
    /**
     * Used only when the caller asks to consider the config file and the zip actually contains
     * one.
     */
    private final ConfigFileReader configFileReader;

    @Autowired
    public SnapshotConfigurationProviderImpl(ConfigFileReader configFileReader) {
        this.configFileReader = configFileReader;
    }

    /**
     * An override is applied only when the base map has an entry for the element and the override
     * carries a section for it. A config file without a parameters section therefore leaves
     * parameter overrides ignored.
     */
    private static boolean shouldOverwriteParameterConfiguration(ElementConfiguration configuration, ConfigOverwritten configOverwritten) {
        return configuration != null && configOverwritten.parameterConfig() != null;
    }

    /**
     * Function and parameter overrides replace all three behaviour items, while filters such as
     * profile, code prefix and tags are kept. Removing before adding keeps the overridden values
     * from sitting next to the values taken from the file or the defaults.
     */
    private static void overwriteParamConfiguration(ElementConfiguration configuration, ConfigOverwritten.ParameterConfigOverwritten overwritten) {
        removeDeletedItems(configuration);

        configuration.addConfigurationItem(new CanSearchWithinParametersMatrixConfigurationItem(overwritten.searchWithinParameterMatrix()));
        configuration.addConfigurationItem(new CanDeleteElementsConfigurationItem(overwritten.removeNotInSnapshot()));
        configuration.addConfigurationItem(new CanForceDeleteElementConfigurationItem(overwritten.forceDelete()));
    }

    private static boolean shouldOverwriteFunctionConfiguration(ElementConfiguration configuration, ConfigOverwritten configOverwritten) {
        return configuration != null && configOverwritten.functionConfig() != null;
    }

    private static void overwriteFunctionConfiguration(ElementConfiguration configuration, ConfigOverwritten.FunctionConfigOverwritten overwritten) {
        removeDeletedItems(configuration);

        configuration.addConfigurationItem(new CanSearchWithinParametersMatrixConfigurationItem(overwritten.searchWithinParameterMatrix()));
        configuration.addConfigurationItem(new CanDeleteElementsConfigurationItem(overwritten.removeNotInSnapshot()));
        configuration.addConfigurationItem(new CanForceDeleteElementConfigurationItem(overwritten.forceDelete()));
    }

    private static boolean shouldOverwriteDomainConfiguration(ElementConfiguration configuration, ConfigOverwritten configOverwritten) {
        return configuration != null && configOverwritten.domainConfig() != null;
    }

    /**
     * Domain, test and test package only carry a delete item, so only that one type is swapped. If
     * the domain entry came from a profile filter alone, there is no prior delete item and the
     * override just adds one.
     */
    private static void overwriteDomainConfiguration(ElementConfiguration configuration, ConfigOverwritten.DomainConfigOverwritten configOverwritten) {
        configuration.removeSingleConfigurationItemOfType(CanDeleteElementsConfigurationItem.class);
        configuration.addConfigurationItem(new CanDeleteElementsConfigurationItem(configOverwritten.removeNotInSnapshot()));
    }

    private static boolean shouldOverwriteTestConfiguration(ElementConfiguration configuration, ConfigOverwritten configOverwritten) {
        return configuration != null && configOverwritten.testConfig() != null;
    }

    private static void overwriteTestConfiguration(ElementConfiguration configuration, ConfigOverwritten.TestConfigOverwritten configOverwritten) {
        configuration.removeSingleConfigurationItemOfType(CanDeleteElementsConfigurationItem.class);
        configuration.addConfigurationItem(new CanDeleteElementsConfigurationItem(configOverwritten.removeNotInSnapshot()));
    }

    private static boolean shouldOverwriteTestPackageConfiguration(ElementConfiguration configuration, ConfigOverwritten configOverwritten) {
        return configuration != null && configOverwritten.testPackageConfig() != null;
    }

    private static void overwriteTestPackageConfiguration(ElementConfiguration configuration, ConfigOverwritten.TestPackageConfigOverwritten configOverwritten) {
        configuration.removeSingleConfigurationItemOfType(CanDeleteElementsConfigurationItem.class);
        configuration.addConfigurationItem(new CanDeleteElementsConfigurationItem(configOverwritten.removeNotInSnapshot()));
    }

    /**
     * Clears exactly the three item types that the function and parameter overrides re-add
     * afterwards.
     */
    private static void removeDeletedItems(ElementConfiguration elementConfiguration) {
        elementConfiguration.removeSingleConfigurationItemOfType(CanSearchWithinParametersMatrixConfigurationItem.class);
        elementConfiguration.removeSingleConfigurationItemOfType(CanDeleteElementsConfigurationItem.class);
        elementConfiguration.removeSingleConfigurationItemOfType(CanForceDeleteElementConfigurationItem.class);
    }


    @Override
    public Map<SnapshotElement, ElementConfiguration> buildConfigurationForElementsFrom(Path path, boolean considerConfigFile, @Nullable ConfigOverwritten configOverwritten) {
        final Map<SnapshotElement, ElementConfiguration> config = createConfiguration(path, considerConfigFile);

        if (configOverwritten != null) {
            return overwriteConfig(config, configOverwritten);
        }

        return config;
    }

    private Map<SnapshotElement, ElementConfiguration> createConfiguration(Path path, boolean considerConfigFile) {
        // Without the config file the snapshot is not even opened, so profile directories are not
        // considered either.
        if (!considerConfigFile) {
            return createDefaultImportConfigurationForElements();
        }

        // The zip file system is closed when this block ends, so all reading of the config file
        // and the profile directories has to finish inside it.
        try (FileSystem zipFileSystem = ZipUtils.getZipFileSystem(path)) {
            Path configPath = zipFileSystem.getPath("/", SnapshotPath.COMMON_CONFIG.getPath());

            if (Files.exists(configPath)) {
                RootConfigModel rootConfigModel = configFileReader.readConfigFile(configPath);
                return convertConfigModel(rootConfigModel);
            }

            log.warn("Snapshot {} does not contain {}, treating it as an export without filters", path, SnapshotPath.COMMON_CONFIG.getPath());
            return createConfigurationForSnapshotWithoutConfigFile(zipFileSystem);
        } catch (IOException e) {
            log.error("Problem with reading path: {}", path, e);
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Used for snapshots without a config file. It starts from the defaults, disables matrix
     * search for functions and parameters, and restricts functions, parameters and domain to the
     * profiles present in the snapshot. Tests and test packages get no profile filter.
     */
    private Map<SnapshotElement, ElementConfiguration> createConfigurationForSnapshotWithoutConfigFile(FileSystem zipFileSystem) throws IOException {
        final Map<SnapshotElement, ElementConfiguration> configurationMap = createDefaultImportConfigurationForElements();
        final Set<String> profiles = readProfileCodes(zipFileSystem);

        for (var element : List.of(SnapshotElement.FUNCTION, SnapshotElement.PARAM)) {
            configurationMap.get(element).addSingleConfigurationItem(new CanSearchWithinParametersMatrixConfigurationItem(false));
        }

        // With no profile directories at all, no ProfileFilter is added, so the profile dimension
        // stays unfiltered. An empty set is never passed into the filter.
        if (!profiles.isEmpty()) {
            final var profileFilter = new ProfileFilter(profiles);

            // One filter instance is shared by the three configurations.
            for (var element : List.of(SnapshotElement.FUNCTION, SnapshotElement.PARAM, SnapshotElement.DOMAIN)) {
                configurationMap.get(element).addSingleConfigurationItem(profileFilter);
            }
        }

        return configurationMap;
    }

    /**
     * Collects the union of profile directory names from the top-level profiles directory and from
     * the profiles directories under functions and params. For example, directories profiles/X,
     * functions/profiles/Y and params/profiles/X give the set {X, Y}; the set removes the
     * duplicate X.
     */
    private Set<String> readProfileCodes(FileSystem zipFileSystem) throws IOException {
        final Set<String> profiles = new HashSet<>(listProfileDirectories(zipFileSystem, SnapshotPath.PROFILES.getPath()));

        for (var elementDirectory : List.of(SnapshotPath.FUNCTIONS, SnapshotPath.PARAMS)) {
            profiles.addAll(listProfileDirectories(zipFileSystem, elementDirectory.getPath(), SnapshotPath.PROFILES.getPath()));
        }

        return profiles;
    }

    /**
     * The path is built as "/" plus the first segment, so it is resolved from the zip root. A
     * missing path, or a path that is a plain file, gives an empty set instead of an exception.
     */
    private Set<String> listProfileDirectories(FileSystem zipFileSystem, String first, String... more) throws IOException {
        final Path profilesPath = zipFileSystem.getPath("/" + first, more);

        if (!Files.isDirectory(profilesPath)) {
            return Collections.emptySet();
        }

        final var fileHelper = new FileSystemSnapshotHelper();

        // The directory listing stream is closed by try-with-resources. Only subdirectories count
        // as profiles; plain files at that level are skipped.
        try (var children = Files.list(profilesPath)) {
            return children
                    .filter(Files::isDirectory)
                    .map(fileHelper::getDirectoryName)
                    .collect(Collectors.toSet());
        }
    }


    /**
     * Always yields exactly five entries, one per element kind, each holding a delete item set
     * from its default constant.
     */
    private Map<SnapshotElement, ElementConfiguration> createDefaultImportConfigurationForElements() {
        return Stream.of(
                        createCanRemoveConfiguration(SnapshotElement.FUNCTION, DEFAULT_FUNCTION_CAN_REMOVE),
                        createCanRemoveConfiguration(SnapshotElement.PARAM, DEFAULT_PARAMETERS_CAN_REMOVE),
                        createCanRemoveConfiguration(SnapshotElement.DOMAIN, DEFAULT_DOMAIN_CAN_REMOVE),
                        createCanRemoveConfiguration(SnapshotElement.TEST, DEFAULT_TEST_CAN_REMOVE),
                        createCanRemoveConfiguration(SnapshotElement.TEST_PACKAGE, DEFAULT_TEST_PACKAGE_CAN_REMOVE)
                )
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private Map.Entry<SnapshotElement, ElementConfiguration> createCanRemoveConfiguration(SnapshotElement element, boolean canRemove) {
        final ElementConfiguration result = new ElementConfiguration();

        result.addSingleConfigurationItem(new CanDeleteElementsConfigurationItem(canRemove));

        // Only functions and parameters get a force-delete item; domain, test and test package
        // configurations never contain one.
        if (!List.of(SnapshotElement.DOMAIN, SnapshotElement.TEST, SnapshotElement.TEST_PACKAGE).contains(element))
            result.addSingleConfigurationItem(new CanForceDeleteElementConfigurationItem(DEFAULT_FORCE_DELETE));

        return Maps.immutableEntry(element, result);
    }

    /**
     * Element kinds whose section is absent from the file get no entry at all. Domain is the
     * exception: it still gets an entry when only profiles are given. Tests and test packages
     * never receive the profile filter.
     */
    private Map<SnapshotElement, ElementConfiguration> convertConfigModel(RootConfigModel model) {
        final Map<SnapshotElement, ElementConfiguration> configurationMap = new EnumMap<>(SnapshotElement.class);

        final Optional<ProfileFilter> profileFilter = getProfileFilter(model);
        // The matrix-search item is built once and the same instance is added to both the function
        // and the parameter configuration.
        CanSearchWithinParametersMatrixConfigurationItem canSearchWithinMatrixConfig = getCanSearchWithinConfig(model);

        // Example: a file with profiles {A, B}, a functions section and no parameters section
        // produces FUNCTION (with profile filter and search item) and DOMAIN (profile filter
        // only), but no PARAM entry.
        if (model.getFunctions() != null) {
            final ElementConfiguration functionsConfig = getConfigurationFor(model.getFunctions());

            // set common filters
            profileFilter.ifPresent(functionsConfig::addSingleConfigurationItem);
            functionsConfig.addSingleConfigurationItem(canSearchWithinMatrixConfig);

            configurationMap.put(SnapshotElement.FUNCTION, functionsConfig);
        }

        if (model.getParameters() != null) {
            final ElementConfiguration parametersConfig = getConfigurationFor(model.getParameters());

            // set common filters
            profileFilter.ifPresent(parametersConfig::addSingleConfigurationItem);
            parametersConfig.addSingleConfigurationItem(canSearchWithinMatrixConfig);

            configurationMap.put(SnapshotElement.PARAM, parametersConfig);
        }

        getConfigurationForDomain(model.getDomain(), profileFilter.orElse(null))
                .ifPresent(domainConfig -> configurationMap.put(SnapshotElement.DOMAIN, domainConfig));

        getConfigurationForTest(model.getTest()).ifPresent(config -> configurationMap.put(SnapshotElement.TEST, config));
        getConfigurationForTestPackage(model.getTestPackage()).ifPresent(config -> configurationMap.put(SnapshotElement.TEST_PACKAGE, config));

        return configurationMap;
    }

    private CanSearchWithinParametersMatrixConfigurationItem getCanSearchWithinConfig(RootConfigModel model) {
        return new CanSearchWithinParametersMatrixConfigurationItem(model.isSearchWithinParameterMatrix());
    }

    /**
     * A null or empty profile set yields no filter, rather than a filter that would match nothing.
     */
    private Optional<ProfileFilter> getProfileFilter(RootConfigModel model) {
        final Set<String> profiles = model.getProfiles();

        if (!CollectionUtils.isEmpty(profiles)) {
            return Optional.of(new ProfileFilter(profiles));
        }

        return Optional.empty();
    }


    /**
     * Shared by functions and parameters. The prefix and tags values are passed through exactly as
     * the model holds them, and any empty or null handling happens inside the filter classes.
     */
    private ElementConfiguration getConfigurationFor(FunctionAndParamConfigModel model) {
        final ElementConfiguration elementConfiguration = new ElementConfiguration();

        elementConfiguration.addSingleConfigurationItem(new StartWithCodeFilter(model.getNameStartsWith()));
        elementConfiguration.addSingleConfigurationItem(new CanDeleteElementsConfigurationItem(model.isRemoveNotInSnapshot()));
        elementConfiguration.addSingleConfigurationItem(new CanForceDeleteElementConfigurationItem(model.isForceDelete()));
        elementConfiguration.addSingleConfigurationItem(new ContainsTagsFilter(model.getContainsTags()));

        return elementConfiguration;
    }

    private Optional<ElementConfiguration> getConfigurationForDomain(DomainConfigModel domainConfigModel, ProfileFilter profileFilter) {
        // A domain entry is produced if either source contributes something. With neither a domain
        // section nor profiles, the domain is left out of the map.
        if (domainConfigModel == null && profileFilter == null) {
            return Optional.empty();
        }

        final ElementConfiguration elementConfiguration = new ElementConfiguration();

        if (domainConfigModel != null) {
            final boolean removeNotInSnapshot = domainConfigModel.isRemoveNotInSnapshot();

            elementConfiguration.addConfigurationItem(new CanDeleteElementsConfigurationItem(removeNotInSnapshot));
        }

        if (profileFilter != null) {
            elementConfiguration.addSingleConfigurationItem(profileFilter);
        }

        return Optional.of(elementConfiguration);
    }

    private Optional<ElementConfiguration> getConfigurationForTest(TestConfigModel model) {
        if (model == null) {
            return Optional.empty();
        }

        final ElementConfiguration elementConfiguration = new ElementConfiguration();

        // Test and test package entries carry only a delete item and a code-prefix filter; they
        // receive neither profile nor tag filtering.
        elementConfiguration.addConfigurationItem(new CanDeleteElementsConfigurationItem(model.isRemoveNotInSnapshot()));
        elementConfiguration.addSingleConfigurationItem(new StartWithCodeFilter(model.getNameStartsWith()));

        return Optional.of(elementConfiguration);
    }

    private Optional<ElementConfiguration> getConfigurationForTestPackage(TestPackageConfigModel model) {
        if (model == null) {
            return Optional.empty();
        }

        final ElementConfiguration elementConfiguration = new ElementConfiguration();

        elementConfiguration.addConfigurationItem(new CanDeleteElementsConfigurationItem(model.isRemoveNotInSnapshot()));
        elementConfiguration.addSingleConfigurationItem(new StartWithCodeFilter(model.getNameStartsWith()));

        return Optional.of(elementConfiguration);
    }


    /**
     * Each element is checked independently, so an override section for an element missing from
     * the map is silently skipped. The map itself is only read, never written.
     */
    private Map<SnapshotElement, ElementConfiguration> overwriteConfig(Map<SnapshotElement, ElementConfiguration> config, ConfigOverwritten configOverwritten) {
        if (shouldOverwriteParameterConfiguration(config.get(SnapshotElement.PARAM), configOverwritten)) {
            overwriteParamConfiguration(config.get(SnapshotElement.PARAM), configOverwritten.parameterConfig());
        }
        if (shouldOverwriteFunctionConfiguration(config.get(SnapshotElement.FUNCTION), configOverwritten)) {
            overwriteFunctionConfiguration(config.get(SnapshotElement.FUNCTION), configOverwritten.functionConfig());
        }
        if (shouldOverwriteDomainConfiguration(config.get(SnapshotElement.DOMAIN), configOverwritten)) {
            overwriteDomainConfiguration(config.get(SnapshotElement.DOMAIN), configOverwritten.domainConfig());
        }
        if (shouldOverwriteTestConfiguration(config.get(SnapshotElement.TEST), configOverwritten)) {
            overwriteTestConfiguration(config.get(SnapshotElement.TEST), configOverwritten.testConfig());
        }
        if (shouldOverwriteTestPackageConfiguration(config.get(SnapshotElement.TEST_PACKAGE), configOverwritten)) {
            overwriteTestPackageConfiguration(config.get(SnapshotElement.TEST_PACKAGE), configOverwritten.testPackageConfig());
        }

        return config;
    }

}
