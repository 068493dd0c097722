package pl.dormezo.mpp.mp.api.dto.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A collection of a domain type (row of DOMAINTYPECOLLECTION).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DomainTypeCollectionDto {

    private Integer id;
}
