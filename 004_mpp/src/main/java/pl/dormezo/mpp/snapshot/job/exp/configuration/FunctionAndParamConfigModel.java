package pl.dormezo.mpp.snapshot.job.exp.configuration;

import java.util.Set;

import lombok.Data;

/**
 * The functions or parameters section of config.json.
 */
@Data
public class FunctionAndParamConfigModel {

    private String nameStartsWith;
    private boolean removeNotInSnapshot;
    private boolean forceDelete;
    private Set<String> containsTags;
}
