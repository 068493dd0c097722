package io.oblevik.runtime.model.value;

import io.oblevik.runtime.helper.PropertyVisitor;

/**
 * Registers a newly attached subtree with its bundle: every node joins the bundle's identity set,
 * and every ref seen for the first time counts once more on its target. The inverse of the visitor
 * in {@link Property#remove()}.
 */
class IdentityScanner implements PropertyVisitor {

    private final Bundle bundle;

    IdentityScanner(Bundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public void visit(Property p, ElementType type) {
        if (bundle.identitySet().add(p) && p.isRef()) {
            p.getRefTarget().incRefCount();
        }
    }

}
