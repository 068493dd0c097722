/*
 * Reads a profile's domain model from a JDBC database: type collections with their attribute
 * definitions, domain elements with tags and region data, the elements' static and dynamic
 * attributes, their references, and last-modified timestamps per table and per profile. Query text
 * uses @TABLE and $column placeholders that the dialect template rewrites before it runs, and most
 * loaders return maps keyed by a numeric id turned into a string. getObjectsById and getObjectById
 * take the type map built by getTypesByCode, which is keyed by collection id, so types must be
 * loaded first. A sessionId of -1 selects committed head rows; any other value selects one work
 * session's view through sessionCondition. A region-version set narrows rows through
 * addRegionsCondition.
 */
package pl.dormezo.hyperon.runtime.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.core.domain.AttributeValueProvider;
import pl.dormezo.hyperon.runtime.dao.exception.EmptyResultDaoException;
import pl.dormezo.hyperon.runtime.dao.util.ConnectionInterceptor;
import pl.dormezo.hyperon.runtime.dao.util.LoadTime;
import pl.dormezo.hyperon.runtime.dao.util.RowMapper;
import pl.dormezo.hyperon.runtime.model.DomainAttributeDto;
import pl.dormezo.hyperon.runtime.model.HyperonAttributeDefinitionImpl;
import pl.dormezo.hyperon.runtime.model.HyperonDomainAttribute;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectImpl;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectTypeImpl;
import pl.dormezo.hyperon.runtime.model.OpenSession;
import pl.dormezo.hyperon.runtime.model.ReferenceDto;
import pl.dormezo.hyperon.runtime.model.RegionCached;
import pl.dormezo.hyperon.runtime.model.RegionVersion;
import pl.dormezo.hyperon.runtime.model.Tag;
import pl.dormezo.hyperon.runtime.model.Type;
import pl.dormezo.hyperon.runtime.profiler.attribute.AttributeKey;
import pl.dormezo.hyperon.runtime.profiler.engine.AttributeEngineProfiler;
import pl.dormezo.hyperon.runtime.sql.DialectRegistry;
import pl.dormezo.hyperon.runtime.sql.DialectTemplate;
import pl.dormezo.hyperon.runtime.version.system.SystemVersionProvider;

/**
 * Keeps no per-call state in fields: each public loader builds fresh result collections, and the
 * fields hold only the dialect and the two collaborators set at construction.
 */
public class DomainCacheJdbcDao extends BaseDao {

    private static final Logger log = LoggerFactory.getLogger(DomainCacheJdbcDao.class);

    /**
     * Default fetch size applied in the constructor; it governs the plain jdbcTemplate() calls,
     * while several loaders call jdbcTemplate(100) instead.
     */
    private static final int FETCH_SIZE = 50;
    /**
     * Fallback that normalizeDate returns when a max() query yields null, for example on an empty
     * table, so callers can compare getTime() values without null checks.
     */
    private static final Date DATE_1900;
    static {
        Calendar cal = Calendar.getInstance();
        // Calendar.set with six arguments leaves MILLISECOND untouched, so zeroing the time first
        // keeps the current milliseconds out of the constant; the date is in the default time
        // zone.
        cal.setTimeInMillis(0);
        // 1/1/1900
        cal.set(1900, 0, 1, 0, 0, 0);
        DATE_1900 = cal.getTime();
    }

    /**
     * Column aliases shared by the SQL text and the row mappers; renaming one here without
     * changing the matching "as" alias in the query makes the column lookup fail.
     */
    private final static String COLLECTION_CODE = "collectionCode";
    private final static String COLLECTION_ID = "collectionId";
    private final static String ELEMENT_COPY_FROM = "elementCopyFrom";
    private final static String OBJECT_ID = "objectId";
    private final static String OBJECT_ATTR_ID = "objectAttrId";
    private final static String OBJECT_ATTR_CODE = "objectAttrCode";

    /**
     * Taken once from the registry and used both to rewrite placeholder SQL through parse and to
     * read columns from result sets.
     */
    private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();
    private final VersionJdbcDao versionDao;
    private final SystemVersionProvider systemVersionProvider;

    public DomainCacheJdbcDao(DataSource dataSource, ConnectionInterceptor connectionInterceptor, VersionJdbcDao versionDao,
                              SystemVersionProvider systemVersionProvider) {
        super(dataSource, connectionInterceptor);
        this.versionDao = versionDao;
        this.systemVersionProvider = systemVersionProvider;
        // Must run after super, which sets up the template this setting applies to.
        setDefaultFetchSize(FETCH_SIZE);
    }

    /**
     * The result is not passed through normalizeDate, unlike the definition and per-profile date
     * methods below.
     */
    public Date getDomainElementLastUpdate() {
        log.trace("enter get last update");
        Date date = getDate("select max(lastupdate) from @DOMAINELEMENT");
        log.trace("leave get last update, date:{}",  date);
        return date;
    }

    public Date getRegionVersionLastUpdate() {
        log.trace("enter get region version last update");
        Date date = getDate("select max(lastupdate) from @REGIONVERSION");
        log.trace("leave get region version last update, date:{}",  date);
        return date;
    }

    /**
     * Takes the latest of three normalized maxima, so an empty table contributes DATE_1900 and
     * never wins against a real date. Example with getTime values: types 500, collections null
     * (becomes DATE_1900), attributes 700; tmpMax is 500, then 700 is returned. On equal times the
     * strict comparison picks the second operand, which is the same instant.
     */
    public Date getDomainDefinitionLastUpdate() {
        log.trace("enter get domain definition last update");

        Date typesDate = normalizeDate(getDate("select max(modifiedDate) from @DOMAINTYPE"));
        Date collectionDate = normalizeDate(getDate("select max(modifiedDate) from @DOMAINTYPECOLLECTION"));
        Date attributeDate = normalizeDate(getDate("select max(modifiedDate) from @DOMAINTYPEATTRIBUTE"));

        Date tmpMax = (typesDate.getTime() > collectionDate.getTime()) ? typesDate : collectionDate;
        Date date = tmpMax.getTime() > attributeDate.getTime() ? tmpMax : attributeDate;
        log.trace("leave get domain definition last update, date:{}",  date);
        return date;
    }

