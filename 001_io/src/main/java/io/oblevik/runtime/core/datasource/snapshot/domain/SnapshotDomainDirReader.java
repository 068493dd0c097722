/*
 * Builds and caches an in-memory domain model for each profile from a snapshot directory. For a
 * profile, the definition XML is read through the SnapshotReader. The profile's configuration tree
 * is then walked with a file visitor, and the root elements it finds replace the definition's
 * elements. Types then get numeric ids, each type's collections become CollectionElement entries,
 * and the element tree is flattened into elements and references that point at those collections.
 * Every public getter first calls the synchronized load, which parses a profile at most once per
 * instance.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import io.oblevik.core.imports.xml.domain.DomainAttribute;
import io.oblevik.core.imports.xml.domain.DomainAttributes;
import io.oblevik.core.imports.xml.domain.DomainDefinition;
import io.oblevik.core.imports.xml.domain.DomainElement;
import io.oblevik.core.imports.xml.domain.DomainElements;
import io.oblevik.core.imports.xml.domain.DomainExtraAttribute;
import io.oblevik.core.imports.xml.domain.DomainExtraAttributes;
import io.oblevik.core.imports.xml.domain.DomainType;
import io.oblevik.core.imports.xml.domain.DomainTypeAttributes;
import io.oblevik.core.imports.xml.domain.DomainTypeCollection;
import io.oblevik.core.imports.xml.domain.Reference;
import io.oblevik.runtime.core.datasource.snapshot.SnapshotPath;
import io.oblevik.runtime.core.datasource.snapshot.helper.SnapshotDataSourceConstants;
import io.oblevik.runtime.core.datasource.snapshot.reader.SnapshotReader;
import io.oblevik.runtime.helper.snapshot.DomainXMLUtils;
import io.oblevik.runtime.helper.snapshot.FileSystemSnapshotHelper;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.input.ReaderInputStream;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Class responsible for parsing {@link Domain} from directory structure.
 */
@Slf4j
public class SnapshotDomainDirReader {

    private static final String DEFINITION_EXTENSION = ".xml";

    /**
     * The type, collection and element counters belong to the instance, not to a profile, so ids
     * depend on load order. For example, a first profile with three types uses type ids 100 to
     * 102, and the next profile loaded starts at 103.
     */
    private final AtomicInteger typeIdGenerator = new AtomicInteger(100);

    private final AtomicInteger collIdGenerator = new AtomicInteger(200);

    private final AtomicInteger eleIdGenerator = new AtomicInteger(300);

    /**
     * Parsed domains by profile code; the map is written only inside the synchronized load, after
     * a profile is fully built.
     */
    private final Map<String, Domain> domains = new ConcurrentHashMap<>();

    /**
     * A plain HashSet is enough here because it is read and written only inside the synchronized
     * load.
     */
    private final Set<String> loaded = new HashSet<>();

    private final SnapshotReader snapshotReader;

    private final File domainsDir;

    private final File snapDir;

    /**
     * SnapshotDomainDirReader Constructor.
     * @param snapshotPath snapshot file path
     * @param snapshotReader snapshot reader instance
     */
    public SnapshotDomainDirReader(final File snapshotPath, final SnapshotReader snapshotReader) {
        this.snapDir = snapshotPath;
        // Profiles live in a subdirectory of the snapshot directory; this File is also the base of
        // the profile directory handed to the visitor.
        this.domainsDir = new File(snapshotPath, SnapshotPath.DOMAINS.getPath());
        this.snapshotReader = snapshotReader;
    }

    /**
     * Get parsed and unaltered domain definition.
     * @param profile domain profile code
     * @return domain
     */
    public Domain getDomain(final String profile) {
        // Parsing happens on the first request. If it throws, the exception reaches the caller and
        // the profile is not marked loaded, so a later call retries it.
        load(profile);
        return domains.get(profile);
    }

    /**
     * Get parsed domain collection element.
     * @param profile domain profile code
     * @return collection of elements
     */
    public List<CollectionElement> getCollectionElements(final String profile) {
        load(profile);
        return domains.get(profile).collections();
    }

    /**
     * Get parsed domain elements.
     * @param profileCode domain profile code
     * @return elements
     */
    public List<Element> getElements(final String profileCode) {
        load(profileCode);
        return domains.get(profileCode).elements();
    }

