package io.oblevik.runtime.helper;

import io.oblevik.runtime.model.value.CollectionProperty;
import io.oblevik.runtime.model.value.ElementType;
import io.oblevik.runtime.model.value.EntityProperty;
import io.oblevik.runtime.model.value.Property;

import java.util.List;
import java.util.Map;

/**
 * Walks through bundle
 * <p>
 *     for ref visits just the ref itself, entity visits the entity and all its fields,
 *     while collection visits the collection and all its elements
 */
public class BundleWalker
{

    private BundleWalker()
    {
    }


    /**
     * Depth-first and pre-order: a node is always visited before any of its children, and a null
     * root fails on the first getElementType call.
     */
    public static void walk(final Property root, final PropertyVisitor visitor)
    {
        internalWalk(root, visitor);
    }

    private static void internalWalk(final Property prop, final PropertyVisitor visitor)
    {
        final ElementType type = prop.getElementType();
        visitor.visit(prop, type);
        // The visitor sees a ref before this check, so refs are reported but never expanded, which
        // keeps the walk from following links into other parts of the graph.
        if (prop.isRef())
        {
            // ref is leaf at the end of graph, do not go deeper
            return;
        }

        if (type == ElementType.ENTITY)
        {
            EntityProperty ep = (EntityProperty) prop;
            // Field order follows the iteration order of the map returned by getFields.
            for (final Map.Entry<String, Property> entry : ep.getFields().entrySet())
            {
                final Property p = entry.getValue();
                internalWalk(p, visitor);
            }
        }

        // Any type other than entity or collection ends here after its single visit.
        if (type == ElementType.COLLECTION)
        {
            CollectionProperty cp = (CollectionProperty) prop;
            List<Property> elements = cp.getList();

            for (final Property e : elements)
            {
                internalWalk(e, visitor);
            }
        }
    }

    /**
     * A null path yields just the name, so a root field gets no leading dot.
     */
    private static String toPath(final String path, final String name)
    {
        return path != null ? path + "." + name : name;
    }

    /**
     * For example path "a.b" and index 2 give "a.b[2]".
     */
    private static String toPath(final String path, final int index)
    {
        return path + "[" + index + "]";
    }

}
