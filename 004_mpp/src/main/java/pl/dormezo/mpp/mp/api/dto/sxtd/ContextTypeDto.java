package pl.dormezo.mpp.mp.api.dto.sxtd;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A context (sandbox) type of a profile (row of contexttype).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ContextTypeDto {

    private Integer id;
}
