// Stand-in for the binary RPC library's reader, written from the callers in this project.
package biz.papercut.binrpc.common;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads what {@link Serializer} writes. Lists come back as Vector, maps as Hashtable.
 */
public class Deserializer {

    /**
     * A call as read by the receiving side.
     */
    public static class Call {
        public final String method;
        public final Vector<Object> args;

        Call(String method, Vector<Object> args) {
            this.method = method;
            this.args = args;
        }
    }

    private final DataInputStream in;

    public Deserializer(InputStream in) {
        this.in = new DataInputStream(in);
    }

    public Call readCall() throws IOException {
        readHeader();
        Object method = readValue();
        if (!(method instanceof String)) {
            throw new IOException("Missing method name");
        }
        int argc = in.readInt();
        Vector<Object> args = new Vector<>();
        for (int i = 0; i < argc; i++) {
            args.add(readValue());
        }
        return new Call((String) method, args);
    }

    public Object readReply() throws IOException, RPCFault {
        readHeader();
        int status = in.readUnsignedByte();
        if (status == Serializer.STATUS_FAULT) {
            throw new RPCFault(readString());
        }
        if (status != Serializer.STATUS_OK) {
            throw new IOException("Unknown reply status " + status);
        }
        return readValue();
    }

    private void readHeader() throws IOException {
        byte[] magic = new byte[Serializer.MAGIC.length];
        in.readFully(magic);
        int version = in.readUnsignedByte();
        if (!java.util.Arrays.equals(magic, Serializer.MAGIC) || version != Serializer.VERSION) {
            throw new IOException("Not a binary RPC message");
        }
    }

    private String readString() throws IOException {
        return new String(readBytes(), StandardCharsets.UTF_8);
    }

    private byte[] readBytes() throws IOException {
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("Negative length");
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    private Object readValue() throws IOException {
        int tag = in.readUnsignedByte();
        switch (tag) {
            case 'N':
                return null;
            case 'S':
                return readString();
            case 'I':
                return in.readInt();
            case 'J':
                return in.readLong();
            case 'D':
                return in.readDouble();
            case 'Z':
                return in.readUnsignedByte() != 0;
            case 'B':
                return readBytes();
            case 'V': {
                int n = in.readInt();
                Vector<Object> list = new Vector<>();
                for (int i = 0; i < n; i++) {
                    list.add(readValue());
                }
                return list;
            }
            case 'H': {
                int n = in.readInt();
                Hashtable<String, Object> map = new Hashtable<>();
                for (int i = 0; i < n; i++) {
                    Object key = readValue();
                    Object value = readValue();
                    if (key != null && value != null) {
                        map.put(key.toString(), value);
                    }
                }
                return map;
            }
            default:
                throw new IOException("Unknown value tag " + tag);
        }
    }
}
