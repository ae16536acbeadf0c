// Stand-in for the binary RPC library's writer, written from the callers in this project.
package biz.papercut.binrpc.common;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Writes calls, replies and faults. A message starts with "BRPC" and a version byte; each value is
 * a tag byte followed by its data, big-endian: N null, S string, I int, J long, D double,
 * Z boolean, B bytes, V list, H map (entries with a null key or value are dropped).
 */
public class Serializer {

    static final byte[] MAGIC = {'B', 'R', 'P', 'C'};
    static final int VERSION = 1;
    static final int STATUS_OK = 0;
    static final int STATUS_FAULT = 1;

    private final DataOutputStream out;

    public Serializer(OutputStream out) {
        this.out = new DataOutputStream(out);
    }

    public void call(String method, Vector args) throws IOException {
        writeHeader();
        writeValue(method);
        out.writeInt(args.size());
        for (Object arg : args) {
            writeValue(arg);
        }
    }

    public void reply(Object value) throws IOException {
        writeHeader();
        out.writeByte(STATUS_OK);
        writeValue(value);
    }

    public void fault(String message) throws IOException {
        writeHeader();
        out.writeByte(STATUS_FAULT);
        writeString(message == null ? "" : message);
    }

    public void flush() throws IOException {
        out.flush();
    }

    private void writeHeader() throws IOException {
        out.write(MAGIC);
        out.writeByte(VERSION);
    }

    private void writeString(String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private void writeValue(Object value) throws IOException {
        if (value == null) {
            out.writeByte('N');
        } else if (value instanceof String) {
            out.writeByte('S');
            writeString((String) value);
        } else if (value instanceof Integer) {
            out.writeByte('I');
            out.writeInt((Integer) value);
        } else if (value instanceof Long) {
            out.writeByte('J');
            out.writeLong((Long) value);
        } else if (value instanceof Double) {
            out.writeByte('D');
            out.writeDouble((Double) value);
        } else if (value instanceof Boolean) {
            out.writeByte('Z');
            out.writeByte((Boolean) value ? 1 : 0);
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            out.writeByte('B');
            out.writeInt(bytes.length);
            out.write(bytes);
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            out.writeByte('V');
            out.writeInt(list.size());
            for (Object item : list) {
                writeValue(item);
            }
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            int count = 0;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    count++;
                }
            }
            out.writeByte('H');
            out.writeInt(count);
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    writeValue(e.getKey().toString());
                    writeValue(e.getValue());
                }
            }
        } else {
            throw new IOException("Unsupported value type: " + value.getClass().getName());
        }
    }
}
