package pl.dormezo.mpp.snapshot.configuration.imp;

/**
 * Caller-supplied settings that replace, per kind of element, those of the snapshot's
 * configuration; a null section leaves that kind as it is.
 */
public record ConfigOverwritten(ParameterConfigOverwritten parameterConfig,
                                FunctionConfigOverwritten functionConfig,
                                DomainConfigOverwritten domainConfig,
                                TestConfigOverwritten testConfig,
                                TestPackageConfigOverwritten testPackageConfig) {

    public record ParameterConfigOverwritten(boolean searchWithinParameterMatrix, boolean removeNotInSnapshot, boolean forceDelete) {
    }

    public record FunctionConfigOverwritten(boolean searchWithinParameterMatrix, boolean removeNotInSnapshot, boolean forceDelete) {
    }

    public record DomainConfigOverwritten(boolean removeNotInSnapshot) {
    }

    public record TestConfigOverwritten(boolean removeNotInSnapshot) {
    }

    public record TestPackageConfigOverwritten(boolean removeNotInSnapshot) {
    }
}