    /**
     * Shared helper for single-value date queries; parses the placeholder SQL before running it
     * with no parameters.
     */
    private Date getDate(String s) {
        return jdbcTemplate().queryForObject(dialect.parse(s), Date.class);
    }

    /**
     * Builds collection metadata for one profile in three steps: load collection rows, link
     * collections to each other, then attach attribute definitions. The result is keyed by
     * collection row id, while resultByTypeId groups the same objects by collectionType, the id of
     * the type whose elements the collection holds, so that attribute rows can find every
     * collection of their type.
     */
    public Map<String, HyperonDomainObjectTypeImpl> getTypesByCode(String profileCode) {
        log.trace("enter get types by id for profile:{}", profileCode);

        Map<String, HyperonDomainObjectTypeImpl> result = new HashMap<>();
        Map<String, List<HyperonDomainObjectTypeImpl>> resultByTypeId = new HashMap<>();

        String sql = dialect.parse(createTypeCollectionByProfileCodeQuery().toString());
        jdbcTemplate().query(sql, (rs, i) -> {
            HyperonDomainObjectTypeImpl type = createType(rs);

            // Keyed by the collection id (dtc.id), not the type id; getObjectsById looks types up
            // by an element's collection_id and depends on this key.
            result.put(Integer.toString(type.getId()), type);
            updateResultByTypeId(resultByTypeId, type);
            return null;
        }, profileCode);

        // Pairwise pass over all collections, quadratic in their count. A collection K becomes a
        // child of C when K belongs to the type C holds. Example: collection 10 holds type 5 and
        // collection 11 has typeId 5, so 11 is added under 10 and 10 becomes a parent of 11. A
        // collection whose typeId equals its own collectionType is linked to itself.
        for(Map.Entry<String, HyperonDomainObjectTypeImpl> collections : result.entrySet()) {
            HyperonDomainObjectTypeImpl collection = collections.getValue();
            for (Map.Entry<String, HyperonDomainObjectTypeImpl> childCollections : result.entrySet()) {
                HyperonDomainObjectTypeImpl child = childCollections.getValue();
                if (child.getTypeId().equals(collection.getCollectionType())) {
                    collection.addChildrenTypes(child);
                    child.addParentTypes(collection);
                }
            }
        }

        // Runs after the first query because it reads resultByTypeId, which that query fills;
        // attribute rows whose typeId matches no loaded collection are skipped.
        sql = dialect.parse(createTypeAttributeByProfileCodeQuery().toString());
        jdbcTemplate().query(sql, (rs, i) -> {
            int typeId = dialect.getInt(rs, "typeId");
            // One definition object per row, and that same instance is added to every collection
            // holding this type.
            HyperonAttributeDefinitionImpl attrType = createAttributeDefinition(rs);
            List<HyperonDomainObjectTypeImpl> typeList = resultByTypeId.get(Integer.toString(typeId));
            if (typeList != null) {
                for (HyperonDomainObjectTypeImpl coll : typeList) {
                    coll.addAttributeDefinition(attrType);
                }
            }
            return null;
        }, profileCode);

        return result;
    }

    /**
     * Maps one attribute-definition row. A default is set only when defaultType is non-blank, and
     * then it must be the exact name of a Type constant or Type.valueOf throws
     * IllegalArgumentException. Numeric columns read with getInt become 0 when NULL, per JDBC.
     */
    private HyperonAttributeDefinitionImpl createAttributeDefinition(final ResultSet rs) throws SQLException {
        HyperonAttributeDefinitionImpl attrType =  new HyperonAttributeDefinitionImpl(dialect.getString(rs, "attrType"),
                dialect.getString(rs, "attrCode"), dialect.getString(rs, "name"),
                dialect.getString(rs, "description"), dialect.getString(rs, "groupName"));

        String defaultType = dialect.getString(rs, "defaultType");
        if (StringUtils.isNotBlank(defaultType)) {
            attrType.setDefaultType(Type.valueOf(defaultType));
            attrType.setDefaultValue(rs.getString("defaultValue"));
        }
        attrType.setId(rs.getInt("attrId"));
        attrType.setOrder(rs.getInt("attrOrder"));
        attrType.setGroupOrder(rs.getInt("groupOrder"));

        return attrType;
    }

    /**
     * Selects live attribute definitions whose owning type is live and belongs to the given
     * profile, which is bound as the single parameter.
     */
    private StringBuilder createTypeAttributeByProfileCodeQuery() {
        StringBuilder query = new StringBuilder();

        query.append("select dta.$type_id as typeId, dta.$attrtype as attrType, dta.$code as attrCode,");
        query.append(" dta.$name as name, dta.$description as description, dta.$groupname as groupName, dta.groupOrder as groupOrder, dta.$defaultreftype as defaultType, dta.$defaultrefname as defaultValue, dta.id as attrId, dta.attrorder as attrOrder");
        query.append(" from @DOMAINTYPEATTRIBUTE dta");
        query.append(" inner join @domainType dt on dt.id=dta.type_id and dt.archive=0");
        query.append(" where dt.profile_code=?");
        query.append(" and dta.archive=0");

        return query;
    }

    /**
     * Maps one collection row. In the query, typeId and parentTypeCode describe the type that owns
     * the collection, while collectionType, typeCode and typeName describe the type of its
     * elements. NULL integers read as 0 and NULL booleans as false, per JDBC.
     */
    private HyperonDomainObjectTypeImpl createType(ResultSet rs) throws SQLException {
        HyperonDomainObjectTypeImpl type = new HyperonDomainObjectTypeImpl(rs.getInt("id"),
                dialect.getString(rs, COLLECTION_CODE), dialect.getString(rs, "collectionName"));
        type.setCollectionType(rs.getInt("collectionType"));
        type.setTypeId(rs.getInt("typeId"));
        type.setTypeCode(rs.getString("typeCode"));
        type.setTypeName(rs.getString("typeName"));
        type.setMultiple(rs.getBoolean("multiple"));
        type.setVisible(rs.getBoolean("visible"));
        type.setRootCollection(rs.getBoolean("rootCollection"));
        type.setParentTypeCode(rs.getString("parentTypeCode"));
        type.setTypeNature(rs.getString("typeNature"));
        type.setOrder(rs.getInt("collOrder"));
        return type;
    }

