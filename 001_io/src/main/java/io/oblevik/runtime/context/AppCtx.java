/*
 * Wraps a Property as a OblevikContext so that dotted paths resolve against the property tree, with
 * adhoc key/value pairs and a parent context layered on top. get() tries each source in turn:
 * adhoc entries for the whole path, adhoc entries for the first token, a registered adapter or
 * direct child, the same name on the nearest container, and finally a compound-typed container
 * whose type code matches. Property results are rewrapped by handle(), so later lookups keep this
 * context as their adhoc parent. The static adapter resolver is shared by all instances.
 */
package io.oblevik.runtime.context;

import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.helper.AsciiUtil;
import io.oblevik.runtime.model.def.TypeDef;
import io.oblevik.runtime.model.value.EntityProperty;
import io.oblevik.runtime.model.value.Property;

import java.util.Map;

/**
 * Application context adapter on Property object
 * <p>Properties found under a path are returned wrapped in AppCtx objects</p>
 * <p>Allows to merge context with adhoc values</p>
 */
public class AppCtx extends OblevikContext {

	private static PropertyAdapterResolver adapterResolver = new PropertyAdapterResolver();

	protected Property property;
	/**
	 * When true, child lookups go through of(property), which may pick a registered adapter.
	 * Wrappers built by of() set this to false, so their lookups use find() directly instead of
	 * resolving the adapter again.
	 */
	private boolean checkAdapter = true;

	public AppCtx(Property property) {
		this.property = property;
	}

	public AppCtx(Property property, boolean checkAdapter) {
		this.property = property;
		this.checkAdapter = checkAdapter;
	}

	/**
	 * Arguments are read left to right. A Property becomes the wrapped property, and a later one
	 * replaces an earlier one. Each String is a key whose value is the next argument, e.g. (prop,
	 * "age", 30) wraps prop with adhoc age=30. Anything else, including null, is rejected.
	 */
	public AppCtx(final Object ... args) {
		this.initArgs(args);
	}

	public AppCtx with(String key, Property prop) {
		super.with(key, prop, true);
		return this;
	}

	public AppCtx of(Property p) {
		return of(p, this);
	}

	/**
	 * A registered adapter for the property's type code wins; otherwise a plain wrapper with
	 * adapter checking off is used. In both cases parent becomes the adhoc parent.
	 */
	public static AppCtx of(Property p, AppCtx parent) {
		AppCtx adapter = adapterResolver.getAdapter(p);
		if (adapter != null) {
			return adapter.adhoc(parent);
		}

		return new AppCtx(p, false).adhoc(parent);
	}

	private void initArgs(final Object ... args) {
		for (int argIndex = 0; argIndex < args.length; ++argIndex) {
			Object arg = args[argIndex];
			if (arg instanceof Property) {
				property = (Property) arg;
			} else if (arg instanceof String) {
				String s = (String) arg;
				// Consumes the value slot, so every key must be followed by its value.
				++argIndex;
				this.putAdhoc(s, args[argIndex]);
			} else {
				throw new IllegalArgumentException("Unexpected argument passed to AppCtx constructor, arg index: " + argIndex);
			}
		}
	}

	private void putAdhoc(String key, Object value) {
		this.set(key, value);
	}

	private Object getAdhoc(String key) {
		Map<String, Object> adhoc = this.getUserContext();
		// The key is lowercased before the user context map is searched; a missing map yields
		// null.
		return adhoc != null ? adhoc.get(AsciiUtil.lowercase(key)) : null;
	}

	@Override
	public Object get(String path) {
		// An empty or null path returns the wrapped property itself: a value as its raw object, a
		// collection as a view, and anything else as this context.
		if (this.isEmpty(path)) {
			if (property != null && property.isValue()) {
				return property.asValue().getObject();
			} else {
				if (property != null && property.isCollection()) {
					return new AppCtxCollection(property.asCollection(), this);
				} else {
					return this;
				}
			}
		}
		// The whole path is tried as an adhoc key first, so an adhoc entry can shadow a deeper
		// property path.
		Object obj = getAdhoc(path);
		if (obj != null) {
			return handle(obj);
		}
		// Splits "a.b.c" into name "a" and subpath "b.c". An adhoc value under the name is
		// descended into only if it is, or wraps into, a context; otherwise it is returned and the
		// subpath is ignored.
		String name = this.getFirstToken(path);
		String subpath = this.skipFirstToken(path);
		obj = getAdhoc(name);
		if (obj != null) {
			obj = handle(obj);
			if (obj instanceof OblevikContext) {
				return ((OblevikContext)obj).get(subpath);
			} else {
				return obj;
			}
		} else {
			// With checking on, the child is fetched through the adapter-aware wrapper for this
			// property, with this context as parent. A non-null result is then descended into by
			// search().
			if (this.checkAdapter) {
				obj = of(property).get(name);
			} else {
				obj = this.find(name);
			}
			if (obj != null) {
				return this.search(obj, subpath);
			} else {
				// The name is missing here, so walk up the containers and resolve it on the
				// nearest one that has it.
				for (Property prop = property; prop != null; prop = prop.getContainer()) {
					if (prop.has(name)) {
						Property p = prop.get(name);
						return new AppCtx(p).adhoc(this).get(subpath);
					}
				}
				// look for a container entity whose compound type code matches the name
				for (Property prop = property; prop != null; prop = prop.getContainer()) {
					if (prop.isEntity()) {
						EntityProperty ep = prop.asEntity();
						TypeDef type = ep.getType();
						// The type code comparison ignores case, and the rest of the path is
						// resolved on that container. This lets a path start by naming an
						// enclosing entity's type.
						if (type.isCompound() && AsciiUtil.equalsIgnoreCase(type.getCode(), name)) {
							return this.of(prop, this).get(subpath);
						}
					}
				}
				return null;
			}
		}
	}

