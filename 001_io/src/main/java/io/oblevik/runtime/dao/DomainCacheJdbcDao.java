/*
 * Reads the domain-model cache data from the database over JDBC: last-change timestamps, a
 * profile's types with their collections and attribute definitions, its elements with tags and
 * regions, references, typed and dynamic attributes, and a user's open work session. Every SQL
 * string is passed through the shared dialect template's parse before it runs. Element queries
 * share two filters: sessionCondition picks session copies over head rows when sessionId is above
 * zero, and addRegionsCondition limits rows to the caller's region versions. getObjectsById
 * expects the types map that getTypesByCode returns, keyed by collection id as text. Results are
 * built into local maps inside row callbacks, so calls do not share state beyond the dialect and
 * versionDao.
 */
package io.oblevik.runtime.dao;

import io.oblevik.runtime.core.datasource.DomainCacheDao;
import io.oblevik.runtime.core.datasource.VersionDao;
import io.oblevik.runtime.dao.exception.EmptyResultDaoException;
import io.oblevik.runtime.dao.util.ConnectionInterceptor;
import io.oblevik.runtime.dao.util.RowMapper;
import io.oblevik.runtime.model.AttributeDefinitionImpl;
import io.oblevik.runtime.model.DomainAttributeDto;
import io.oblevik.runtime.model.DomainObjectImpl;
import io.oblevik.runtime.model.DomainObjectTypeImpl;
import io.oblevik.runtime.model.OpenSession;
import io.oblevik.runtime.model.ReferenceDto;
import io.oblevik.runtime.model.RegionCached;
import io.oblevik.runtime.model.RegionVersion;
import io.oblevik.runtime.model.Tag;
import io.oblevik.runtime.model.Type;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class DomainCacheJdbcDao extends BaseDao implements DomainCacheDao {

    /**
     * Applied as the default fetch size in the constructor; several queries call jdbcTemplate with
     * their own number instead.
     */
    private static final int FETCH_SIZE = 50;
    /**
     * Epoch fallback: normalizeDate returns it for a null date, and getMaxLastUpdate returns it
     * when the union query yields no rows.
     */
    private static final Date DATE_1970 = new Date(0);

	private static final String COLLECTION_CODE = "collectionCode";
	private static final String COLLECTION_ID = "collectionId";
	private static final String ELEMENT_COPY_FROM = "elementCopyFrom";
	private static final String OBJECT_ID = "objectId";
	private static final String OBJECT_ATTR_ID = "objectAttrId";
	private static final String OBJECT_ATTR_CODE = "objectAttrCode";

    /**
     * Taken once from the registry when the DAO is built and used for every query and column read.
     */
    private final DialectTemplate dialect =  DialectRegistry.getDialectTemplate();
    
    /**
     * Only getUserVersions uses it, delegating to it directly.
     */
    private final VersionDao versionDao;


    public DomainCacheJdbcDao(DataSource dataSource, ConnectionInterceptor connectionInterceptor, VersionDao versionDao) {
        super(dataSource, connectionInterceptor);
        this.versionDao = versionDao;
        setDefaultFetchSize(FETCH_SIZE);
    }

    @Override
    public Date getDomainElementLastUpdate() {
        log.trace("enter get last update");
        // Not passed through normalizeDate, so whatever getDate returns for an empty table is
        // returned as is.
        Date date = getDate("select max(lastupdate) from @DOMAINELEMENT");
        log.trace("leave get last update, date:{}", date);
        return date;
    }
    

    @Override
    public Date getRegionVersionLastUpdate() {
        log.trace("enter get region version last update");
        Date date = getDate("select max(lastupdate) from @REGIONVERSION");
        log.trace("leave get region version last update, date:{}", date);
        return date;
    }

    @Override
    public Date getDomainDefinitionLastUpdate() {
        log.trace("enter get domain definition last update");
        // Each max is normalized first, so a table with no dated rows counts as the epoch and
        // getTime below cannot hit null.
        Date typesDate = normalizeDate(getDate("select max(modifiedDate) from @DOMAINTYPE"));
        Date collectionDate = normalizeDate(getDate("select max(modifiedDate) from @DOMAINTYPECOLLECTION"));
        Date attributeDate = normalizeDate(getDate("select max(modifiedDate) from @DOMAINTYPEATTRIBUTE"));
        // Keeps the latest of the three. Example: types 10, collections 5, attributes 20 (ms)
        // gives tmpMax 10, then 20. On a tie the later operand wins, which gives the same instant.
        Date tmpMax = typesDate.getTime() > collectionDate.getTime() ? typesDate : collectionDate;
        Date date = tmpMax.getTime() > attributeDate.getTime() ? tmpMax : attributeDate;
        log.trace("leave get domain definition last update, date:{}", date);
        return date;
    }

    @Override
    public Date getMaxLastUpdate() {
        // Four single-row maxima in one round trip; UNION may merge equal values, which does not
        // change the maximum.
        String sql = " select max(lastupdate) from @DOMAINELEMENT\n" +
            " union select max(modifiedDate) from @DOMAINTYPE\n" +
            " union select max(modifiedDate) from @DOMAINTYPECOLLECTION\n" +
            " union select max(modifiedDate) from @DOMAINTYPEATTRIBUTE\n";
        List<Date> lastUpdates = jdbcTemplate().query(dialect.parse(sql), (rs, i) -> normalizeDate(rs.getTimestamp(1)));
        // A NULL max from an empty table becomes the epoch in the row mapper, so it can only win
        // when every table is empty.
        return lastUpdates.stream().max(Date::compareTo).orElse(DATE_1970);
    }

    private Date getDate(String s) {
        // Shared by the global last-update getters; the result is not normalized here, so callers
        // choose how to treat null.
        return jdbcTemplate(1).queryForObject(dialect.parse(s), Date.class);
    }

    @Override
    public Map<String, DomainObjectTypeImpl> getTypesByCode(String profileCode) {
        log.trace("enter get types by id for profile:{}", profileCode);
        // Keyed by the collection row id (dtc.id) as text; this is the key getObjectsById uses to
        // find an element's type.
        final Map<String, DomainObjectTypeImpl> result = new HashMap<>();
        // Keyed by collection type id as text; lists every collection whose elements are of that
        // type, filled by updateResultByTypeId.
        final Map<String, List<DomainObjectTypeImpl>> resultByTypeId = new HashMap<>();
        String sql = dialect.parse(createTypeCollectionByProfileCodeQuery().toString());
        jdbcTemplate().query(sql, rs -> {
            DomainObjectTypeImpl type = createType(rs);
            result.put(Integer.toString(type.getId()), type);
            updateResultByTypeId(resultByTypeId, type);
        }, profileCode);

        // Links each collection C to every collection owned by the type that C holds: child.typeId
        // (the owning type) equal to C's collectionType. It compares all pairs, so the cost is
        // quadratic in the number of collections, and a collection whose owning type equals its
        // element type becomes its own child and parent.
        for (Entry<String, DomainObjectTypeImpl> collections : result.entrySet()) {
            DomainObjectTypeImpl collection = collections.getValue();
            for (Entry<String, DomainObjectTypeImpl> childCollections : result.entrySet()) {
                DomainObjectTypeImpl child = childCollections.getValue();
                // getTypeId is compared with equals against the int from getCollectionType, so it
                // must box to a matching Integer.
                if (child.getTypeId().equals(collection.getCollectionType())) {
                    collection.addChildrenTypes(child);
                    child.addParentTypes(collection);
                }
            }
        }

        sql = dialect.parse(createTypeAttributeByProfileCodeQuery().toString());
        // Attribute rows are attached to every collection whose element type owns the attribute;
        // rows for a type that no loaded collection holds are dropped.
        jdbcTemplate(100).query(sql, rs -> {
            int typeId = dialect.getInt(rs, "typeId");
            AttributeDefinitionImpl attrType = createAttributeDefinition(rs);
            List<DomainObjectTypeImpl> collection = resultByTypeId.get(Integer.toString(typeId));
            if (collection != null) {
                for (DomainObjectTypeImpl coll : collection) {
                    coll.addAttributeDefinition(attrType);
                }
            }
        }, profileCode);

        return result;
    }

    /**
     * Builds one definition from a row of createTypeAttributeByProfileCodeQuery. A default value
     * is read only when defaultType is not blank, and then Type.valueOf must accept the stored
     * text.
     */
    private AttributeDefinitionImpl createAttributeDefinition(ResultSet rs) throws SQLException {
        AttributeDefinitionImpl attrType = new AttributeDefinitionImpl(dialect.getString(rs, "attrType"),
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
     * Selects the non-archived attributes of non-archived types in one profile; the single ? is
     * bound to the profile code.
     */
    private StringBuilder createTypeAttributeByProfileCodeQuery() {
        StringBuilder query = new StringBuilder("select dta.$type_id as typeId, dta.$attrtype as attrType, dta.$code as attrCode,");
        query.append(" dta.$name as name, dta.$description as description, dta.$groupname as groupName, dta.groupOrder as groupOrder, dta.$defaultreftype as defaultType, dta.$defaultrefname as defaultValue, dta.id as attrId, dta.attrorder as attrOrder");
        query.append(" from @DOMAINTYPEATTRIBUTE dta");
        query.append(" inner join @domainType dt on dt.id=dta.type_id and dt.archive=0");
        query.append(" where dt.profile_code=?");
        query.append(" and dta.archive=0");
        return query;
    }

    /**
     * Maps one row of createTypeCollectionByProfileCodeQuery. typeCode and typeName describe the
     * collection's element type, while rootCollection and parentTypeCode come from the owning
     * type.
     */
    private DomainObjectTypeImpl createType(ResultSet rs) throws SQLException {
        DomainObjectTypeImpl type = new DomainObjectTypeImpl(rs.getInt("id"), dialect.getString(rs, COLLECTION_CODE), dialect.getString(rs, "collectionName"));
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
     * dt is the element type reached through collectionType_id and dtParent is the owning type
     * reached through type_id. The profile filter is applied to dt, and rows are kept only if the
     * collection and both types are not archived.
     */
    private StringBuilder createTypeCollectionByProfileCodeQuery() {
        StringBuilder query = new StringBuilder("select dtc.id as id, dtc.$code as collectionCode, dtc.$name as collectionName, dt.typeNature as typeNature,");
        query.append(" dtc.type_id as typeId, dt.$code as typeCode, dt.$name as typeName,");
        query.append(" dtc.collectionType_Id as collectionType, dtc.multiple as multiple,");
        query.append(" dtc.visible as visible, dtc.collorder as collOrder, dtParent.rootType as rootCollection, dtParent.code as parentTypeCode, dt.typeNature as typeNature");
        query.append(" from @DOMAINTYPECOLLECTION dtc");
        query.append(" join @domainType dt on dt.id=dtc.collectionType_id");
        query.append(" join @domainType dtParent on dtParent.id=dtc.type_id");
        query.append(" where dt.profile_code=?");
        query.append(" and dtc.archive=0");
        query.append(" and dt.archive=0");
        query.append(" and dtParent.archive=0");
        return query;
    }

    @Override
    public Integer getCollectionId(int elementId) {
        log.trace("enter get type by element id:{}", elementId);
        // elementId is an int, so concatenating it can only add digits to the SQL.
        String query = "select d.collection_id from @DOMAINELEMENT d where d.id =" + elementId;
        String sql = dialect.parse(query);
        Integer collectionId = jdbcTemplate().queryForObject(sql, Integer.class);
        log.trace("leave get collection id by element id:{}, result:{}", elementId, collectionId);
        return collectionId;
    }

    /**
     * Groups collections by collection type. Example: collections 7 and 9 both with collectionType
     * 3 end up under "3" as [7, 9]. The put is needed the first time, when the list is new.
     */
    private void updateResultByTypeId(Map<String, List<DomainObjectTypeImpl>> resultByTypeId, DomainObjectTypeImpl type) {
        List<DomainObjectTypeImpl> collectionsList = resultByTypeId.get(Integer.toString(type.getCollectionType()));
        if (collectionsList == null) {
            collectionsList = new ArrayList<>();
        }
        collectionsList.add(type);
        resultByTypeId.put(Integer.toString(type.getCollectionType()), collectionsList);
    }

    @Override
    public Map<String, DomainObjectImpl> getObjectsById(String profileCode, int sessionId, Map<String, DomainObjectTypeImpl> types,
        Set<Integer> userRegionVersions) {
        log.trace("enter get objects by id for profile:{}", profileCode);
        StringBuilder query = new StringBuilder("select d.id as objectId, d.$code as objectCode, d.$name as objectName, d.$description as description, d.parent_id as objectParentId");
        query.append(", d.collection_id as collectionId, rv.versionNumber as regionVersion, r.code as regionCode, d.regionVersion_id as versionId")
            .append(" ,d.$copyfromid as elementCopyFrom, d.$worksessionid as elementWorksessionId, d.head as head")
            .append(" from @DOMAINELEMENT d")
            .append(" left join @regionVersion  rv on rv.id=d.regionVersion_id")
            .append(" left join @region  r on r.id=rv.region_id")
            .append(" where d.profile_code=?");
        // Without a session only current head rows that are not archived are read; with one,
        // sessionCondition decides which version of each element is seen.
        if (sessionId <= 0) {
            query.append(" and d.head=1")
                .append(" and d.archive=0");
        } else {
            query.append(sessionCondition(" and", sessionId));
        }
        addRegionsCondition(userRegionVersions, query);
        // Loaded before the element query so each row can take its tags from memory; elements with
        // no category get null from this map.
        Map<Integer, List<Tag>> domainElementTags = getDomainElementTags();
        String sql = dialect.parse(query.toString());
        final Map<String, DomainObjectImpl> result = new HashMap<>();
        jdbcTemplate(500).query(sql, rs -> {
            int collectionId = rs.getInt(COLLECTION_ID);
            // An element whose collection is not in types gets a null type here.
            DomainObjectTypeImpl type = types.get(Integer.toString(collectionId));
            DomainObjectImpl object = getDomainObject(rs, type);
            int elementSessionId = rs.getInt("elementWorksessionId");
            int copyFrom = rs.getInt(ELEMENT_COPY_FROM);
            // A copy made in the requested session exposes its source id for child lookup.
            // Example: element 120 copied from 45 in session 9 gives 45 when sessionId is 9, but
            // 120 when sessionId is 0.
            object.setIdToSelectChildren(getCorrectParentId(object.getId(), copyFrom, elementSessionId, sessionId));
            object.setCopyFrom(copyFrom);
            object.setSessionId(elementSessionId);
            object.setRegion(getMpRegion(rs));
            object.addAllTags(domainElementTags.get(object.getId()));
            result.put("" + object.getId(), object);
        }, profileCode);
        if (log.isTraceEnabled()) {
            log.trace("leave get objects by id for profile:{}, result:{}", profileCode, result);
        }
        return result;
    }

    private DomainObjectImpl getDomainObject(ResultSet rs, DomainObjectTypeImpl type) throws SQLException {
        // The parent id is read with getObject and getInteger so that a SQL NULL parent stays
        // null; getInt would turn it into 0.
        return new DomainObjectImpl(rs.getInt(OBJECT_ID), dialect.getString(rs, "objectCode"), dialect.getString(rs, "objectName"), dialect.getString(rs, "description"), type, getInteger(rs.getObject("objectParentId")), rs.getBoolean("head"));
    }

    /**
     * Returns element id to the list of its tags, built from all categories plus the
     * element-category join table.
     */
    private Map<Integer, List<Tag>> getDomainElementTags() {
        Map<Integer, List<Tag>> allTags = new HashMap<>();
        String parsedQuery = dialect.parse("select * from @CATEGORY");
        jdbcTemplate().query(parsedQuery, rs -> {
            Tag tag = createTag(rs);
            // A separate mutable list per category, used as the starting value in the merge below.
            allTags.put(tag.getId(), getSingletonListWith(tag));
        });

        Map<Integer, List<Tag>> domainElementIdToTagListMap = new HashMap<>();
        String sql = dialect.parse("select domainelements_id, categories_id from @domainelement_category");
        jdbcTemplate().query(sql , rs -> {
            int deId = rs.getInt("domainelements_id");
            int cId = rs.getInt("categories_id");
            List<Tag> tagList = allTags.get(cId);
            // The first tag for an element stores the category's list itself; each later tag
            // produces a new concatenated list, so the lists in allTags are not changed. Example:
            // element 5 with categories 1 and 2 ends as [tag1, tag2].
            domainElementIdToTagListMap.merge(deId, tagList, (val1, val2) ->
                    Stream.of(val1,val2)
                            .flatMap(Collection::stream)
                            .collect(Collectors.toList()));
        });

        return domainElementIdToTagListMap;
    }

    private Tag createTag(ResultSet rs) throws SQLException {
        return new Tag(rs.getInt("id"), rs.getString("name"),
                rs.getString("description"), rs.getBoolean("active"), rs.getBoolean("accessControl"));
    }

    private List<Tag> getSingletonListWith(Tag tag) {
        List<Tag> singletonList = new ArrayList<>();
        singletonList.add(tag);
        return singletonList;
    }

    @Override
    public Map<String, Integer> getNewParents(String profileCode, Set<Integer> userRegionVersions) {
        log.trace("enter getNewParents");
        Map<String, Integer> result = new HashMap<>();
        StringBuilder query = new StringBuilder("select d.id as objectId, d.$copyfromid as elementCopyFrom");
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
            int objectId = rs.getInt(OBJECT_ID);
            int copyFrom = rs.getInt(ELEMENT_COPY_FROM);
            // If several copies share one source, the row read last replaces the earlier ones.
            result.put(Integer.toString(copyFrom), objectId);
            return null;
        }, profileCode);
        return result;
    }

    /**
     * userRegionVersions must not be null. An empty set keeps only elements without a region
     * version; otherwise elements in those versions or in none are kept. Example: {4, 7} appends "
     * and (d.regionversion_id in (4,7 ) or d.regionversion_id is null)".
     */
    private void addRegionsCondition(Set<Integer> userRegionVersions, StringBuilder query) {
        if (userRegionVersions.isEmpty()) {
            query.append(" and d.regionversion_id is null");
        } else {
            String userVersionsIds = getIdsToIn(userRegionVersions);
            query
                .append(" and (d.regionversion_id in (")
                .append(userVersionsIds)
                .append(" )")
                .append(" or d.regionversion_id is null)");
        }
    }

    /**
     * Joins the ids with commas in the set's own iteration order and no padding.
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
     * Returns copyFrom only when the element belongs to the requested session and is a copy
     * (copyFrom > 0); otherwise the element's own id.
     */
    private Integer getCorrectParentId(int objectId, int copyFrom, int objectSessionId, int sessionId) {
        if (objectSessionId == sessionId && copyFrom > 0) {
            return copyFrom;
        }
        return objectId;
    }

    // Session copies of an element, plus head elements that have no copy in the given session
    private String sessionCondition(String andOrWhere, int sessionId) {
        // sessionId is an int, so concatenation only adds digits. The not exists subquery hides a
        // head row once the session holds a copy of it, so each element shows up once, either as
        // its copy or as its head row.
        return " " + andOrWhere + " d.archive = 0 and ((d.head = 0 and d.workSessionId = " + sessionId
            + ") or (d.head = 1  and not exists (select de2.id from @domainElement de2 where de2.copyFromId=d.id and de2.workSessionId=" + sessionId + ") ) )";
    }

    @Override
    public Map<String, List<ReferenceDto>> getReferences(String profileCode, int sessionId, Set<Integer> userRegionVersions) {
        log.trace("enter getReferences({})", profileCode);
        // Unlike the other element loaders this joins references to non-archived collections and
        // returns their paths grouped by the owning element id.
        StringBuilder query = new StringBuilder("select dr.parent_id as parentId, dr.$elementPath as path, dr.collection_id as collectionId, dtc.code as ").append(COLLECTION_CODE);
        query.append(" from @DOMAINELEMENT d");
        query.append(" join @domainReference  dr on dr.parent_id=d.id");
        query.append(" join @domainTypeCollection  dtc on dtc.id=dr.collection_id");
        query.append(" where d.profile_code=?");
        query.append(" and dtc.archive=0");
        if (sessionId <= 0) {
            query.append(" and d.head=1");
            query.append(" and d.archive=0");
        } else {
            query.append(sessionCondition(" and", sessionId));
        }
        addRegionsCondition(userRegionVersions, query);
        String sql = dialect.parse(query.toString());
        Map<String, List<ReferenceDto>> result = new HashMap<>();
        jdbcTemplate(100).query(sql, (rs, i) -> {
            int parentId = dialect.getInt(rs, "parentId");
            // Get or create the list, then put it back; the put is what stores a newly created
            // list.
            List<ReferenceDto> paths = result.get(Integer.toString(parentId));
            if (paths == null) {
                paths = new ArrayList<>();
            }
            paths.add(new ReferenceDto(dialect.getString(rs, "path"), dialect.getInt(rs, COLLECTION_ID), dialect.getString(rs, COLLECTION_CODE)));
            result.put(Integer.toString(parentId), paths);
            return null;
        }, profileCode);
        return result;
    }

    @Override
    public List<ReferenceDto> getReferences(int elementId) {
        log.trace("enter getReferences({})", elementId);
        // References of a single element; unlike the profile version, no head, archive, session,
        // region or collection-archive filter applies.
        String query = "select dr.parent_id as parentId, dr.$elementPath as path, dr.collection_id as collectionId, dtc.code as " + COLLECTION_CODE + " from @DOMAINELEMENT d join @domainReference  dr on dr.parent_id=d.id join @domainTypeCollection  dtc on dtc.id=dr.collection_id where d.id=?";
        String sql = dialect.parse(query);
        List<ReferenceDto> result = new ArrayList<>();
        jdbcTemplate(100).query(sql, (rs, i) -> {
            dialect.getInt(rs, "parentId");
            result.add(new ReferenceDto(dialect.getString(rs, "path"), dialect.getInt(rs, COLLECTION_ID), dialect.getString(rs, COLLECTION_CODE)));
            return null;
        }, elementId);
        return result;
    }

    /**
     * The first query fills in a date for every profile that has elements. The later queries,
     * through MaxDateRowMapper, add a profile that has no date yet or raise its date, so a profile
     * with no elements gets an entry from type, collection, attribute or region-version changes.
     */
    @Override
    public Map<String, Date> getProfileLastUpdates() {
        log.trace("enter getProfileLastUpdates()");
        Map<String, Date> result = new HashMap<>();
        StringBuilder query = new StringBuilder("select d.profile_code as profile, max(d.lastupdate) as lastupdate");
        query.append(" from @DOMAINELEMENT  d");
        query.append(" where d.profile_code is not null");
        query.append(" group by d.profile_code");
        String sql = dialect.parse(query.toString());
        jdbcTemplate().query(sql, (rs, i) -> {
            // The element dates go in unconditionally; only the later queries use
            // MaxDateRowMapper.
            Date lastUpdate = toDate(dialect.getTimestamp(rs, "lastupdate"));
            String profile = dialect.getString(rs, "profile");
            result.put(profile, lastUpdate);
            return null;
        });

        query = new StringBuilder("select d.profile_code as profile, max(d.modifieddate) as lastupdate");
        query.append(" from @DOMAINTYPE  d");
        query.append(" where d.profile_code is not null");
        query.append(" group by d.profile_code");
        sql = dialect.parse(query.toString());
        // Type changes can raise a profile's date or add profiles that have no elements.
        jdbcTemplate().query(sql, new MaxDateRowMapper(result));


        // Collections and attributes get their profile through the owning type (type_id).
        query = new StringBuilder("select dt.profile_code as profile, max(dtc.modifieddate) as lastupdate");
        query.append(" from @DOMAINTYPECOLLECTION  dtc");
        query.append(" inner join @domainType dt on dt.id = dtc.type_id");
        query.append(" where dt.profile_code is not null");
        query.append(" group by dt.profile_code");
        sql = dialect.parse(query.toString());
        jdbcTemplate().query(sql, new MaxDateRowMapper(result));



        query = new StringBuilder("select dt.profile_code as profile, max(dta.modifieddate) as lastupdate");
        query.append(" from @DOMAINTYPEATTRIBUTE  dta");
        query.append(" inner join @domainType dt on dt.id = dta.type_id");
        query.append(" where dt.profile_code is not null");
        query.append(" group by dt.profile_code");
        sql = dialect.parse(query.toString());
        jdbcTemplate().query(sql, new MaxDateRowMapper(result));

        // Region-version changes count toward the profile that owns the region.
        query = new StringBuilder("select r.profile_code as profile, max(rv.lastupdate) as lastupdate");
        query.append(" from @regionversion rv");
        query.append(" inner join @region r on r.id = rv.region_id");
        query.append(" where r.profile_code is not null");
        query.append(" group by r.profile_code");
        sql = dialect.parse(query.toString());
        jdbcTemplate().query(sql, new MaxDateRowMapper(result));

        return result;
    }

    @Override
    public Map<String, List<DomainAttributeLoadWrapper>> getObjectsDynamicAttributesByObjectId(
    		String profileCode, int sessionId, Set<Integer> userRegionVersions) {
        log.trace("enter getObjectsDynamicAttributesByObjectId({})", profileCode);
        // Reads the free-form extra attributes stored on elements, with the same session and
        // region filters as getObjectsById.
        StringBuilder query = new StringBuilder("select deea.id as objectAttrId, deea.$code as " + OBJECT_ATTR_CODE + ", deea.$name as objectAttrName, deea.$description as objectAttrDescription, deea.attrType as objectAttrType, deea.attrValue as objectAttrValue, deea.refType as objectRefType, deea.domainElement_Id as " + OBJECT_ID);
        query.append(" from @DOMAINELEMENT  d");
        query.append(" inner join @domainElementExtraAttr  deea on deea.domainElement_id=d.id");
        query.append(" where d.profile_code=?");
        if (sessionId <= 0) {
            query.append(" and d.head=1");
            query.append(" and d.archive=0");
        } else {
            // Passed "and" with no leading space; sessionCondition adds the space.
            query.append(sessionCondition("and", sessionId));
        }
        addRegionsCondition(userRegionVersions, query);
        String sql = dialect.parse(query.toString());
        Map<String, List<DomainAttributeLoadWrapper>> result = new HashMap<>();

        jdbcTemplate(100).query(sql, rs -> {
            DomainAttributeDto attribute = new DomainAttributeDto(rs.getInt(OBJECT_ATTR_ID), rs.getInt(OBJECT_ID), dialect.getString(rs, OBJECT_ATTR_CODE));
            attribute.setName(dialect.getString(rs, "objectAttrName"));
            attribute.setDescription(dialect.getString(rs, "objectAttrDescription"));
            attribute.setType(dialect.getString(rs, "objectAttrType"));
            attribute.setRawValue(dialect.getString(rs, "objectAttrValue"));
            String objectRefType = dialect.getString(rs, "objectRefType");
            // A null reference type means a plain literal value; any other text must be a name
            // Type.valueOf accepts.
            attribute.setRawType(objectRefType == null ? Type.LITERAL : Type.valueOf(objectRefType));
            String id = Integer.toString(attribute.getDomainObjectId());
            // addToList returns the existing or a new list with the attribute appended, and the
            // put stores the new list the first time an element id is seen.
            result.put(id, addToList(result, attribute, id));
        }, profileCode);

        return result;
    }

    @Override
    public Map<String, List<DomainAttributeLoadWrapper>> getObjectsAttributesByObjectId(
        String profileCode, int sessionId, Set<Integer> userRegionVersions) {
        log.trace("enter getObjectsAttributesByObjectId({})", profileCode);
        // Reads typed attribute values joined to their non-archived type attribute definition; the
        // name comes from the definition and the raw value from the stored refname.
        StringBuilder query = new StringBuilder("select dea.id as objectAttrId, dta.$code as").append(" " + OBJECT_ATTR_CODE + ", dta.$name" +
            " as objectAttrDesc, dta.$description as objectAttrDescription, dea.refname as objectAttrRefName, dea.refType as objectAttrRefType, dea.TYPEATTRIBUTE_ID as typeId, dea.domainElement_id as " + OBJECT_ID);
        query.append(" from @DOMAINELEMENT  d")
                .append(" inner join @domainElementAttribute  dea on dea.domainElement_Id=d.id")
                .append(" inner join @domainTypeAttribute  dta on dta.id=dea.TYPEATTRIBUTE_ID  and dta.archive=0")
                .append(" where d.profile_code=?");
        if (sessionId <= 0) {
            query.append(" and d.head=1")
                .append(" and d.archive=0");
        } else {
            query.append(sessionCondition("and", sessionId));
        }
        addRegionsCondition(userRegionVersions, query);
        String sql = dialect.parse(query.toString());
        Map<String, List<DomainAttributeLoadWrapper>> result = new HashMap<>();
        jdbcTemplate(500).query(sql, rs -> {
            int idTmp = rs.getInt(OBJECT_ID);
            DomainAttributeDto attribute = new DomainAttributeDto(rs.getInt(OBJECT_ATTR_ID), idTmp, rs.getString(OBJECT_ATTR_CODE));
            attribute.setName(rs.getString("objectAttrDesc"));
            attribute.setDescription(rs.getString("objectAttrDescription"));
            attribute.setRawValue(rs.getString("objectAttrRefName"));
            // Unlike the dynamic attributes there is no literal fallback, so the stored refType
            // must be a name Type.valueOf accepts.
            attribute.setRawType(Type.valueOf(rs.getString("objectAttrRefType")));
            result.put(Integer.toString(idTmp), addToList(result, attribute, Integer.toString(idTmp)));
        }, profileCode);
        return result;
    }

    private Integer getInteger(Object value) {
        // Returns null for SQL NULL or any non-numeric value; numbers of any width are narrowed
        // with intValue.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return null;
    }

    @Override
    public List<RegionVersion> getUserVersions(String profileCode, String user) {
        return versionDao.getUserRegionVersions(profileCode, user);
    }
    
    @Override
    public Optional<OpenSession> getOpenSession(String profile, String user) {
        log.trace("enter getOpenSessions({},{})", profile, user);
        // Looks for the user's OPEN, non-remote work session; the profile is not part of this
        // first query.
        String sql = dialect.parse(
            " select ws.id as id" +
            " from @worksession  ws " +
            " where ws.status = ?" +
            "   and ws.username = ?" +
            "   and ws.remotesession = 0");
        OpenSession session = null;
        try {
            // queryForObject expects a single row, and the case where there is none is caught
            // below.
            Integer sid = jdbcTemplate().queryForObject(sql, Integer.class, "OPEN", user);
            if (sid != null) {
                sql = dialect.parse(
                    "select max(d.id) as id" +
                    " from @DOMAINELEMENT d " +
                    " where d.worksessionid = ?" +
                    "   and d.profile_code = ?" +
                    "   and d.head = 0");
                // The session counts as open for this profile only if it holds at least one
                // non-head element of the profile; max is null when there is none.
                Integer elId = jdbcTemplate().queryForObject(sql, Integer.class, sid, profile);
                if (elId != null) {
                    session = new OpenSession(sid, user);
                }
            }
        } catch (EmptyResultDaoException e) {
            log.trace("no open session");
        }
        return Optional.ofNullable(session);
    }
    
    @Override
    public Date getLastUpdateForProfile(String profileCode) {
        log.trace("enter getLastUpdateForProfile({})", profileCode);
        // Head rows only, archived ones included; null becomes the epoch.
        return normalizeDate(jdbcTemplate().queryForObject(dialect.parse("select max(lastupdate) from @DOMAINELEMENT where profile_code=? and head=1"), Date.class,
                profileCode));
    }
    
    @Override
    public Date getLastUpdateForOpenSession(String profileCode, String user) {
        log.trace("enter getLastUpdateForOpenSession({},{})", profileCode, user);
        // Covers elements in any OPEN session of the user; unlike getOpenSession there is no
        // remotesession condition here.
        String query = " select max(lastupdate) from @DOMAINELEMENT where profile_code = ? " +
            "   and worksessionid in (select id from @worksession where $username=? and status = 'OPEN') ";
        String sql = dialect.parse(query);
        return normalizeDate(jdbcTemplate().queryForObject(sql, Date.class, profileCode, user));
    }

    @Override
    public Date getDefinitionLastUpdateInProfile(String profileCode) {
        // Same three-way maximum as getDomainDefinitionLastUpdate, but limited to one profile.
        // Collections and attributes are matched through their owning type's profile.
        Date typesDate = normalizeDate(jdbcTemplate().queryForObject(
                dialect.parse("select max(modifiedDate) from @DOMAINTYPE where profile_code=?"), Date.class, profileCode));
        Date collectionDate = normalizeDate(jdbcTemplate().queryForObject(
                dialect.parse(" select max(dtc.modifiedDate) from @DOMAINTYPECOLLECTION dtc where dtc.type_id in " +
                        "(select dt.id from @DOMAINTYPE dt where dt.profile_code=?)"), Date.class, profileCode));
        Date attributeDate = normalizeDate(jdbcTemplate().queryForObject(
                dialect.parse(" select max(dta.modifiedDate) from @DOMAINTYPEATTRIBUTE dta " +
                        "join @DOMAINTYPE dt on dt.id=dta.type_id where dt.profile_code=?"),
                Date.class, profileCode));

        Date tmpMax = typesDate.getTime() > collectionDate.getTime() ? typesDate : collectionDate;
        return tmpMax.getTime() > attributeDate.getTime() ? tmpMax : attributeDate;
    }
    
    private Date normalizeDate(Date date) {
        // Copies into a plain java.util.Date, so JDBC subtypes do not leak out, and turns null
        // into the epoch.
        return date != null ? new Date(date.getTime()) : DATE_1970;
    }

    private RegionCached getMpRegion(ResultSet rs) throws SQLException {
        RegionCached region;
        String regionCode = rs.getString("regionCode");
        // Elements without a region version get null from the left joins, so they receive an empty
        // RegionCached.
        if (StringUtils.isNoneBlank(regionCode)) {
            region = new RegionCached(regionCode, rs.getString("regionVersion"), rs.getInt("versionId"));
        } else {
            region = new RegionCached();
        }
        return region;
    }

    /**
     * Does not write into the map; the caller must put the returned list back under id.
     */
    private List<DomainAttributeLoadWrapper> addToList(Map<String, List<DomainAttributeLoadWrapper>> result, DomainAttributeDto attribute, String id) {
        List<DomainAttributeLoadWrapper> attrList = result.get(id);
        if (attrList == null) {
            attrList = new ArrayList<>();
        }
        attrList.add(new DomainAttributeLoadWrapper(attribute));
        return attrList;
    }

    private Date toDate(java.sql.Date date) {
        // Converts the JDBC date to a plain java.util.Date with the same millisecond value.
        return new Date(date.getTime());
    }

    // Records a profile's date when none is recorded yet or the new one is later
    @RequiredArgsConstructor
    private final class MaxDateRowMapper implements RowMapper<Object> {
        /**
         * The map from getProfileLastUpdates, changed in place; mapRow returns null because only
         * that side effect matters.
         */
        private final Map<String, Date> result;

        @Override
        public Object mapRow(ResultSet rs, int i) throws SQLException {
            Date lastUpdate = toDate(dialect.getTimestamp(rs, "lastupdate"));
            String profile = dialect.getString(rs, "profile");
            Date current = result.get(profile);
            // Equal dates keep the existing entry. Example: recorded 1000 ms and a row at 800 ms
            // leaves 1000; a row at 1200 ms replaces it.
            if (current == null || lastUpdate.after(current)) {
                result.put(profile, lastUpdate);
            }
            return null;
        }
    }

}
