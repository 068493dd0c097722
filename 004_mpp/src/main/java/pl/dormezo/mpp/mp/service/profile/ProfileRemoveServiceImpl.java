/*
 * Deletes a domain profile and everything tied to it, in two phases inside one transaction. After
 * checking that the profile exists, it loads all region versions once. The first phase opens a
 * work session, marks every parameter and function of each version for deletion, and removes
 * domain elements with their references. It then publishes the session, or rejects it with the
 * error text if anything fails. The second phase removes domain types, context types and regions
 * directly, clears the profile from related objects, and deletes the profile record last, after
 * everything that refers to it.
 */
package pl.dormezo.mpp.mp.service.profile;

import io.oblevik.runtime.core.datasource.snapshot.Messages;

import java.util.Collection;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeCollectionDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextTypeDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.mp.service.domain.DomainProfileUtils;
import pl.dormezo.mpp.mp.service.domain.DomainTypeService;
import pl.dormezo.mpp.mp.service.domain.exception.DomainProfileNotFoundException;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.sxtd.ContextTypesDefinitionService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Service
@Slf4j
public class ProfileRemoveServiceImpl implements ProfileRemoveService {

	/**
	 * Filled with the exception's simple class name and its message when a session is rejected,
	 * for example "Type: IllegalStateException . Message: ..." for an IllegalStateException.
	 */
	private final static String REJECT_SESSION_MSG_TEMPLATE =
			"Session was rejected due to an error. Type: %s . Message: %s";

	private final MppFacade mppFacade;
	private final MpService mpService;
	private final RegionService regionService;
	private final ParameterManager parameterManager;
	private final FunctionManager functionManager;
	private final DomainElementService domainElementService;
	private final DomainProfileUtils domainProfileUtils;
	private final DomainTypeService domainTypeService;
	private final DomainProfileService profileService;
	private final WorkSessionService workSessionService;
	private final ContextTypesDefinitionService contextTypesDefinitionService;


	public ProfileRemoveServiceImpl(MppFacade mppFacade,
	                                MpService mpService,
	                                RegionService regionService,
	                                ParameterManager parameterManager,
	                                FunctionManager functionManager,
	                                DomainElementService domainElementService,
	                                DomainProfileUtils domainProfileUtils,
	                                DomainTypeService domainTypeService,
	                                DomainProfileService profileService,
	                                WorkSessionService workSessionService,
	                                ContextTypesDefinitionService contextTypesDefinitionService) {
		this.mppFacade = mppFacade;
		this.mpService = mpService;
		this.regionService = regionService;
		this.parameterManager = parameterManager;
		this.functionManager = functionManager;
		this.domainElementService = domainElementService;
		this.domainProfileUtils = domainProfileUtils;
		this.domainTypeService = domainTypeService;
		this.profileService = profileService;
		this.workSessionService = workSessionService;
		this.contextTypesDefinitionService = contextTypesDefinitionService;
	}

	/**
	 * Because the method is transactional, a runtime exception from either phase propagates out
	 * and, under Spring's default rules, rolls the transaction back.
	 */
	@Override
	@Transactional
	public void removeProfileWithAllRelatedElements(String profileCode){
		log.debug("entering delete DomainProfile with code: {}", profileCode);
		// Fails fast with DomainProfileNotFoundException before any session is opened or anything
		// is marked for deletion.
		throwIfProfileNotFound(profileCode);

		// Loaded once and shared by both phases, so the regions removed in the second phase are
		// those read before the session work started.
		Collection<RegionVersion> regionVersions = regionService.getAllVersions(profileCode);
		tryToRemoveElementsViaSession(profileCode, regionVersions);
		removeElementsWithoutSession(profileCode, regionVersions);

		log.debug("DomainProfile with code: {} deleted successfully", profileCode);
	}

	private void throwIfProfileNotFound(String profileCode) {
		if (!profileService.exists(profileCode)) {
			throw new DomainProfileNotFoundException(profileCode);
		}
	}


