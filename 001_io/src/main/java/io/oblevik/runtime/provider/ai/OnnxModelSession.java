/*
 * Wraps an ONNX Runtime session so a parameter can hold it as a generic closeable session. Closing
 * the wrapper closes the runtime session.
 */
package io.oblevik.runtime.provider.ai;

import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class OnnxModelSession implements AiModelSession<OrtSession> {

    private final OrtSession ortSession;

    @Override
    public OrtSession getSession() {
        return ortSession;
    }

    @Override
    public void close() throws OrtException {
        ortSession.close();
    }
}
