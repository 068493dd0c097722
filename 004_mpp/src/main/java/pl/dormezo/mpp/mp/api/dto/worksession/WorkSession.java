package pl.dormezo.mpp.mp.api.dto.worksession;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user's work session (row of worksession).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WorkSession {

    private int id;
}