	private Object search(Object obj, String subpath) {
		obj = this.handle(obj);
		if (obj instanceof OblevikContext) {
			return ((OblevikContext)obj).get(subpath);
		} else {
			return obj;
		}
	}

	/**
	 * Values give their holder's value, or null without a holder. Entities are returned raw for
	 * later wrapping, refs give their target, and anything else is treated as a collection.
	 */
	private Object find(String name) {
		Property child = this.getChild(name);
		if (child == null) {
			return null;
		}
		if (child.isValue()) {
			return this.handleValue(child);
		} else if (child.isEntity()) {
			return child;
		} else if (child.isRef()) {
			return child.getRefTarget();
		} else {
			return this.handleCollection(child);
		}
	}

	/**
	 * Three attempts, in order: a child the property has; a child declared by its compound type
	 * even when not present; a query token such as bar[foo = baz] via AppCtxHelper. A null
	 * property yields null.
	 */
	private Property getChild(String name) {
		Property p = null;
		if (property != null && property.has(name)) {
			p = property.get(name);
		}
		if ((p == null) && (property != null)) {
			TypeDef type = property.getType();
			if (type.isCompound() && type.getCompoundType().getProps().containsKey(name)) {
				p = property.get(name);
			}
		}
		if ((p == null) && (property != null)) {
			p = AppCtxHelper.get(property, name);
		}
		return p;
	}

	private Object handleValue(Property p) {
		ValueHolder holder = p.getHolder();
		return holder != null ? holder.getValue() : null;
	}

	private Object handleCollection(Property p) {
		return new AppCtxCollection(p.asCollection(), this);
	}

	/**
	 * Wrap property into adapter, leave if adapter
	 */
	public Object handle(Object obj) {
		return handle(obj, this);
	}

	/**
	 * An AppCtx, including adapters, is returned untouched. A Property is wrapped with the given
	 * parent: collections as AppCtxCollection, everything else as a plain AppCtx. Any other object
	 * is passed through unchanged.
	 */
	public static Object handle(Object obj, AppCtx parent) {
		if (obj instanceof AppCtx) {
			return obj;
		} else if (obj instanceof Property) {
			Property p = (Property)obj;
			if (p.isCollection()) {
				return new AppCtxCollection(p.asCollection(), parent);
			} else {
				return new AppCtx((Property)obj).adhoc(parent);
			}
		} else {
			return obj;
		}
	}

	/**
	 * @throws OblevikRuntimeException if result object does not exist or is not an AppCtx
	 */
	public AppCtx getAppCtx(String path) {
		Object obj = this.get(path);
		if (obj instanceof AppCtx) {
			return (AppCtx)obj;
		} else {
			throw new OblevikRuntimeException(String.format("Expected AppCtx under path [%s] but found: %s", path, classInfo(obj)));
		}
	}

	/**
	 * @throws OblevikRuntimeException if result object does not exist or is not a OblevikContext
	 */
	public OblevikContext getContext(String path) {
		Object obj = this.get(path);
		if (obj instanceof OblevikContext) {
			return (OblevikContext)obj;
		} else {
			throw new OblevikRuntimeException(String.format("Expected OblevikContext under path [%s] but found: %s", path, classInfo(obj)));
		}
	}

	/**
	 * @throws OblevikRuntimeException if result object does not exist or is not an Iterable&lt;AppCtx&gt;
	 */
	public Iterable<AppCtx> getCollection(String path) {
		Object obj = this.get(path);
		if (obj instanceof Iterable) {
			return (Iterable<AppCtx>)obj;
		} else {
			throw new OblevikRuntimeException(String.format("Expected Iterable<AppCtx> under path [%s] but found: %s", path, classInfo(obj)));
		}
	}

	/**
	 * Forwarder for getAppCtx()
	 */
	public AppCtx sub(String path) {
		return this.getAppCtx(path);
	}

	public static PropertyAdapterResolver getAdapterResolver() {
		return adapterResolver;
	}

	public static void setAdapterResolver(PropertyAdapterResolver adapterResolver) {
		AppCtx.adapterResolver = adapterResolver;
	}

	public static void registerAdapter(String type, PropertyAdapterFactory factory) {
		if (adapterResolver != null) {
			adapterResolver.registerAdapter(type, factory);
		}
	}

	public static void unregisterAdapters() {
		if (adapterResolver != null) {
			adapterResolver.unregisterAll();
		}
	}

	/**
	 * Set the adhoc parent context and return itself (to support builder pattern)
	 */
	protected AppCtx adhoc(OblevikContext ctx) {
		super.adhoc(ctx);
		return this;
	}

	protected static String getFirstToken(String path) {
		return AppCtxHelper.getFirstToken(path);
	}

	protected static String skipFirstToken(String path) {
		return AppCtxHelper.skipFirstToken(path);
	}

	private static String classInfo(Object obj) {
		if (obj != null) {
			return "[" + obj.getClass().getName() + "] with value: " + obj;
		} else {
			return "[null]";
		}
	}

	private boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	@Override
	public String toString() {
		return "AppCtx[prop=" +  property + ", adhoc=" + this.getUserContext() + "]";
	}
}
