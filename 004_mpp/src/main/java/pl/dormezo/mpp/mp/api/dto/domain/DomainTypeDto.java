package pl.dormezo.mpp.mp.api.dto.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A domain type of a profile (row of DOMAINTYPE).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DomainTypeDto {

    private Integer id;
}
