package pl.dormezo.hyperon.runtime.core;

import jakarta.validation.constraints.NotNull;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.tordetra.engine.core.ParamEngineRuntimeConfig;
import org.tordetra.engine.core.context.ParamContext;
import org.tordetra.engine.core.output.ParamValue;

import pl.dormezo.hyperon.runtime.model.HyperonDomainObject;
import pl.dormezo.hyperon.runtime.model.Type;

/**
 * Main interface to interact with Hyperon Engine.
 *
 */
@Deprecated
public interface HyperonEngine {

    ParamValue get(@NotNull String profile, @NotNull ParamContext ctx);

    Object call(@NotNull String profile, @NotNull ParamContext ctx, Object... args);

    ParamEngineRuntimeConfig runtimeConfiguration();

    /**
     * Sets default version of profile's region. If more than one version is effective at one time (in version specific region)
     * then this one is selected.
     *
     * @param profileCode
     * @param version
     */
    void setEffectiveVersion(String profileCode, String version);

    /**
     * Sets specific version of profile's region for given user. If more than one version is effective at one time (in version specific region)
     * then this one is selected.
     *
     * @param profileCode
     * @param username
     * @param version
     */
    void setEffectiveVersion(String profileCode, String username, String version);

    /**
     * Sets custom effective date used while selecting effective version.
     *
     * @param date
     */
    void setEffectiveDate(Date date);

    /**
     * Clears default non-user specific version for profile.
     *
     * @param profileCode
     */
    void clearEffectiveVersion(String profileCode);

    /**
     * Clears specific version of profile's region for given user
     *
     * @param profileCode
     * @param username
     */
    void clearEffectiveVersion(String profileCode, String username);

    /**
     * Removes all versions on overrides set using effective version methods
     */
    void clearEffectiveVersions();

    /**
     * Clears custom effective date and restores default behaviour (use current date)
     */
    void clearEffectiveDate();

    /**
     * Clears effective version settings as well as custom effective date
     */
    void clearEffectiveSetup();

    @Deprecated
    List<String> getProfiles();

    Set<String> getExistingProfiles();

    HyperonDomainObject getDomain(String profileCode, String domainCode);

    String getDigest(Type type, String name);
}
