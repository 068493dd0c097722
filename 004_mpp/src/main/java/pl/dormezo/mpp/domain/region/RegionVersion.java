/*
 * Maps a region version row with a lazy link to its region. getRegionCode reads through that link,
 * so the region must already be loaded, as RegionVersionDao.findLiveByProfile does with its join
 * fetch.
 */
package pl.dormezo.mpp.domain.region;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import lombok.Getter;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.NumericBooleanConverter;
import org.hibernate.type.SqlTypes;

/**
 * A version of a region (the runtime's table regionversion); its number is text, such as "1.2".
 */
@Entity
@Table(name = "regionversion")
@Getter
public class RegionVersion {

    @Id
    @Column(name = "id")
    private Integer id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "region_id")
    private Region region;

    /**
     * Compared and sorted as text, so "1.10" sorts before "1.2", and a lookup needs the exact
     * string.
     */
    @Column(name = "versionnumber")
    private String number;

    @Column(name = "archive")
    @Convert(converter = NumericBooleanConverter.class)
    @JdbcTypeCode(SqlTypes.SMALLINT)
    private boolean archive;

    public String getRegionCode() {
        return region.getCode();
    }
}
