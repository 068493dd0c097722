package pl.dormezo.mpp.dao.domain;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.service.converter.DomainProfileConverter;

/**
 * Domain profiles, keyed by code.
 */
public interface DomainProfileDao extends JpaRepository<DomainProfile, String> {

    /**
     * Codes and descriptions, without configuration.
     */
    @Query("select new pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto(p.code, p.description) from DomainProfile p order by p.code")
    List<DomainProfileDto> findAllOrderByCode();

    @Query("select p from DomainProfile p left join fetch p.profileConfiguration order by p.code")
    List<DomainProfile> findAllEntitiesWithDetails();

    /**
     * Profiles with their configuration, ordered by code.
     */
    default List<DomainProfileDto> findAllWithDetails() {
        DomainProfileConverter converter = new DomainProfileConverter();
        return findAllEntitiesWithDetails().stream().map(converter::toDto).toList();
    }

    @Query("select p from DomainProfile p left join fetch p.profileConfiguration where p.code = :code")
    Optional<DomainProfile> findByCodeWithDetails(@Param("code") String code);

    /**
     * Live (not archived) regions, domain types and domain elements of the profile, and its context
     * types.
     */
    @Query(nativeQuery = true, value = "select (select count(*) from region where profile_code = :code and archive = 0)"
            + " + (select count(*) from domaintype where profile_code = :code and archive = 0)"
            + " + (select count(*) from domainelement where profile_code = :code and archive = 0)"
            + " + (select count(*) from contexttype where profile_code = :code)")
    long countUsages(@Param("code") String code);

    /**
     * The profile without configuration, used when anything live still belongs to it.
     */
    default Optional<DomainProfileDto> findOneByCode(String code) {
        return findById(code).map(p -> new DomainProfileDto(p.getCode(), p.getDescription(), countUsages(code) > 0, null));
    }
}
