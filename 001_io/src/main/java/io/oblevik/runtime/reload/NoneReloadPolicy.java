/*
 * Refuses both reload and hotswap for every parameter by fixing both flags false.
 */
package io.oblevik.runtime.reload;

public class NoneReloadPolicy extends FixedReloadPolicy implements ReloadPolicy {

    public NoneReloadPolicy() {
        super(false, false);
    }
}