    /**
     * Joins each collection to two types: dt, the element type (collectionType_id), and dtParent,
     * the owning type (type_id). The profile filter applies to the element type. Rows are dropped
     * when the collection or either type is archived.
     */
    private StringBuilder createTypeCollectionByProfileCodeQuery() {
        StringBuilder query = new StringBuilder();
        query.append("select dtc.id as id, dtc.$code as collectionCode, dtc.$name as collectionName, dt.typeNature as typeNature,");
        query.append(" dtc.type_id as typeId, dt.$code as typeCode, dt.$name as typeName,");
        query.append(" dtc.collectionType_Id as collectionType,");
        query.append(" dtc.multiple as multiple,");
        query.append(" dtc.visible as visible, dtc.collorder as collOrder,");
        query.append(" dtParent.rootType as rootCollection,");
        query.append(" dtParent.code as parentTypeCode,");
        query.append(" dt.typeNature as typeNature");
        query.append(" from @DOMAINTYPECOLLECTION dtc");
        query.append(" join @domainType dt on dt.id=dtc.collectionType_id");
        query.append(" join @domainType dtParent on dtParent.id=dtc.type_id");
        query.append(" where dt.profile_code=?");
        query.append(" and dtc.archive=0");
        query.append(" and dt.archive=0");
        query.append(" and dtParent.archive=0");

        return query;
    }

    /**
     * Returns the collection_id of one element; the int id is appended straight into the SQL text
     * rather than bound as a parameter.
     */
    public Integer getCollectionId(int elementId) {
        log.trace("enter get type by element id:{}", elementId);
        String query = "select d.collection_id from @DOMAINELEMENT d where d.id =" + elementId;
        String sql = dialect.parse(query);

        Integer collectionId = jdbcTemplate().queryForObject(sql, Integer.class);
        log.trace("leave get collection id by element id:{}, result:{}",  elementId, collectionId);
        return collectionId;
    }

    /**
     * Appends the collection to the list kept under its collectionType and creates the list on
     * first use. Example: collections 10 and 12 both hold type 5, so key "5" maps to [10, 12].
     */
    private void updateResultByTypeId(Map<String, List<HyperonDomainObjectTypeImpl>> resultByTypeId, HyperonDomainObjectTypeImpl type) {
        List<HyperonDomainObjectTypeImpl> collectionsList = resultByTypeId.get(Integer.toString(type.getCollectionType()));
        if (collectionsList == null) {
            collectionsList = new ArrayList<>();
        }
        collectionsList.add(type);
        resultByTypeId.put(Integer.toString(type.getCollectionType()), collectionsList);
    }

    /**
     * Loads every visible element of a profile as a domain object keyed by its id. types must come
     * from getTypesByCode; an element whose collection id is absent from it is built with a null
     * type. userRegionVersions must be non-null because addRegionsCondition calls isEmpty on it.
     * sessionId both picks the row filter and decides, through getCorrectParentId, which id each
     * object uses to select its children.
     */
    public Map<String, HyperonDomainObjectImpl> getObjectsById(String profileCode, int sessionId,
                                                              final Map<String, HyperonDomainObjectTypeImpl> types,
                                                              final Set<Integer> userRegionVersions) {
        log.trace("enter get objects by id for profile:{}", profileCode);

        StringBuilder query = new StringBuilder();
        query.append("select d.id as objectId, d.$code as objectCode, d.$name as objectName, d.$description as description, d.parent_id as objectParentId");
        query.append(", d.collection_id as collectionId, rv.versionNumber as regionVersion, r.code as regionCode, d.regionVersion_id as versionId");
        query.append(" ,d.$copyfromid as elementCopyFrom, d.$worksessionid as elementWorksessionId, d.head as head");
        query.append(" from @DOMAINELEMENT d");
        query.append(" left join @regionVersion  rv on rv.id=d.regionVersion_id");
        query.append(" left join @region  r on r.id=rv.region_id");
        query.append(" where d.profile_code=?");
        // -1 means no work session: only current, non-archived head rows. Any other value uses the
        // session view from sessionCondition.
        if (sessionId == -1) {
            query.append(" and d.head=1");
            query.append(" and d.archive=0");
        } else {
            query.append(sessionCondition(" and", sessionId));
        }
        addRegionsCondition(userRegionVersions, query);

        // The tag map is built before the element query so that each row can attach its tags while
        // it is mapped.
        Map<Integer, List<Tag>> domainElementTags = getDomainElementTags();
        String sql = dialect.parse(query.toString());
        final Map<String, HyperonDomainObjectImpl> result = new HashMap<>();
        jdbcTemplate().query(sql, (rs, i) -> {
            int collectionId = dialect.getInt(rs, "collectionId");
            HyperonDomainObjectTypeImpl type = types.get(Integer.toString(collectionId));
            HyperonDomainObjectImpl object = getHyperonDomainObject(rs, type);
            int elementSessionId = rs.getInt("elementWorksessionId");
            int copyFrom = rs.getInt("elementCopyFrom");
            // Passes the caller's session, so only copies made in that session redirect child
            // lookup to the original element's id.
            object.setIdToSelectChildren(getCorrectParentId(object.getId(), copyFrom, elementSessionId, sessionId));
            object.setCopyFrom(copyFrom);
            object.setSessionId(elementSessionId);
            object.setRegion(getMpRegion(rs));
            object.addAllTags(domainElementTags.get(object.getId()));
            // String key made from the element id, the same form the attribute and reference maps
            // use.
            result.put("" + object.getId(), object);
            return null;
        }, profileCode);

        if (log.isTraceEnabled()) {
            log.trace("leave get objects by id for profile:{}, result:{}", profileCode, result);
        }
        return result;
    }

    /**
     * The parent id is read with getObject and turned by getInteger so a NULL parent_id stays
     * null; getInt would give 0.
     */
    private HyperonDomainObjectImpl getHyperonDomainObject(final ResultSet rs, final HyperonDomainObjectTypeImpl type) throws SQLException {
        return new HyperonDomainObjectImpl(rs.getInt(OBJECT_ID),
                dialect.getString(rs, "objectCode"),
                dialect.getString(rs, "objectName"),
                dialect.getString(rs, "description"), type, getInteger(rs.getObject("objectParentId")),
                rs.getBoolean("head"));
    }