	private void tryToRemoveElementsViaSession(String profileCode, Collection<RegionVersion> regionVersions){
		// The session is fetched outside the try block so its id is available both for publishing
		// on success and for rejecting on failure.
		WorkSession workSession = workSessionService.getWorkSession(true);
		try {
			removeElementsViaSession(profileCode, regionVersions);
			// Publishing runs only after every removal in the session has succeeded; a failure
			// during publishing also lands in the reject branch.
			publishWorkSession(profileCode, workSession.getId());
		} catch (RuntimeException exc) {
			String rejectSessionMsg = String.format( REJECT_SESSION_MSG_TEMPLATE,
				exc.getClass().getSimpleName(),
				exc.getMessage()
			);
			workSessionService.rejectWorkSession(workSession.getId(), rejectSessionMsg, profileCode
			);
			// Rethrown unchanged so the caller sees the original failure and the second phase
			// never runs.
			throw exc;
		}
	}

	/**
	 * For each region version, collects the ids of the parameters and functions for that region
	 * code and version number and marks them for deletion within the open session. Parameters are
	 * marked one at a time, while functions are marked in a single batch call. Afterwards, every
	 * domain element returned for the profile is removed together with its references.
	 */
	private void removeElementsViaSession(String profileCode, Collection<RegionVersion> regionVersions) {
		// Both filters are created once with default settings and reused for every region version.
		ParamFilter paramFilter = new ParamFilter();
		FunctionFilter functionFilter = new FunctionFilter();

		for (RegionVersion version : regionVersions) {
			String regionCode = version.getRegionCode();
			Collection<Integer> paramIds = mpService.getMultiParamToExport(profileCode, regionCode, version.getNumber(),
																		   paramFilter);
			for (Integer paramId : paramIds) {
				parameterManager.markParameterToDelete(paramId, profileCode);
			}
			Collection<Integer> functionIds = mpService.getMultiFunctionToExport( profileCode, regionCode, version.getNumber(),
					functionFilter
			);
			functionManager.markFunctionsToDelete( functionIds);
		}

		// Called with null as the second argument; each element's own reference list is passed to
		// the removal call.
		for (DomainElementDto element : domainElementService.findAllChildren(profileCode, null)) {
			domainElementService.removeElementAndReferences(element, element.getReferences(), profileCode);
		}
	}

	/**
	 * Builds the publish message from the profile.deletion.message key, with the profile code as
	 * its argument.
	 */
	private void publishWorkSession(String profileCode, int id) {
		String message = Messages.message("profile.deletion.message", profileCode);
		mppFacade.publishWorkSession(id, message);
	}

	/**
	 * Deletes directly in a fixed order: domain types, context types, regions, then clearing the
	 * profile from related objects. Only then is the profile itself deleted, a step that throws if
	 * the profile is still in use.
	 */
	private void removeElementsWithoutSession(String profileCode, Collection<RegionVersion> regionVersions) {
		removeProfileDomainElements(profileCode);
		removeProfileContextElements(profileCode);
		removeProfileRegions(profileCode, regionVersions);
		domainProfileUtils.clearProfileInAllRelatedObjects(profileCode);
		profileService.deleteProfileIfNotUsedOrThrow(profileCode);
	}

	/**
	 * Each type's collections are removed before the type itself.
	 */
	private void removeProfileDomainElements(String profileCode) {
		for (DomainTypeDto type : domainTypeService.getTypesForProfile(profileCode)) {
			for (DomainTypeCollectionDto typeCollection : domainTypeService.getCollectionList(type.getId())) {
				domainTypeService.remove(typeCollection);
			}
			domainTypeService.remove(type);
		}
	}

	/**
	 * Deletes each context type of the profile together with its attributes, looked up by type id.
	 */
	private void removeProfileContextElements(String profileCode) {
		for (ContextTypeDto type : contextTypesDefinitionService.getAllTypes(profileCode)) {
			contextTypesDefinitionService.deleteTypeAndItsAttributes( type.getId(), profileCode);
		}
	}

	/**
	 * Removes the region behind every version, together with its attached elements, passing null
	 * as the last argument.
	 */
	private void removeProfileRegions(String profileCode, Collection<RegionVersion> regionVersions) {
		for (RegionVersion regionVersion : regionVersions) {
			Region region = regionVersion.getRegion();
			regionService.removeRegionWithAttachedElements(region.getId(), profileCode,null);
		}
	}

}
