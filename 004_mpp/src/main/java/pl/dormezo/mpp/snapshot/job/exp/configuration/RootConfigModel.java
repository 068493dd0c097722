package pl.dormezo.mpp.snapshot.job.exp.configuration;

import java.util.Set;

import lombok.Data;

/**
 * The snapshot's config.json: the profiles exported and one section per kind of element; an
 * absent section is null.
 */
@Data
public class RootConfigModel {

    private Set<String> profiles;
    private boolean searchWithinParameterMatrix;
    private FunctionAndParamConfigModel functions;
    private FunctionAndParamConfigModel parameters;
    private DomainConfigModel domain;
    private TestConfigModel test;
    private TestPackageConfigModel testPackage;
}
