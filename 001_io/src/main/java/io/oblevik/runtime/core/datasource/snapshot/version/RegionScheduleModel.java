package io.oblevik.runtime.core.datasource.snapshot.version;

import com.univocity.parsers.annotations.Format;
import com.univocity.parsers.annotations.Parsed;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of a region schedule file: the version number and the period it is in force. The header
 * names the columns number, validFrom and validTo; dates are written yyyy-MM-dd HH:mm:ss or
 * yyyy-MM-dd.
 */
@Data
@NoArgsConstructor
public class RegionScheduleModel {

    @Parsed(field = "number")
    private String number;

    @Parsed(field = "validFrom")
    @Format(formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"})
    private Date validFrom;

    @Parsed(field = "validTo")
    @Format(formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"})
    private Date validTo;

}
