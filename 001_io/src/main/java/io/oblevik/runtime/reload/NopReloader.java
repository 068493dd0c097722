package io.oblevik.runtime.reload;

/**
 * Placeholder for {@link Reloader} - to be used where actual implementation is not needed.
 */
public class NopReloader implements Reloader {

    @Override
    public void reloadParameter(int id) {}

    @Override
    public void hotswapParameter(int id) {}
}
