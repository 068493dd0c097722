/*
 * Maps a region row of a profile, live or archived, read through getters only. Region versions
 * reach it through their lazy link, and RegionVersionDao filters on its profile code and archive
 * flag.
 */
package pl.dormezo.mpp.domain.region;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.NumericBooleanConverter;
import org.hibernate.type.SqlTypes;

/**
 * A region of a profile (the runtime's table region). Removing it sets archive = 1.
 */
@Entity
@Table(name = "region")
@Getter
public class Region {

    @Id
    @Column(name = "id")
    private Integer id;

    @Column(name = "code")
    private String code;

    @Column(name = "profile_code")
    private String profileCode;

    /**
     * Stored as a SMALLINT, 1 for true and 0 for false, which is why JDBC queries test archive =
     * 0.
     */
    @Column(name = "archive")
    @Convert(converter = NumericBooleanConverter.class)
    @JdbcTypeCode(SqlTypes.SMALLINT)
    private boolean archive;
}
