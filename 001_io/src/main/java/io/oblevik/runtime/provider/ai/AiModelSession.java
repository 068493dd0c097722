/*
 * Closeable holder for a model runtime session, generic over the session type.
 */
package io.oblevik.runtime.provider.ai;

public interface AiModelSession<T> extends AutoCloseable {

    T getSession();
}
