package pl.dormezo.mpp.dao.region;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.region.RegionVersion;

/**
 * Region versions, keyed by id.
 */
public interface RegionVersionDao extends JpaRepository<RegionVersion, Integer> {

    /**
     * The live versions of the profile's live regions, with their region loaded.
     */
    @Query("select rv from RegionVersion rv join fetch rv.region r"
            + " where r.profileCode = :profileCode and r.archive = false and rv.archive = false order by r.code, rv.number")
    List<RegionVersion> findLiveByProfile(@Param("profileCode") String profileCode);
}
