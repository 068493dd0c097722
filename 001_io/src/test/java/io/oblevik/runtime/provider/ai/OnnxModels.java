/*
 * Builds an ONNX model as raw protobuf bytes without a protobuf library: linear assembles a graph
 * from nested messages, and each nested message is just the concatenation of its encoded fields.
 * text and field write length-delimited fields, number writes varint fields, and varint encodes
 * every tag, length and number, so the nested calls produce the bytes from the inside out.
 */
package io.oblevik.runtime.provider.ai;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Small ONNX models made in the tests: the protobuf bytes of a ModelProto, written field by field.
 */
public final class OnnxModels {

    private OnnxModels() {
    }

    /**
     * One Gemm node: input {@code x} of floats [n, weights.length], output {@code y} = x · weights + bias of
     * floats [n, 1].
     */
    public static byte[] linear(float[] weights, float bias) {
        // The weights form a column of shape [weights.length, 1], so x of shape [n,
        // weights.length] times that column gives [n, 1], and the one-element bias is added to
        // every row; for weights {2, 3}, bias 1 and an input row {1, 1}, the output is 6.
        byte[] node = concat(text(1, "x"), text(1, "w"), text(1, "b"), text(2, "y"), text(4, "Gemm"));
        byte[] graph = concat(
                field(1, node),
                text(2, "linear"),
                field(5, tensor("w", new long[] {weights.length, 1}, weights)),
                field(5, tensor("b", new long[] {1}, new float[] {bias})),
                field(11, floatMatrix("x", weights.length)),
                field(12, floatMatrix("y", 1)));
        byte[] opset = concat(text(1, ""), number(2, 13));
        return concat(number(1, 7), field(8, opset), field(7, graph));
    }

    private static byte[] tensor(String name, long[] dims, float[] values) {
        // Values are written as little-endian floats of four bytes each and stored as one raw byte
        // field.
        ByteBuffer data = ByteBuffer.allocate(values.length * Float.BYTES).order(ByteOrder.LITTLE_ENDIAN);
        for (float v : values) {
            data.putFloat(v);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (long dim : dims) {
            out.writeBytes(number(1, dim));
        }
        return concat(out.toByteArray(), number(2, 1), field(4, data.array()), text(8, name));
    }

    /**
     * A ValueInfoProto of a float tensor with a free first dimension and {@code columns} columns.
     */
    private static byte[] floatMatrix(String name, int columns) {
        byte[] shape = concat(field(1, text(2, "n")), field(1, number(1, columns)));
        byte[] tensorType = concat(number(1, 1), field(2, shape));
        return concat(text(1, name), field(2, field(1, tensorType)));
    }

    private static byte[] text(int field, String value) {
        return field(field, value.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] field(int field, byte[] value) {
        // The tag shifts the field number left three bits and sets wire type 2, so field 1 holding
        // "x" becomes the bytes 0x0A, 0x01, 'x'.
        return concat(varint(field << 3 | 2), varint(value.length), value);
    }

    private static byte[] number(int field, long value) {
        return concat(varint(field << 3), varint(value));
    }

    /**
     * Writes seven bits per byte, lowest first, and sets the high bit on every byte but the last,
     * so 300 becomes 0xAC, 0x02; the unsigned shift makes a negative value end after ten bytes.
     */
    private static byte[] varint(long value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while ((value & ~0x7FL) != 0) {
            out.write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