    /**
     * The check and the mark run under the instance lock, so two threads asking for the same
     * profile cannot both parse it and both draw from the id counters.
     */
    private synchronized void load(final String profile) {
        if (loaded.contains(profile)) {
            return;
        }
        final DomainDefinition definitionXml = getDomainDefinitionXml(profile);
        // The steps run in dependency order: types need ids before collections look them up, and
        // collections must exist before elements resolve their collection type and references.
        final Map<Integer, DomainType> typesById = getTypesById(definitionXml);
        final List<CollectionElement> collections = buildCollection(definitionXml, typesById);
        final Pair<List<Element>, List<ReferenceElement>> elements = buildElements(definitionXml.getDomainElements(), collections);
        final Domain domain = Domain.builder()
                .types(getTypes(definitionXml))
                .typesById(typesById)
                .collections(collections)
                .elements(elements.getLeft())
                .referenceElements(elements.getRight())
                .build();
        domains.put(profile, domain);
        loaded.add(profile);
    }

    /**
     * Each type gets the next type id in list order. Keys are distinct because the counter never
     * repeats, so toMap cannot meet a duplicate key.
     */
    private Map<Integer, DomainType> getTypesById(final DomainDefinition domainDefinitionXml) {
        if (domainDefinitionXml.getDomainTypes() != null) {
            return domainDefinitionXml
                    .getDomainTypes()
                    .getDomainType()
                    .stream()
                    .collect(Collectors.toMap(type -> typeIdGenerator.getAndIncrement(), Function.identity()));
        }
        return Collections.emptyMap();
    }

    private List<CollectionElement> buildCollection(final DomainDefinition domainDefinitionXml, final Map<Integer, DomainType> typesById) {
        // Like getTypesById and getTypes, a missing types section is treated as empty.
        if (domainDefinitionXml.getDomainTypes() == null) {
            return Collections.emptyList();
        }
        // Each type's collections are flattened into one list, in type order and then collection
        // order.
        return domainDefinitionXml.getDomainTypes()
                .getDomainType()
                .stream()
                .map(domainType -> buildTypeCollections(domainType, typesById))
                .flatMap(Collection::stream)
                .toList();
    }

    private DomainDefinition getDomainDefinitionXml(final String profile) {
        // Try-with-resources closes the stream once the XML is parsed, before the configuration
        // tree is walked.
        try (ReaderInputStream inputStream = getReaderInputStream(profile)) {
            final DomainDefinition domainDefinitionXml = DomainXMLUtils.getDomain(inputStream);
            // The visitor gets the parsed definition so the elements it finds on disk are built
            // against it.
            final DomainReaderVisitor<Path> visitor = buildDomainFileSystemVisitor(
                    Path.of(this.domainsDir.getPath(), profile),
                    domainDefinitionXml
            );
            // The configuration tree sits under domains, then the profile, then the configuration
            // subpath, and the SnapshotReader resolves that path against the snapshot directory.
            final Path domainConfigurationPath = snapshotReader.getPath(this.snapDir.toPath(), SnapshotPath.DOMAINS.getPath() + SnapshotDataSourceConstants.PATH_SEPARATOR + profile + SnapshotDataSourceConstants.PATH_SEPARATOR + SnapshotPath.DOMAIN_CONF.getPath());
            log.debug("Path to configuration is: {} and start analyzing this path", domainConfigurationPath);
            Files.walkFileTree(domainConfigurationPath, visitor);
            final DomainElements elements = new DomainElements();
            elements.getDomainElement().addAll(visitor.getDomainElements());
            log.debug(
                    "Finished walking on domain configuration tree with number of root elements: {}",
                    elements.getDomainElement().size()
            );
            // Elements found on disk replace any elements the definition file itself declared.
            domainDefinitionXml.setDomainElements(elements);
            return domainDefinitionXml;
        } catch (final IOException e) {
            // I/O errors from reading or walking are rethrown unchecked, so load aborts without
            // caching the profile.
            throw new RuntimeException(e);
        }
    }

