/*
 * Builds a tree of DomainElement objects while Files.walkFileTree-style traversal visits a
 * snapshot directory. Each directory's children are registered in a shared path-to-wrapper map
 * before the walk reaches them. Later directories and files use that map to find the element they
 * belong to. Directories directly under the global config directory start root-level collections.
 * Deeper directories are matched to collections of their nearest registered ancestor's type.
 * Supported files are then applied to that ancestor's element. Each child is attached to its
 * parent element while it is created, so getDomainElements need only return the root wrappers.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import io.oblevik.core.imports.xml.domain.DomainElement;
import io.oblevik.core.imports.xml.domain.DomainType;
import io.oblevik.core.imports.xml.domain.DomainTypeCollection;
import io.oblevik.runtime.helper.snapshot.SnapshotFileHelper;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import static io.oblevik.runtime.core.datasource.snapshot.SnapshotPath.DOMAIN_CONF;
import static io.oblevik.runtime.core.datasource.snapshot.SnapshotPath.REGIONS;
import static io.oblevik.runtime.core.datasource.snapshot.SnapshotPath.REGIONS_WITH_SEPARATOR;
import static io.oblevik.runtime.core.datasource.snapshot.domain.PathUtils.removeLastSeparatorFrom;

@Slf4j
public class DomainReaderVisitorImpl extends DomainReaderVisitor<Path> {

    private static final String MISSING_DER_FOR_ROOT_ERROR_MSG = "Missing domain type collection code for %s in root type definition";
    private static final String MISSING_DOMAIN_WRAPPER_DEFINITION_MSG = "Missing domain wrapper definition for dir: %s";
    private static final String FILE_IS_NOT_SUPPORTED_MSG = "File is not supported: %s";
    private static final String PROCESSING_CHILDREN_ERROR_MSG = "There was a problem while processing children: %s";

    private final SnapshotFileHelper fileHelper;
    private final DomainDirectoryAnalyzer domainDirectoryAnalyzer;
    private final DomainDefinitionXmlHelper xmlHelper;
    private DomainImportFilesProcessor domainImportFilesProcessor;
    private String profile;
    /**
     * Keys are directory paths without a trailing separator. Values wrap the element that owns
     * that directory. The map is only filled as directories are pre-visited, so lookups depend on
     * the parent having been visited first.
     */
    private Map<String, DomainWrapper> dirPathAndDomainWrapper = new HashMap<>();

    public DomainReaderVisitorImpl(String profile,
                                   SnapshotFileHelper fileHelper,
                                   DomainDefinitionXmlHelper domainDefinitionXmlHelper,
                                   DomainDirectoryAnalyzer domainDirectoryAnalyzer) {
        this.profile = profile;
        this.fileHelper = fileHelper;
        this.xmlHelper = domainDefinitionXmlHelper;
        this.domainDirectoryAnalyzer = domainDirectoryAnalyzer;
        this.domainImportFilesProcessor = new DomainImportFilesProcessor(new AttributeProcessor(
                new SnapshotModelConverter<>(new SnapshotTomlFileParser(), DomainElementAttributesWrapper.class)
        ),
                new ReferenceProcessor(this.fileHelper, xmlHelper),
                new InfoProcessor(new SnapshotModelConverter<>(new SnapshotTomlFileParser(), DomainElementWrapper.class))
        );
    }

    /**
     * Returns only root elements; non-root elements are reached through the children lists that
     * addChildTo filled in.
     */
    @Override
    public Collection<DomainElement> getDomainElements() {
        return dirPathAndDomainWrapper.values().stream()
                .filter(DomainWrapper::isRootElement)
                .map(DomainWrapper::getDomainElement)
                .collect(Collectors.toList());
    }

    /**
     * Every branch returns CONTINUE, so a skipped directory still has its contents walked; it only
     * creates no new elements.
     */
    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        if (shouldDirectoryBeOmitted(dir)) {
            log.debug("Skipped path: {}", dir);
            return FileVisitResult.CONTINUE;
        }

        // For example, "items" directly under the config directory is looked up as a collection of
        // the root type. The elements found in it become root wrappers.
        if (isGlobalConfigDir(dir.getParent())) {
            log.debug("Processing root level for: {}", dir);
            processRootLevel(dir);
            return FileVisitResult.CONTINUE;
        }

        // For "items/A/parts", the nearest registered key is "items/A". That element's type is
        // then asked for a collection named "parts". Reaching this with no registered ancestor is
        // treated as a malformed snapshot.
        var domainWrapper = findDomainWrapperWithElement(dir).orElseThrow(() ->
                new IllegalArgumentException(String.format(MISSING_DOMAIN_WRAPPER_DEFINITION_MSG, dir.toString()))
        );
        var directoryName = fileHelper.getDirectoryName(dir);
        Optional<DomainTypeCollection> domainTypeCollection = xmlHelper.getDomainTypeCollection(domainWrapper.getDomainType(), directoryName);
        // An element directory such as "items/A" usually has no collection matching its own name,
        // so nothing is added for it.
        domainTypeCollection.ifPresent(dtc -> processDirectory(dir, domainWrapper, dtc));
        return FileVisitResult.CONTINUE;
    }

    /**
     * Files are matched to the element of their nearest registered directory. A supported file
     * with no such directory is skipped, but any unsupported file aborts the import.
     */
    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        if (domainImportFilesProcessor.isFileAcceptable(file)) {
            log.debug("Start processing file: {}", file);
            findDomainWrapperWithElement(file).ifPresent(domainWrapper ->
                    domainImportFilesProcessor.process(domainWrapper, file));
        } else {
            throw new ImportSnapshotException(String.format(FILE_IS_NOT_SUPPORTED_MSG, file.toString()));
        }
        return FileVisitResult.CONTINUE;
    }

    private boolean shouldDirectoryBeOmitted(Path dir) {
        return isGlobalConfigDir(dir) || isPartOfRegionVersionPath(dir);
    }

    private boolean isGlobalConfigDir(Path dir) {
        return dir.endsWith(DOMAIN_CONF.getPath());
    }

    /**
     * Covers the regions directory itself and the two directory levels below it. Elements three
     * levels down are keyed by processChildrenFromRegion instead.
     */
    private boolean isPartOfRegionVersionPath(Path dir) {
        return dir.endsWith(REGIONS_WITH_SEPARATOR.getPath()) ||
                dir.getParent().endsWith(REGIONS_WITH_SEPARATOR.getPath()) ||
                dir.getParent().getParent().endsWith(REGIONS_WITH_SEPARATOR.getPath());
    }

    /**
     * A directory name with no matching collection in the root type throws, unlike deeper levels,
     * where a missing collection is simply skipped.
     */
    private void processRootLevel(Path dir) throws IOException {
        var root = xmlHelper.findRoot();
        var directoryName = fileHelper.getDirectoryName(dir);
        var colTypeDef = xmlHelper.getDomainTypeCollection(root, directoryName).orElseThrow(() -> new ImportSnapshotException(String.format(MISSING_DER_FOR_ROOT_ERROR_MSG, directoryName)));
        var domainType = xmlHelper.getDomainTypeBasedOnTypeCode(colTypeDef);
        var rootProcessResult = processChildrenBasedOnCollectionTypeDefinition(dir, null, colTypeDef, domainType);
        dirPathAndDomainWrapper.putAll(rootProcessResult);
    }

    private void processDirectory(Path dir, DomainWrapper domainWrapper, DomainTypeCollection dtc) {
        var collectionTypeCode = dtc.getCollectionTypeCode();
        var domainType = xmlHelper.getDomainType(collectionTypeCode);
        Map<String, DomainWrapper> processDirResult;
        try {
            processDirResult = processChildrenBasedOnCollectionTypeDefinition(dir, domainWrapper, dtc, domainType);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            // Only the directory goes into the new exception. The original IOException and its
            // stack trace reach the log alone.
            throw new ImportSnapshotException(String.format(PROCESSING_CHILDREN_ERROR_MSG, dir));
        }
        dirPathAndDomainWrapper.putAll(processDirResult);
    }

    /**
     * Direct children are added first, so a region child that resolves to the same key replaces
     * the direct one.
     */
    private Map<String, DomainWrapper> processChildrenBasedOnCollectionTypeDefinition(Path dir, DomainWrapper parentDomainWrapper, DomainTypeCollection dtc, DomainType domainType) throws IOException {
        Map<String, DomainWrapper> result = new HashMap<>();
        result.putAll(processDirectChildren(dir, parentDomainWrapper, dtc, domainType));
        result.putAll(processChildrenFromRegion(dir, parentDomainWrapper, dtc, domainType));
        log.debug("Created children for dir: {}, children: {}", dir, result);
        return result;
    }

    private Map<String, DomainWrapper> processChildrenFromRegion(Path dir, DomainWrapper parentDomainWrapper, DomainTypeCollection dtc, DomainType domainType) throws IOException {
        log.debug("Start analyzing possible children directories with region and version of: {}", dir);
        List<ElementWithRegionVersion> namesFromRegionVersionDirectory = domainDirectoryAnalyzer.getNamesFromRegionVersionDirectory(dir);
        log.debug("Found possible children directories with region and version: {}", namesFromRegionVersionDirectory);
        log.debug("Found possible number of children: {}", namesFromRegionVersionDirectory.size());

        // Keys follow the regions/region/version/code layout, so later pre-visits of those element
        // directories find their wrappers. Collectors.toMap throws IllegalStateException if two
        // elements resolve to the same key.
        return namesFromRegionVersionDirectory.stream()
                .map(regionElement -> DomainElementFactory.create(profile, regionElement.getName(), dtc, regionElement.getRegionCode(), regionElement.getVersion()))
                .collect(Collectors.toMap(domainElement -> removeLastSeparatorFrom(resolvePathForRegion(dir, domainElement)), element -> getDomainWrapper(parentDomainWrapper, domainType, element)));
    }

    private Map<String, DomainWrapper> processDirectChildren(Path dir, DomainWrapper parentDomainWrapper, DomainTypeCollection dtc, DomainType domainType) throws IOException {
        log.debug("Start analyzing direct directories of: {}", dir);
        List<String> subDirNames = domainDirectoryAnalyzer.getSubDirNames(dir);
        log.debug("Found direct children directories: {}", subDirNames);
        log.debug("Found direct number of children: {}", subDirNames.size());

        return subDirNames.stream()
                .map(subDirName -> DomainElementFactory.create(profile, subDirName, dtc))
                .collect(Collectors.toMap(element -> removeLastSeparatorFrom(dir.resolve(element.getCode())), element -> getDomainWrapper(parentDomainWrapper, domainType, element)));
    }

    /**
     * A non-null parent gets the element attached as a child, possibly overwriting its region and
     * version, and a child wrapper is returned. orElse builds the root wrapper eagerly, but it is
     * returned only when the parent is null.
     */
    private DomainWrapper getDomainWrapper(DomainWrapper domainWrapper, DomainType domainType, DomainElement element) {
        return Optional.ofNullable(domainWrapper).map(parent -> {
            parent.addChildTo(element);
            return DomainWrapper.createWrapperForChildElement(element, domainType);
        }).orElse(DomainWrapper.createWrapperForRootElement(element, domainType));
    }

    private Path resolvePathForRegion(Path dir, DomainElement element) {
        return dir.resolve(REGIONS.getPath())
                .resolve(element.getRegionCode())
                .resolve(element.getVersionNumber())
                .resolve(element.getCode());
    }

    /**
     * Walks upward until a registered key is found. The walk stops, returning empty, at the config
     * directory or past the path root. For example, "items/A/info.txt" misses, then "items/A"
     * hits.
     */
    private Optional<DomainWrapper> findDomainWrapperWithElement(Path directory) {
        if (directory == null || isGlobalConfigDir(directory)) {
            return Optional.empty();
        }
        var key = removeLastSeparatorFrom(directory);
        if (dirPathAndDomainWrapper.containsKey(key)) {
            return Optional.of(dirPathAndDomainWrapper.get(key));
        } else {
            return findDomainWrapperWithElement(directory.getParent());
        }
    }
}
