/*
 * Turns a parameter or function code into the name used at runtime for a user in dev mode. The
 * name is the code, plus "@" and a version number when a region version is found, plus ":" and a
 * session id when that user's runtime session holds a created or updated copy at that version. The
 * version is looked up in order: the region info from the provider, then the interceptor's
 * effective version, then the user's version, then the region's active version. A session entry
 * marked for deletion throws the element type's unknown-element exception. Two inner descriptors
 * supply the element type and the exception, so one path serves both parameters and functions.
 */
package pl.dormezo.hyperon.runtime.dev;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.core.UnknownParameterException;
import org.tordetra.engine.core.function.UnknownFunctionException;

import pl.dormezo.hyperon.runtime.core.versioninterceptor.RuntimeVersionInterceptor;
import pl.dormezo.hyperon.runtime.dev.perspective.RuntimeSession;
import pl.dormezo.hyperon.runtime.dev.perspective.RuntimeSessionElement;
import pl.dormezo.hyperon.runtime.model.ElementType;
import pl.dormezo.hyperon.runtime.model.RegionVersion;

public class DevModePerspective {
	
    private final Logger log = LoggerFactory.getLogger(this.getClass());
	
    private final DevModeProvider devModeProvider;
    private final RuntimeVersionInterceptor runtimeInterceptor;
    
    private final ElementDescriptor parameterDescriptor = new ParameterDescriptor();
    private final ElementDescriptor functionDescriptor = new FunctionDescriptor();
    
    public DevModePerspective(DevModeProvider devModeProvider, RuntimeVersionInterceptor runtimeInterceptor) {
        this.devModeProvider = devModeProvider;
        this.runtimeInterceptor = runtimeInterceptor;
    }
    
    private String decorateElementName(final String code, final String user, ElementDescriptor descriptor) {

        log.trace("creating uid, par/fun={}, user={}", code, user);
        
        // A code that already contains ':' or '@' is treated as already decorated and is returned
        // unchanged.
        if (code.contains(":") || code.contains("@")) {
            return code;
        }
        
        ElementType type = descriptor.getElementType();
        
        // The version is null when no region or version is found, and then the name has no "@"
        // part.
        RegionVersion ver = discoverVersion(code, user, type);
        
        RuntimeSession session = devModeProvider.getSession(user);
        // For example, "rate" with version number 3 becomes "rate@3", or "rate@3:12" when session
        // 12 holds a created or updated copy.
        if (session != null) {
            return decorateElement(code, descriptor, type, ver, session).orElseGet(() -> uid(code, ver));
        }
        return uid(code, ver);
    }

    private Optional<String> decorateElement(final String code,
            ElementDescriptor descriptor,
            ElementType type,
            RegionVersion ver,
            RuntimeSession session
    ) {
        // The first create-or-update match wins and a delete match throws; session elements of
        // another type or region version are skipped.
        for (RuntimeSessionElement e : session.findElements(code)) {
            if (e.getElementType() == type && sameVersion(ver, e.getRegionVersionId())) { //element found in session
                if (e.isCreateOrUpdate()) {
                    return Optional.of(uid(code, ver, session.getId()));
                }
                if (e.isDelete()) {
                    descriptor.raiseUnknownElementException(code, session);
                }
            }
        }
        return Optional.empty();
    }

    private RegionVersion discoverVersion(String code, String user, ElementType type) {
        // When no region info is found for the element, no version is looked up and null is
        // returned.
        return devModeProvider.getRegionForElement(code, user, type)
                .map(regionInfo -> findVersion(code, user, type, regionInfo))
                .orElse(null);
    }

    private RegionVersion findVersion(String code, String user, ElementType type, RegionInfo regionInfo) {
        log.trace("found regionInfo: {}", regionInfo);

        // The interceptor's effective version is resolved to a RegionVersion for the region, and
        // the later fallbacks run only while the result is still null.
        RegionVersion version = runtimeInterceptor.getEffectiveVersion(code, regionInfo.getProfile(), regionInfo.getRegionCode(), type)
                .map(ver -> devModeProvider.getVersion(regionInfo.getRegionCode(), ver))
                .orElse(null);
        log.trace("found preset version: {}", version);

        if (Objects.isNull(version)) {
            version = devModeProvider.getUserVersion(user, regionInfo.getRegionCode());
            log.trace("found user version: {}", version);
        }

        if (Objects.isNull(version)) {
            version = devModeProvider.getActiveVersion(regionInfo.getRegionCode());
            log.trace("found active version: {}", version);
        }
        return version;
    }

    private String uid(String code, RegionVersion ver, int sid) {
        return code + uidVer(ver) + ":" + sid;
    }

    private String uid(String code, RegionVersion ver) {
        return code + uidVer(ver);
    }

    private String uidVer(RegionVersion ver) {
        return ver != null ? "@" + ver.getNumber() : "";
    }
    
    public String decorateParameterName(String code, String user) {
        return decorateElementName(code, user, parameterDescriptor);
    }
    
    public String decorateFunctionName(String code, String user) {
        return decorateElementName(code, user, functionDescriptor);
    }

    private boolean sameVersion(RegionVersion ver, int rvid) {
        // A null version matches only session elements whose region version id is 0; otherwise the
        // ids must be equal.
        return ver == null ? rvid == 0 : rvid == ver.getId();
    }
    

    /**
     * Supplies the element type to match and the exception to raise for a deleted session element.
     */
    private interface ElementDescriptor {
        ElementType getElementType();
        void raiseUnknownElementException(String code, RuntimeSession session);
    }
    
    /**
     * An inner, non-static class so it can use the enclosing instance's logger.
     */
    private class ParameterDescriptor implements ElementDescriptor {

        @Override
        public ElementType getElementType() {
            return ElementType.PARAMETER;
        }

        @Override
        public void raiseUnknownElementException(String code, RuntimeSession session) {
            log.warn("parameter {} found but marked to delete in runtime session: {}", code, session);
            throw new UnknownParameterException(code + " (found but marked to delete in session " + session.getId() + ")");
        }
    }
    
    private class FunctionDescriptor implements ElementDescriptor {

        @Override
        public ElementType getElementType() {
            return ElementType.FUNCTION;
        }

        @Override
        public void raiseUnknownElementException(String code, RuntimeSession session) {
            log.warn("function {} found but marked to delete in runtime session: {}", code, session);
            throw new UnknownFunctionException(code + " (found but marked to delete in session " + session.getId() + ")");
        }
    }
}
