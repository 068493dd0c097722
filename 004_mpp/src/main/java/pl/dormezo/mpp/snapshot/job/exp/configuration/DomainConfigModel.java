package pl.dormezo.mpp.snapshot.job.exp.configuration;

import lombok.Data;

/**
 * The domain section of config.json.
 */
@Data
public class DomainConfigModel {

    private boolean removeNotInSnapshot;
}
