package pl.dormezo.mpp.snapshot.job.exp.configuration;

import lombok.Data;

/**
 * The test section of config.json.
 */
@Data
public class TestConfigModel {

    private String nameStartsWith;
    private boolean removeNotInSnapshot;
}
