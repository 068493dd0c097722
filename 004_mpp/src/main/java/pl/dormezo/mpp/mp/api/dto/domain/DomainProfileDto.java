package pl.dormezo.mpp.mp.api.dto.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A domain profile: code, description, whether anything still belongs to it, and its
 * configuration (null when it has none, or, passed in, to clear it).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DomainProfileDto {

    private String code;
    private String description;
    private boolean used;
    private ProfileConfigurationDto profileConfiguration;

    public DomainProfileDto(String code, String description) {
        this.code = code;
        this.description = description;
    }
}
