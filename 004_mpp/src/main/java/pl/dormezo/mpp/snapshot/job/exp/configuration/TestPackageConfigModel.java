package pl.dormezo.mpp.snapshot.job.exp.configuration;

import lombok.Data;

/**
 * The test package section of config.json.
 */
@Data
public class TestPackageConfigModel {

    private String nameStartsWith;
    private boolean removeNotInSnapshot;
}
