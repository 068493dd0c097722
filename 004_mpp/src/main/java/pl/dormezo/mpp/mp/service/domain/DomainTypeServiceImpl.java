/*
 * Reads and archives domain types and their collections with plain SQL through JdbcTemplate. Reads
 * return only rows with archive = 0, and removals set archive = 1 instead of deleting, so removed
 * rows drop out of both lists. Each method runs in its own transaction.
 */
package pl.dormezo.mpp.mp.service.domain;

import lombok.RequiredArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.dao.worksession.WorkSessionJdbcDao;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeCollectionDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeDto;

/**
 * Removing archives the row and moves its modifiedDate, which the runtime's domain watcher reads.
 */
@Service
@RequiredArgsConstructor
public class DomainTypeServiceImpl implements DomainTypeService {

    private final JdbcTemplate jdbc;

    @Override
    @Transactional(readOnly = true)
    public Iterable<DomainTypeDto> getTypesForProfile(String profileCode) {
        // Each DTO is built from the id alone; ordering by id gives a stable order across calls,
        // and a profile with no live types yields an empty list.
        return jdbc.query("select id from domaintype where profile_code = ? and archive = 0 order by id",
                (rs, i) -> new DomainTypeDto(rs.getInt("id")), profileCode);
    }

    @Override
    @Transactional(readOnly = true)
    public Iterable<DomainTypeCollectionDto> getCollectionList(Integer typeId) {
        // collorder sets the order and id breaks ties between collections with the same collorder.
        return jdbc.query("select id from domaintypecollection where type_id = ? and archive = 0 order by collorder, id",
                (rs, i) -> new DomainTypeCollectionDto(rs.getInt("id")), typeId);
    }

    @Override
    @Transactional
    public void remove(DomainTypeCollectionDto collection) {
        // The archive = 0 guard makes a second call update no rows, so an already archived
        // collection keeps its first modifiedDate.
        jdbc.update("update domaintypecollection set archive = 1, modifieddate = ? where id = ? and archive = 0",
                WorkSessionJdbcDao.now(), collection.getId());
    }

    @Override
    @Transactional
    public void remove(DomainTypeDto type) {
        // Attributes go first and the type second, in one transaction, so either both are archived
        // or neither is.
        jdbc.update("update domaintypeattribute set archive = 1, modifieddate = ? where type_id = ? and archive = 0",
                WorkSessionJdbcDao.now(), type.getId());
        // As with the attributes, a type that is already archived is left as it is.
        jdbc.update("update domaintype set archive = 1, modifieddate = ? where id = ? and archive = 0",
                WorkSessionJdbcDao.now(), type.getId());
    }
}
