/*
 * Turns a Bundle into a LobData object and JSON text, and parses JSON back into LobData.
 * getLobData collects a fragment for each entity property, a fragment for the bundle's own root
 * tuple, and a reference entry for each ref handle in the identity set. marshall serialises that
 * result with one static Jackson mapper shared by all instances, and unmarshall and decode parse
 * text with the same mapper.
 */
package io.oblevik.runtime.marshaller;

import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.model.def.BundleDef;
import io.oblevik.runtime.model.def.TupleDef;
import io.oblevik.runtime.model.value.Bundle;
import io.oblevik.runtime.model.value.EntityProperty;
import io.oblevik.runtime.model.value.Handle;
import io.oblevik.runtime.model.value.Property;
import io.oblevik.runtime.model.value.ValueProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

public class BundleMarshaller {

	/**
	 * USE_GETTERS_AS_SETTERS lets Jackson fill collection or map properties through their getters
	 * when no setter exists.
	 */
	private static final ObjectMapper OBJECT_MAPPER = JsonMapper.builder()
			.enable(MapperFeature.USE_GETTERS_AS_SETTERS)
			.build();

	public LobData getLobData(Bundle b) {
		BundleDef def = b.getDef();
		List<ExpFragment> fragments = prepareNonRootEntityFragments(b, def);
		ExpFragment exp = toFragment(b, def.getRootTupleDef());
		List<ExpRef> refs = findRefs(b);
		// When the root fragment has no simple fields, the result is built without a root, so only
		// entity fragments and refs are written.
		return exp.isNotEmpty() ? LobData.completeLobData(fragments, exp, refs) : LobData.withoutRootLobData(fragments, refs);
	}

	private List<ExpFragment> prepareNonRootEntityFragments(Bundle b, BundleDef def) {
		List<ExpFragment> fragments = new ArrayList<>();
		for (Property prop: b.getAll()) {
			if (prop.isEntity()) {
				String typecode = prop.getTypeCode();
				TupleDef tupleDef = def.getTupleDef(typecode);
				ExpFragment exp = toFragment(prop.asEntity(), tupleDef);
				// A fragment is kept when no tuple def exists, when it holds simple fields, or
				// when it is marked entities-only; a typed fragment whose value fields are all
				// mapped is dropped.
				if (tupleDef == null || exp.isNotEmpty() || exp.containsEntitiesOnly()) {
					fragments.add(exp);
				}
			}
		}
		return fragments;
	}

	private ExpFragment toFragment(EntityProperty ep, TupleDef tdef) {
		ExpFragment exp = new ExpFragment();
		exp.setId(ep.getId());
		exp.setName(ep.getName());
		exp.setPid(ep.getOwnerId());
		exp.setType(ep.getTypeCode());
		exp.setEntitiesOnly(ep.containsOnlyEntityFields());
		// Entities-only fragments carry identity data but no fields.
		if (exp.containsEntitiesOnly()) {
			return exp;
		}
		addValueProperty(ep, tdef, exp);
		return exp;
	}

	private void addValueProperty(EntityProperty ep, TupleDef tdef, ExpFragment exp) {
		for (Map.Entry<String, Property> e : ep.getFields().entrySet()) {
			Property value = e.getValue();
			if (value instanceof ValueProperty) {
				String name = e.getKey();
				ValueProperty vp = value.asValue();
				// A value field is exported only when there is no tuple def or the def has no
				// mapping for its name, so mapped fields are left out; non-value fields are
				// skipped.
				if (tdef == null || !tdef.hasMapping(name)) {
					exp.addSimpleField(name, vp.getString());
				}
			}
		}
	}

	/**
	 * Jackson failures are wrapped in OblevikRuntimeException, so callers see one runtime exception
	 * type for both directions.
	 */
	public String marshall(Bundle bundle) {
		LobData lobData = getLobData(bundle);
		try {
			return OBJECT_MAPPER.writeValueAsString(lobData);
		} catch (JacksonException e) {
			throw new OblevikRuntimeException("failed to marshall bundle", e);
		}
	}

	/**
	 * Same as decode, including the wrapped exception on bad JSON.
	 */
	public LobData unmarshall(String json) {
		return decode(json);
	}

	public LobData decode(String json) {
		try {
			return OBJECT_MAPPER.readValue(json, LobData.class);
		} catch (JacksonException e) {
			throw new OblevikRuntimeException("failed to unmarshall bundle", e);
		}
	}

	private List<ExpRef> findRefs(Bundle b) {
		// Only handles flagged as refs are kept, each recorded with its id, owner id and owner
		// property name.
		return b.identitySet()
				.getAll()
				.stream()
				.filter(Handle::isRef)
				.map(prop -> new ExpRef(prop.getId(), prop.getOwnerId(), prop.getOwnerPropertyName()))
				.collect(Collectors.toList());
	}

}
