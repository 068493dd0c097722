/*
 * Turns one delimited string into an array of typed value holders: the split configuration gives
 * the element type and separator, and each token is decoded with the given decoder and parameter
 * context.
 */
package io.oblevik.runtime.level;

import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.decoder.ValueDecoder;
import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.util.EngineUtil;

import lombok.RequiredArgsConstructor;

public class LevelArraySplitter {

    public ValueHolder[] split(String value, SplitConfiguration splitConfiguration,  DecoderConfiguration decoderConfiguration) {
        Type<?> type = splitConfiguration.type;
        char separator = (splitConfiguration.arraySeparator).getSeparator();
        if (EngineUtil.hasText(value)) {
            String[] tokens = EngineUtil.split(value, separator);
            // Sized to the token count and filled in token order, so element i is the decoded
            // token i.
            ValueHolder[] array = type.newArray(tokens.length);
            for (int i = 0; i < tokens.length; i++) {
                array[i] = decode(decoderConfiguration, type, tokens[i]);
            }
            return array;
        } else {
            // When the value has no text, a zero-length array of the element type is returned and
            // the decoder never runs.
            return type.newArray(0);
        }
    }

    private ValueHolder decode(DecoderConfiguration decoderConfiguration, Type<?> type, String token){
        return decoderConfiguration.decoder.decode(token, type, decoderConfiguration.ctx);
    }

    /**
     * Fields are private but read directly by the enclosing splitter, which access to a nested
     * class's private members allows.
     */
    @RequiredArgsConstructor
    public static class SplitConfiguration {
        private final Type<?> type;
        private final OutputLevelArraySeparator arraySeparator;
    }

    @RequiredArgsConstructor
    public static class DecoderConfiguration {
        private final ValueDecoder decoder;
        private final ParamContext ctx;
    }

}
