/*
 * Pairs one ref property with its target, its index inside a containing collection, and the
 * canonical paths of both. createRefLinks gathers a link for each ref below a property, or for
 * each ref in the whole bundle when given the root. Each link is built by toRefLink.
 */
package io.oblevik.runtime.helper;

import io.oblevik.runtime.model.value.ElementType;
import io.oblevik.runtime.model.value.Property;
import io.oblevik.runtime.model.value.RefProperty;

import java.util.LinkedList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Link between ref property and target
 *
 */
@Getter
@Setter
public class RefLink
{
    private final RefProperty ref;
    private final Property target;
    /**
     * Stays -1 unless the ref's container is a collection.
     */
    private int refIndex = -1;
    private String refCanonicalPath;
    private String targetCanonicalPath;

    public RefLink(final RefProperty ref)
    {
        this.ref = ref;
        // The target is read once here, so later changes to the ref are not reflected.
        this.target = ref.getRefTarget();
    }

    /**
     * Strips only a trailing index. Example: "a.b[2]" gives "a.b", while "a[1].b" is returned as
     * is. refCanonicalPath must be set and non-empty first.
     */
    public String getRefCanonicalPathWithoutIndex()
    {
        if (hasIndex(refCanonicalPath))
        {
            return refCanonicalPath.substring(0, refCanonicalPath.lastIndexOf('['));
        }
        else
        {
            return refCanonicalPath;
        }
    }

    private boolean hasIndex(final String token)
    {
        return token.charAt(token.length() - 1) == ']';
    }

    @Override
    public String toString()
    {
        return "RefLink: ref=" + ref + "  [" + refIndex + "] target=" + target;
    }

    public static List<RefLink> createRefLinks(final Property prop)
    {
        final List<RefLink> list = new LinkedList<>();
        // The root reads the bundle's flat property list; any other property walks its own subtree
        // through traverse.
        if (prop.isRoot())
        {
            for (final Property p : prop.bundle().getAll())
            {
                if (p.isRef())
                {
                    list.add(toRefLink(p));
                }
            }
        }
        else
        {
            prop.traverse(new PropertyVisitor()
            {

                @Override
                public void visit(final Property p, final ElementType type)
                {
                    if (p.isRef())
                    {
                        list.add(toRefLink(p));
                    }
                }
            });
        }
        return list;
    }

    private static RefLink toRefLink(final Property p)
    {
        final RefProperty ref = p.asRef();
        final RefLink link = new RefLink(ref);

        final Property target = ref.getRefTarget();

        final Property refContainer = ref.getContainer();
        if (refContainer.isCollection())
        {
            // indexOf finds the first element of the list equal to this ref.
            link.setRefIndex(refContainer.asCollection().getList().indexOf(ref));
        }

        link.setRefCanonicalPath(p.getCanonicalPath());
        link.setTargetCanonicalPath(target.getCanonicalPath());
        return link;
    }

}