    /**
     * Builds a map from element id to its tags with two queries. First each category becomes a
     * one-element list keyed by category id. Then each link row merges that list into the
     * element's entry: the first link stores the category's list itself, and each later one
     * concatenates into a newly collected list, so the shared lists in allTags are never changed.
     * Example: element 7 linked to categories 1 and 3 ends with [tag1, tag3]. Elements without
     * links have no entry.
     */
    private Map<Integer,List<Tag>> getDomainElementTags() {
        Map<Integer,List<Tag>> allTags = new HashMap<>();
        String parsedQuery = dialect.parse("select * from @CATEGORY");
        // Single-argument callback form: rows are handled for their side effect on allTags and
        // nothing is collected.
        jdbcTemplate().query(parsedQuery, (rs) -> {
            Tag tag = createTag(rs);
            allTags.put(tag.getId(),getSingletonListWith(tag));
        });

        Map<Integer,List<Tag>> domainElementIdToTagListMap = new HashMap<>();
        String sql = dialect.parse("select domainelements_id, categories_id from @domainelement_category");
        jdbcTemplate().query(sql, (rs) -> {
            int deId = rs.getInt("domainelements_id");
            int cId = rs.getInt("categories_id");
            List<Tag> tagList = allTags.get(cId);
            domainElementIdToTagListMap.merge(deId,tagList,(val1,val2) -> Stream.of(val1,val2)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList()));
        });

