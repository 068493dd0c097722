/*
 * Marker interface with no methods; every persister's payload type must implement it.
 */
package io.oblevik.runtime.diagnostic.queue;

public interface DiagnosticData {
}