    private ReaderInputStream getReaderInputStream(final String profile) {
        try {
            // The definition file is named after the profile; for example, profile sales gives
            // domains, sales, the definition subpath and then sales.xml, joined by the configured
            // separator.
            final Path p = Path.of(
                    SnapshotPath.DOMAINS.getPath() + SnapshotDataSourceConstants.PATH_SEPARATOR + profile + SnapshotDataSourceConstants.PATH_SEPARATOR + SnapshotPath.DOMAIN_DEF.getPath() + SnapshotDataSourceConstants.PATH_SEPARATOR + profile + DEFINITION_EXTENSION);
            final Reader reader = snapshotReader.getReader(this.snapDir, p);
            // The reader is wrapped as a UTF-8 byte stream because DomainXMLUtils.getDomain is
            // given an input stream.
            return ReaderInputStream.builder().setReader(reader).setCharset(StandardCharsets.UTF_8).get();
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    private Pair<List<Element>, List<ReferenceElement>> buildElements(
            final DomainElements elements,
            final List<CollectionElement> collections
    ) {
        // A null element list yields two empty lists.
        if (elements.getDomainElement() == null) {
            return Pair.of(Collections.emptyList(), Collections.emptyList());
        }
        final List<Element> result = new ArrayList<>();
        final List<ReferenceElement> referenceElements = new ArrayList<>();
        // Each root element starts a depth-first walk with no parent, and the walk fills both
        // lists in place.
        elements.getDomainElement().forEach(element -> addElement(null, element, result, referenceElements, null, collections));
        return Pair.of(result, referenceElements);
    }

    private void addElement(
            final DomainElement parent,
            final DomainElement child,
            final List<Element> result,
            final List<ReferenceElement> references,
            final Element parentEle,
            final List<CollectionElement> collections
    ) {
        // The element is built and added before its children are visited, so in the result every
        // parent comes before its descendants and has a smaller id.
        final Element element = Element
                .builder()
                .id(eleIdGenerator.getAndIncrement())
                .parentId(parentEle != null ? parentEle.id() : null)
                .path((parentEle != null ? parentEle.path() : "") + "/" + child.getCollectionTypeCode() + "[" + child.getCode() + "]")
                .code(child.getCode())
                .name(child.getName())
                .description(child.getDescription())
                .type(findCollectionElement(parent, child, collections))
                .regionCode(child.getRegionCode())
                .versionNumber(child.getVersionNumber())
                .extraAttributes(buildExtraAttributes(child.getDomainExtraAttrs()))
                .attributes(buildAttributes(child.getDomainAttributes()))
                .build();
        result.add(element);
        if (child.getReferences() != null) {
            // Each reference is attached to the element just built and must name an existing
            // collection code; otherwise getCollectionElement throws.
            child.getReferences().getReference().forEach(reference -> references.add(
                    ReferenceElement
                            .builder()
                            .path(reference.getPath())
                            .parentId(element.id())
                            .collectionId(getCollectionElement(collections, reference).id())
                            .parentCollectionCode(reference.getCollectionCode())
                            .build()
            ));
        }
        if (child.getChildren() != null) {
            // The current XML element becomes the parent used for type lookup, and the built
            // element supplies the parent id and path.
            child.getChildren().getChildElement().forEach(domainElement -> addElement(child, domainElement, result, references, element, collections));
        }
    }

    private static CollectionElement getCollectionElement(final List<CollectionElement> collections, final Reference reference) {
        // This matches on collection code alone; if several collections share a code, the stream
        // returns whichever it finds.
        return collections.stream()
                .filter(e -> e.code().equals(reference.getCollectionCode()))
                .findAny()
                .orElseThrow(() -> new IllegalStateException("Cannot find collection element " + reference.getCollectionCode()));
    }

    private List<ElementAttribute> buildAttributes(final DomainAttributes domainAttrs) {
        if (domainAttrs == null) {
            return Collections.emptyList();
        }
        return domainAttrs.getDomainAttribute().stream().map(this::buildAttribute).toList();
    }

    private ElementAttribute buildAttribute(final DomainAttribute attribute) {
        return ElementAttribute.builder()
                .attrCode(attribute.getAttributeCode())
                .refName(attribute.getRefName())
                .refType(attribute.getRefType().value())
                .build();
    }

    private List<ElementAttributeExtra> buildExtraAttributes(final DomainExtraAttributes domainExtraAttrs) {
        if (domainExtraAttrs == null) {
            return Collections.emptyList();
        }
        return domainExtraAttrs.getDomainExtraAttr().stream().map(this::buildExtraAttribute).toList();
    }

    private ElementAttributeExtra buildExtraAttribute(final DomainExtraAttribute domainExtraAttribute) {
        return ElementAttributeExtra.builder()
                .attrCode(domainExtraAttribute.getCode())
                .attrName(domainExtraAttribute.getName())
                .attrValue(domainExtraAttribute.getAttrValue())
                .refType(domainExtraAttribute.getRefType().value())
                .build();
    }

    /**
     * Root elements match by collection type code only. Nested ones must also match the parent's
     * collection type as owning type and the child's collection code. No match throws
     * NoSuchElementException.
     */
    private CollectionElement findCollectionElement(final DomainElement parent, final DomainElement child, final List<CollectionElement> collections) {
        if (parent != null) {
            return collections.stream()
                    .filter(element -> Objects.equals(element.parentTypeCode(), parent.getCollectionTypeCode()))
                    .filter(element -> Objects.equals(element.typeCode(), child.getCollectionTypeCode()))
                    .filter(element -> Objects.equals(element.code(), child.getCollectionCode()))
                    .findAny()
                    .orElseThrow();
        }
        return collections.stream().filter(t -> Objects.equals(t.typeCode(), child.getCollectionTypeCode())).findAny().orElseThrow();
    }

    private List<CollectionElement> buildTypeCollections(final DomainType domainType, final Map<Integer, DomainType> typesById) {
        // A type without collections contributes nothing.
        if (domainType.getTypeCollections() == null) {
            return Collections.emptyList();
        }
        return domainType.getTypeCollections()
                .getTypeCollection()
                .stream()
                .map(col -> buildCollectionElement(domainType, col, typesById))
                .toList();
    }

    private CollectionElement buildCollectionElement(final DomainType t, final DomainTypeCollection coll, final Map<Integer, DomainType> typesById) {
        // The collection's own type supplies collectionTypeId and the attribute list, while the
        // owning type t supplies typeId, parentTypeCode, the root flag and the nature. A missing
        // nature or order stays null, and an unknown type code on either side makes findTypeId
        // throw.
        final Map.Entry<Integer, DomainType> collectionTypeEntry = findTypeId(coll.getCollectionTypeCode(), typesById);
        return CollectionElement.builder()
                .id(collIdGenerator.getAndIncrement())
                .code(coll.getCode())
                .name(coll.getName())
                .collectionTypeId(collectionTypeEntry.getKey())
                .typeCode(coll.getCollectionTypeCode())
                .typeId(findTypeId(t.getCode(), typesById).getKey())
                .root(t.isRootType())
                .typeNature(t.getTypeNature() != null ? t.getTypeNature().value() : null)
                .order(coll.getOrder() != null ? coll.getOrder().intValue() : null)
                .parentTypeCode(t.getCode())
                .multiple(coll.isMultiple())
                .visible(coll.isVisible())
                .attrs(buildAttributes(collectionTypeEntry.getValue().getTypeAttributes()))
                .build();
    }

    /**
     * This overload builds type attribute definitions, as opposed to the one above for element
     * attribute values.
     */
    private List<AttributeType> buildAttributes(final DomainTypeAttributes typeAttributes) {
        if (typeAttributes == null) {
            return Collections.emptyList();
        }
        return typeAttributes
                .getTypeAttribute()
                .stream()
                .map(a -> AttributeType
                        .builder()
                        .attrType(a.getAttributeType().value())
                        .code(a.getCode())
                        .name(a.getName())
                        .groupName(a.getGroupName())
                        .description(a.getDescription())
                        .build()
                ).toList();
    }

    private Map.Entry<Integer, DomainType> findTypeId(final String code, final Map<Integer, DomainType> typesById) {
        // This is a linear search by type code over the id map; with duplicate codes, any matching
        // entry may be returned.
        return typesById.entrySet()
                .stream()
                .filter(e -> Objects.equals(e.getValue().getCode(), code))
                .findAny()
                .orElseThrow();
    }

    private DomainReaderVisitor<Path> buildDomainFileSystemVisitor(
            final Path profileDirectory,
            final DomainDefinition domainDefinitionXml
    ) {
        // The visitor and its directory analyzer share one file helper.
        final FileSystemSnapshotHelper fileHelper = new FileSystemSnapshotHelper();
        return new DomainReaderVisitorImpl(
                fileHelper.getDirectoryName(profileDirectory),
                fileHelper,
                new DomainDefinitionXmlHelper(domainDefinitionXml),
                new DomainDirectoryAnalyzer(fileHelper)
        );
    }

    /**
     * This returns the definition's own type list rather than a copy; an absent types section
     * gives an immutable empty list.
     */
    private static List<DomainType> getTypes(final DomainDefinition definitionXml) {
        if (definitionXml.getDomainTypes() == null) {
            return Collections.emptyList();
        }
        return definitionXml.getDomainTypes().getDomainType();
    }

}