        return domainElementIdToTagListMap;
    }

    private Tag createTag(ResultSet rs) throws SQLException {
        return new Tag(rs.getInt("id"),
        		rs.getString("name"),
                rs.getString("description"),
                rs.getBoolean("active"),
                rs.getBoolean("accessControl"));
    }

    /**
     * Returns a mutable one-element ArrayList; getDomainElementTags stores these lists in allTags
     * and hands them to elements that have a single tag.
     */
    private List<Tag> getSingletonListWith(Tag tag) {
        List<Tag> singletonList = new ArrayList<>();
        singletonList.add(tag);
        return singletonList;
    }

    /**
     * Maps each original element id to the id of its current head copy, for head, non-archived
     * elements with a positive copy-from id in the given profile and region versions. If two
     * copies share one original, the row read last wins.
     */
    public Map<String, Integer> getNewParents(String profileCode, final Set<Integer> userRegionVersions) {
        log.trace("enter getNewParents");

        final Map<String, Integer> result = new HashMap<>();

        StringBuilder query = new StringBuilder();
        query.append("select d.id as objectId, d.$copyfromid as elementCopyFrom");
        query.append(" from @DOMAINELEMENT d");
        query.append(" left join @regionVersion  rv on rv.id=d.regionVersion_id");
        query.append(" left join @region  r on r.id=rv.region_id");
        query.append(" where d.profile_code=?");
        query.append(" and d.head=1");
        query.append(" and d.archive=0");
        query.append(" and d.$copyfromid > 0");
        addRegionsCondition(userRegionVersions, query);

        String sql = dialect.parse(query.toString());
        jdbcTemplate(100).query(sql, (rs, i) -> {
            int oId = rs.getInt(OBJECT_ID);
            int copyFrom = rs.getInt(ELEMENT_COPY_FROM);
            result.put(Integer.toString(copyFrom), oId);
            return null;
        }, profileCode);

        return result;
    }

    /**
     * Loads one element with its dynamic and static attributes, or returns null when no row
     * matches the id and region filter. regionIds must be non-null. Unlike getObjectsById there is
     * no head, archive or session filter, and type and path come from the caller.
     */
    public HyperonDomainObjectImpl getObjectById(int elementId, String path, final HyperonDomainObjectTypeImpl type,
                                                 final AttributeValueProvider valueProvider, Set<Integer> regionIds) {

        log.trace("enter getObjectById({}, {})", elementId, type);

        StringBuilder query = new StringBuilder();
        query.append("select d.id as objectId, d.$code as objectCode, d.$name as objectName, d.$description as description, d.parent_id as objectParentId");
        query.append(", d.collection_id as collectionId, rv.versionNumber as regionVersion, r.code as regionCode, d.regionVersion_id as versionId");
        query.append(" ,d.$copyfromid as elementCopyFrom, d.$worksessionid as elementWorksessionId, d.head as head");
        query.append(" from @DOMAINELEMENT d");
        query.append(" left join @regionVersion  rv on rv.id=d.regionVersion_id");
        query.append(" left join @region  r on r.id=rv.region_id");
        query.append(" where d.id=?");
        addRegionsCondition(regionIds, query);

        String sql = dialect.parse(query.toString());
        // Builds the tag map for all elements, then reads only this element's entry while mapping
        // its row.
        final Map<Integer,List<Tag>> domainElementCategories = getDomainElementTags();

        final List<HyperonDomainObjectImpl> tmp = new ArrayList<>();
        jdbcTemplate(100).query(sql, (rs, i) -> {
            HyperonDomainObjectImpl object = getHyperonDomainObject(rs, type);
            int elementSessionId = rs.getInt("elementWorksessionId");
            int copyFrom = rs.getInt("elementCopyFrom");
            // The element's own session is passed on both sides, so the session test always holds
            // and idToSelectChildren becomes copyFrom whenever copyFrom is positive, and the
            // element's own id otherwise.
            object.setIdToSelectChildren(getCorrectParentId(object.getId(), copyFrom, elementSessionId, elementSessionId));
            object.setCopyFrom(copyFrom);
            object.setSessionId(elementSessionId);
            object.setRegion(getMpRegion(rs));
            object.addAllTags(domainElementCategories.get(object.getId()));
            tmp.add(object);
            return null;
        }, elementId);

        if (tmp.isEmpty()) {
            return null;
        }
        // Only the first matching row is used.
        final HyperonDomainObjectImpl result = tmp.get(0);

        result.setPath(path);

        //dynamics
        query = new StringBuilder();
        // Dynamic attributes come from the extra-attribute table and carry their own code, name,
        // type and value; a NULL refType is treated as Type.LITERAL.
        query.append("select deea.id as objectAttrId, deea.$code as objectAttrCode, deea.$name as objectAttrName,");
        query.append(" deea.$description as objectAttrDescription, deea.attrType as objectAttrType, deea.attrValue as objectAttrValue,");
        query.append(" deea.refType as objectRefType, deea.domainElement_Id as objectId");
        query.append(" from @DOMAINELEMENT  d");
        query.append(" inner join @domainElementExtraAttr  deea on deea.domainElement_id=d.id");
        query.append(" where d.id=?");

        sql = dialect.parse(query.toString());
        final List<HyperonDomainAttribute> attrTmp = new ArrayList<>();
        // One start time is taken before the query, so each attribute's load measure spans from
        // that start to when its own row was mapped. Example: start 1000, rows mapped at 1003 and
        // 1007, giving spans of 3 and 7 ms.
        final long dynamicAttrsStartTime = System.currentTimeMillis();
        jdbcTemplate().query(sql, (rs, i) -> {
            DomainAttributeDto attribute = new DomainAttributeDto(rs.getInt(OBJECT_ATTR_ID), rs.getInt(OBJECT_ID),
                    dialect.getString(rs, OBJECT_ATTR_CODE));
            attribute.setName(dialect.getString(rs, "objectAttrName"));
            attribute.setDescription(dialect.getString(rs, "objectAttrDescription"));
            attribute.setType(dialect.getString(rs, "objectAttrType"));
            attribute.setRawValue(dialect.getString(rs, "objectAttrValue"));
            String objectRefType = dialect.getString(rs, "objectRefType");
            attribute.setRawType(objectRefType == null ? Type.LITERAL : Type.valueOf(objectRefType));

            attrTmp.add(new HyperonDomainAttribute(attribute, result, valueProvider));
            AttributeEngineProfiler.DOMAIN.addLoadMeasure(new AttributeKey(path, attribute.getCode()), dynamicAttrsStartTime, System.currentTimeMillis());
            return null;
        }, elementId);

        // Copied because attrTmp is cleared and reused for static attributes below; storing
        // attrTmp itself would leave the dynamic list emptied and then filled with static
        // attributes.
        result.setDynamicAttributes(new ArrayList<>(attrTmp));

        //statics
        query = new StringBuilder();
        // Static attributes take their code, name and description from the live type-attribute
        // definition and their value from refname; values of archived definitions are excluded by
        // the join.
        query.append("select dea.id as objectAttrId, dta.$code as objectAttrCode, dta.$name as objectAttrDesc, dta.$description as objectAttrDescription,");
        query.append(" dea.refname as objectAttrRefName, dea.refType as objectAttrRefType,");
        query.append(" dea.TYPEATTRIBUTE_ID as typeId, dea.domainElement_id as objectId");
        query.append(" from @DOMAINELEMENT  d");
        query.append(" inner join @domainElementAttribute  dea on dea.domainElement_Id=d.id");
        query.append(" inner join @domainTypeAttribute  dta on dta.id=dea.TYPEATTRIBUTE_ID  and dta.archive=0");
        query.append(" where d.id=?");

        sql = dialect.parse(query.toString());
        attrTmp.clear();

        final long attrsStartTime = System.currentTimeMillis();
        jdbcTemplate(100).query(sql, (rs, i) -> {
            int idTmp = rs.getInt(OBJECT_ID);
            DomainAttributeDto attribute = new DomainAttributeDto(rs.getInt(OBJECT_ATTR_ID), idTmp,
                    dialect.getString(rs, OBJECT_ATTR_CODE));
            attribute.setName(dialect.getString(rs, "objectAttrDesc"));
            attribute.setDescription(dialect.getString(rs, "objectAttrDescription"));
            attribute.setRawValue(dialect.getString(rs, "objectAttrRefName"));
            // Here refType must be non-null and name a Type constant: Type.valueOf throws
            // NullPointerException on null and IllegalArgumentException on an unknown name, unlike
            // the dynamic path, which defaults to LITERAL.
            attribute.setRawType(Type.valueOf(dialect.getString(rs, "objectAttrRefType")));

            attrTmp.add(new HyperonDomainAttribute(attribute, result, valueProvider));
            AttributeEngineProfiler.DOMAIN.addLoadMeasure(new AttributeKey(path, attribute.getCode()), attrsStartTime, System.currentTimeMillis());
            return null;
        }, elementId);

        result.setAttributes(new ArrayList<>(attrTmp));

        return result;
    }

    /**
     * Appends the region filter for alias d, so the query must name the element table d. An empty
     * set keeps only elements without a region version; otherwise listed versions and unversioned
     * elements both pass. Example: {3, 8} appends " and (d.regionversion_id in (3,8 ) or
     * d.regionversion_id is null)". A null set throws NullPointerException.
     */
    private void addRegionsCondition(Set<Integer> userRegionVersions, StringBuilder query) {
        if (userRegionVersions.isEmpty()) {
            query.append(" and d.regionversion_id is null");
        } else {
            String userVersionsIds = getIdsToIn(userRegionVersions);
            query.append(" and (d.regionversion_id in (");
            query.append(userVersionsIds);
            query.append(" )");
            query.append(" or d.regionversion_id is null)");
        }
    }

    /**
     * Joins the ids with commas in the set's iteration order; an empty set yields an empty string,
     * which addRegionsCondition never passes here.
     */
    private String getIdsToIn(Set<Integer> userRegionVersions) {
        StringBuilder result = new StringBuilder();
        for (Integer ver : userRegionVersions) {
            if (result.length() > 0) {
                result.append(',');
            }
            result.append(ver);
        }
        return result.toString();
    }

    /**
     * Example: element 40 copied from 12 in session 5; when asked for session 5 the result is 12,
     * for session 6 it is 40, and with copyFrom 0 it is always 40.
     */
    private Integer getCorrectParentId(int objectId, int copyFrom, int objectSessionId, int sessionId) {
        //a copy made in the same session uses the id of the element it was copied from
        if (objectSessionId == sessionId && copyFrom > 0) {
            return copyFrom;
        }
        return objectId;
    }

    /**
     * Session view filter for alias d: non-archived rows that are either this session's working
     * copies (head 0) or head rows the session has not copied. Example: head element 12 copied
     * into session 5 as 40; session 5 sees 40 but not 12, while session 6 sees 12. A space is put
     * before andOrWhere, so callers passing " and" or "and" both get valid SQL.
     */
    private String sessionCondition(String andOrWhere, int sessionId) {
        return " " + andOrWhere + " d.archive = 0 and ((d.head = 0 and d.workSessionId = " + sessionId + ")" + " or (d.head = 1 "
                + " and not exists (select de2.id from @domainElement de2 where de2.copyFromId=d.id and de2.workSessionId=" + sessionId + ") ) )";
    }

    /**
     *
     * @return Map {objectId:List<path,collId,collCode>}
     */
    public Map<String, List<ReferenceDto>> getReferences(String profileCode, int sessionId, Set<Integer> userRegionVersions) {
        // Groups the references of visible elements by parent element id, using the same session
        // and region filters as getObjectsById, and skips references into archived collections.
        log.trace("enter getReferences({})", profileCode);
        StringBuilder query = new StringBuilder();
        query.append("select dr.parent_id as parentId, dr.$elementPath as path, dr.collection_id as collectionId, dtc.code as collectionCode");
        query.append(" from @DOMAINELEMENT d");
        query.append(" join @domainReference  dr on dr.parent_id=d.id");
        query.append(" join @domainTypeCollection  dtc on dtc.id=dr.collection_id");
        query.append(" where d.profile_code=?");
        query.append(" and dtc.archive=0");
        if (sessionId == -1) {
            query.append(" and d.head=1");
            query.append(" and d.archive=0");
        } else {
            query.append(sessionCondition(" and", sessionId));
        }
        addRegionsCondition(userRegionVersions, query);

        String sql = dialect.parse(query.toString());

        final Map<String, List<ReferenceDto>> result = new HashMap<>();
        jdbcTemplate(100).query(sql, (rs, i) -> {
            int parentId = dialect.getInt(rs, "parentId");
            List<ReferenceDto> paths = result.get(Integer.toString(parentId));
            if (paths == null) {
                paths = new ArrayList<>();
            }
            paths.add(new ReferenceDto(dialect.getString(rs, "path"), dialect.getInt(rs, COLLECTION_ID),
                    dialect.getString(rs, COLLECTION_CODE)));
            result.put(Integer.toString(parentId), paths);
            return null;
        }, profileCode);

        return result;
    }

    /**
     * References of a single element, in query order, with no session, archive or region filter.
     */
    public List<ReferenceDto> getReferences(int elementId) {
        log.trace("enter getReferences({})", elementId);
        String query = "select dr.parent_id as parentId, dr.$elementPath as path, dr.collection_id as collectionId, dtc.code as collectionCode"
                + " from @DOMAINELEMENT d"
                + " join @domainReference  dr on dr.parent_id=d.id"
                + " join @domainTypeCollection  dtc on dtc.id=dr.collection_id"
                + " where d.id=?";
        String sql = dialect.parse(query);

        final List<ReferenceDto> result = new ArrayList<>();
        jdbcTemplate(100).query(sql, (rs, i) -> {
            dialect.getInt(rs, "parentId");
            result.add(new ReferenceDto(dialect.getString(rs, "path"), dialect.getInt(rs, COLLECTION_ID),
                    dialect.getString(rs, COLLECTION_CODE)));
            return null;
        }, elementId);

        return result;
    }

    /**
     * Builds the latest change time per profile from five sources: elements, types, collections,
     * type attributes and region versions. The first query fills the empty map directly, one row
     * per profile because of the group by. The other four go through MaxDateRowMapper, which keeps
     * the later date. Example for one profile: elements 100, types 300, attributes 200, so the
     * result is 300. Collections and type attributes count toward their owning type's profile,
     * region versions toward their region's profile.
     */
    public Map<String, Date> getProfileLastUpdates() {
        log.trace("enter getProfileLastUpdates()");
        final Map<String, Date> result = new HashMap<>();

        StringBuilder query = new StringBuilder();
        query.append("select d.profile_code as profile, max(d.lastupdate) as lastupdate");
        query.append(" from @DOMAINELEMENT  d");
        query.append(" where d.profile_code is not null");
        query.append(" group by d.profile_code");
        String sql = dialect.parse(query.toString());
        jdbcTemplate().query(sql, (rs, i) -> {
            // Turns the value read through the dialect into a plain java.util.Date, the type
            // stored in the result map.
            Date lastUpdate = toDate(dialect.getTimestamp(rs, "lastupdate"));
            String profile = dialect.getString(rs, "profile");
            result.put(profile, lastUpdate);
            return null;
        });

        query = new StringBuilder();
        query.append("select d.profile_code as profile, max(d.modifieddate) as lastupdate");
        query.append(" from @DOMAINTYPE  d");
        query.append(" where d.profile_code is not null");
        query.append(" group by d.profile_code");
        sql = dialect.parse(query.toString());
        jdbcTemplate().query(sql, new MaxDateRowMapper(result));

        query = new StringBuilder();
        query.append("select dt.profile_code as profile, max(dtc.modifieddate) as lastupdate");
        query.append(" from @DOMAINTYPECOLLECTION  dtc");
        query.append(" inner join @domainType dt on dt.id = dtc.type_id");
        query.append(" where dt.profile_code is not null");
        query.append(" group by dt.profile_code");
        sql = dialect.parse(query.toString());
        jdbcTemplate().query(sql, new MaxDateRowMapper(result));

        query = new StringBuilder();
        query.append("select dt.profile_code as profile, max(dta.modifieddate) as lastupdate");
        query.append(" from @DOMAINTYPEATTRIBUTE  dta");
        query.append(" inner join @domainType dt on dt.id = dta.type_id");
        query.append(" where dt.profile_code is not null");
        query.append(" group by dt.profile_code");
        sql = dialect.parse(query.toString());
        jdbcTemplate().query(sql, new MaxDateRowMapper(result));

        query = new StringBuilder();
        query.append("select r.profile_code as profile, max(rv.lastupdate) as lastupdate");
        query.append(" from @regionversion rv");
        query.append(" inner join @region r on r.id = rv.region_id");
        query.append(" where r.profile_code is not null");
        query.append(" group by r.profile_code");
        sql = dialect.parse(query.toString());
        jdbcTemplate().query(sql, new MaxDateRowMapper(result));

        return result;
    }

    /**
     * Loads the dynamic attributes of every visible element in a profile and groups them by
     * element id, with the same filters as getObjectsById. Each entry is wrapped with a load time
     * that runs from one shared start time to the moment its row was mapped. A NULL refType
     * becomes Type.LITERAL.
     */
    public Map<String, List<DomainAttributeLoadWrapper>> getObjectsDynamicAttributesByObjectId(String profileCode, int sessionId,
                                                                                               Set<Integer> userRegionVersions) {
        log.trace("enter getObjectsDynamicAttributesByObjectId({})", profileCode);

        StringBuilder query = new StringBuilder();
        query.append("select deea.id as objectAttrId, deea.$code as objectAttrCode, deea.$name as objectAttrName,");
        query.append(" deea.$description as objectAttrDescription, deea.attrType as objectAttrType, deea.attrValue as objectAttrValue,");
        query.append(" deea.refType as objectRefType, deea.domainElement_Id as objectId");
        query.append(" from @DOMAINELEMENT  d");
        query.append(" inner join @domainElementExtraAttr  deea on deea.domainElement_id=d.id");
        query.append(" where d.profile_code=?");
        if (sessionId == -1) {
            query.append(" and d.head=1");
            query.append(" and d.archive=0");
        } else {
            query.append(sessionCondition("and", sessionId));
        }
        addRegionsCondition(userRegionVersions, query);
        String sql = dialect.parse(query.toString());


        final Map<String, List<DomainAttributeLoadWrapper>> result = new HashMap<>();
        final long start = System.currentTimeMillis();
        jdbcTemplate(100).query(sql, (rs, i) -> {
            DomainAttributeDto attribute = new DomainAttributeDto(rs.getInt(OBJECT_ATTR_ID), rs.getInt(OBJECT_ID),
                    dialect.getString(rs, OBJECT_ATTR_CODE));
            attribute.setName(dialect.getString(rs, "objectAttrName"));
            attribute.setDescription(dialect.getString(rs, "objectAttrDescription"));
            attribute.setType(dialect.getString(rs, "objectAttrType"));
            attribute.setRawValue(dialect.getString(rs, "objectAttrValue"));

            String objectRefType = dialect.getString(rs, "objectRefType");
            attribute.setRawType(objectRefType == null ? Type.LITERAL : Type.valueOf(objectRefType));

            String id = Integer.toString(attribute.getDomainObjectId());
            // addToList only returns the list, so this put is what stores a new list; for an
            // existing key it puts back the same list.
            result.put(id, addToList(result, attribute, id, start, System.currentTimeMillis()));
            return null;
        }, profileCode);

        return result;
    }

    /**
     * Loads the static attributes of every visible element in a profile and groups them by element
     * id. Codes and names come from live type-attribute definitions, and refType must name a Type
     * constant, or Type.valueOf throws.
     */
    public Map<String, List<DomainAttributeLoadWrapper>> getObjectsAttributesByObjectId(String profileCode, int sessionId, Set<Integer> userRegionVersions) {
        log.trace("enter getObjectsAttributesByObjectId({})", profileCode);

        StringBuilder query = new StringBuilder();
        query.append("select dea.id as objectAttrId, dta.$code as objectAttrCode, dta.$name as objectAttrDesc, dta.$description as objectAttrDescription,");
        query.append(" dea.refname as objectAttrRefName, dea.refType as objectAttrRefType,");
        query.append(" dea.TYPEATTRIBUTE_ID as typeId, dea.domainElement_id as objectId");
        query.append(" from @DOMAINELEMENT  d");
        query.append(" inner join @domainElementAttribute  dea on dea.domainElement_Id=d.id");
        query.append(" inner join @domainTypeAttribute  dta on dta.id=dea.TYPEATTRIBUTE_ID  and dta.archive=0");
        query.append(" where d.profile_code=?");
        if (sessionId == -1) {
            query.append(" and d.head=1");
            query.append(" and d.archive=0");
        } else {
            query.append(sessionCondition("and", sessionId));
        }
        addRegionsCondition(userRegionVersions, query);

        String sql = dialect.parse(query.toString());
        final Map<String, List<DomainAttributeLoadWrapper>> result = new HashMap<>();

        final long start = System.currentTimeMillis();
        jdbcTemplate(100).query(sql, (rs, i) -> {
            int idTmp = rs.getInt(OBJECT_ID);
            DomainAttributeDto attribute = new DomainAttributeDto(rs.getInt(OBJECT_ATTR_ID), idTmp,
                    dialect.getString(rs, OBJECT_ATTR_CODE));
            attribute.setName(dialect.getString(rs, "objectAttrDesc"));
            attribute.setDescription(dialect.getString(rs, "objectAttrDescription"));
            attribute.setRawValue(dialect.getString(rs, "objectAttrRefName"));
            attribute.setRawType(Type.valueOf(dialect.getString(rs, "objectAttrRefType")));

            // As in the dynamic loader, the returned list must be put back for the first attribute
            // of each element to be kept.
            result.put(Integer.toString(idTmp), addToList(result, attribute, Integer.toString(idTmp), start, System.currentTimeMillis()));
            return null;
        }, profileCode);

        return result;
    }

    /**
     * Any Number is narrowed with intValue, so a BigDecimal 17 becomes 17; null and any non-Number
     * value become null.
     */
    private Integer getInteger(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return null;
    }

    /**
     * Delegates to the version DAO; this class adds nothing to the result.
     */
    public List<RegionVersion> getUserVersions(String profileCode, String user) {
        return versionDao.getUserRegionVersions(profileCode, user);
    }

    /**
     * Returns at most one session: the user's OPEN, non-remote work session, and only if it holds
     * at least one working (head 0) element in the profile. max(d.id) is NULL when no such element
     * exists, which gives a null elId and an empty list. An EmptyResultDaoException from either
     * lookup also yields an empty list.
     */
    public List<OpenSession> getOpenSessions(String profile, String user) {
        log.trace("enter getOpenSessions({},{})", profile, user);

        String sql = dialect.parse(" select ws.id as id"
                + " from @worksession  ws "
                + " where ws.status = ?   and ws.username = ?   and ws.remotesession = 0");
        List<OpenSession> result = new ArrayList<>();
        try {
            Integer sid = jdbcTemplate().queryForObject(sql, Integer.class, "OPEN", user);
            if (sid != null) {
                sql = dialect.parse("select max(d.id) as id from @DOMAINELEMENT d "
                        + " where d.worksessionid = ?   and d.profile_code = ?   and d.head = 0");
                Integer elId = jdbcTemplate().queryForObject(sql, Integer.class, sid, profile);
                if (elId != null) {
                    result.add(new OpenSession(sid, user));
                }
            }
        } catch (EmptyResultDaoException e) {
            log.trace("no open session");
        }
        return result;
    }

    /**
     * Latest update among the profile's head elements; DATE_1900 when there are none.
     */
    public Date getLastUpdateForProfile(String profileCode) {
        log.trace("enter getLastUpdateForProfile({})", profileCode);

        return normalizeDate(jdbcTemplate().queryForObject(dialect.parse("select max(lastupdate) from @DOMAINELEMENT where profile_code=? and head=1"), Date.class, profileCode));
    }

    /**
     * Latest update among the profile's elements that belong to any OPEN work session of the user;
     * DATE_1900 when there are none.
     */
    public Date getLastUpdateForOpenSession(String profileCode, String user) {
        log.trace("enter getLastUpdateForOpenSession({},{})", profileCode, user);
        String query = " select max(lastupdate) from @DOMAINELEMENT where profile_code = ?    and worksessionid in (select id from @worksession where $username=? and status = 'OPEN') ";
        String sql = dialect.parse(query);
        return normalizeDate(jdbcTemplate().queryForObject(sql, Date.class, profileCode, user));
    }

    /**
     * Same three-way maximum as getDomainDefinitionLastUpdate, limited to one profile: collections
     * and attributes are matched through the profile of their owning type. Each part is normalized
     * first, so a profile with no definitions yields DATE_1900.
     */
    public Date getDefinitionLastUpdateInProfile(String profileCode) {
        Date typesDate = normalizeDate(jdbcTemplate().queryForObject(dialect.parse("select max(modifiedDate) from @DOMAINTYPE where profile_code=?"), Date.class, profileCode));
        Date collectionDate = normalizeDate(jdbcTemplate().queryForObject(
                dialect.parse(" select max(dtc.modifiedDate) from @DOMAINTYPECOLLECTION dtc where dtc.type_id in (select dt.id from @DOMAINTYPE dt where dt.profile_code=?)"), Date.class,
                profileCode));
        Date attributeDate = normalizeDate(jdbcTemplate().queryForObject(
                dialect.parse(" select max(dta.modifiedDate) from @DOMAINTYPEATTRIBUTE dta join @DOMAINTYPE dt on dt.id=dta.type_id where dt.profile_code=?"), Date.class, profileCode));

        Date tmpMax = (typesDate.getTime() > collectionDate.getTime()) ? typesDate : collectionDate;
        tmpMax = tmpMax.getTime() > attributeDate.getTime() ? tmpMax : attributeDate;
        return tmpMax;
    }

    /**
     * Maps null to the shared DATE_1900 instance and returns any other date unchanged.
     */
    private Date normalizeDate(Date date) {
        return (date != null) ? date : DATE_1900;
    }

    /**
     * Region columns come from left joins, so an element without a region version has a blank
     * regionCode and gets an empty RegionCached. With one argument, isNoneBlank behaves like
     * isNotBlank.
     */
    private RegionCached getMpRegion(final ResultSet rs) throws SQLException {
        String regionCode = dialect.getString(rs, "regionCode");
        RegionCached region;
        if (StringUtils.isNoneBlank(regionCode)) {
            region = new RegionCached(regionCode, dialect.getString(rs, "regionVersion"), dialect.getInt(rs, "versionId"));
        } else {
            region = new RegionCached();
        }
        return region;
    }

    /**
     * Finds or creates the element's list and appends the attribute with its load time, but does
     * not store a new list in result; the caller must put the returned list back.
     */
    private List<DomainAttributeLoadWrapper> addToList(Map<String, List<DomainAttributeLoadWrapper>> result, DomainAttributeDto attribute,
                                                       String id, long loadStartTime, long loadEndTime) {
        List<DomainAttributeLoadWrapper> attrList = result.get(id);
        if (attrList == null) {
            attrList = new ArrayList<>();
        }
        attrList.add(new DomainAttributeLoadWrapper(attribute, new LoadTime(loadStartTime, loadEndTime)));

        return attrList;
    }

    /**
     * Copies the millisecond value into a new java.util.Date; a null argument throws
     * NullPointerException.
     */
    private Date toDate(java.sql.Date date) {
        return new Date(date.getTime());
    }

    /**
     * Delegates to the system version provider; the name's "without my" is resolved there, not
     * here.
     */
    public SortedSet<Integer> getSystemVersionWithoutMy(String profile, SortedSet<Integer> myVersions) {
        return systemVersionProvider.get(profile, myVersions);
    }

    /**
     * Pairs an attribute row with the time span of its load. Lombok generates the all-fields
     * constructor, the getters, and equals and hashCode over both fields.
     */
    @AllArgsConstructor
    @Getter
    @EqualsAndHashCode
    public static class DomainAttributeLoadWrapper {
        private final DomainAttributeDto dto;
        private final LoadTime loadTime;
    }

    /**
     * Non-static inner class: it reads the outer instance's dialect and toDate and writes into the
     * map it is given, so several queries can fold their maxima into one shared per-profile
     * result.
     */
    private final class MaxDateRowMapper implements RowMapper<Object> {
        private final Map<String, Date> result;

        @Override
        public Object mapRow(ResultSet rs, int i) throws SQLException {
            Date lastUpdate = DomainCacheJdbcDao.this.toDate(DomainCacheJdbcDao.this.dialect.getTimestamp(rs, "lastupdate"));
            String profile = DomainCacheJdbcDao.this.dialect.getString(rs, "profile");
            Date current = result.get(profile);
            // Keeps the later date; on equal times the existing entry stays. Example: stored 300,
            // row 200, so 300 is kept; a row of 400 would replace it.
            if ((current == null) || lastUpdate.after(current)) {
                result.put(profile, lastUpdate);
            }
            return null;
        }

        public MaxDateRowMapper(Map<String, Date> result) {
            this.result = result;
        }
    }
}
