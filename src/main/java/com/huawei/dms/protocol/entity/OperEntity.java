/*
 * Builds and parses the binary packages exchanged with the server. An outgoing package gets its
 * operation, serial type, client id and a fresh operation id, then head fields and a body, before
 * getBytes lays it out. An incoming one is parsed by the byte-array constructor, which reads
 * exactly that layout and throws ProtocolError on a wrong version or too few bytes. Head fields
 * keep insertion order, so they go on the wire in the order they were added.
 */
package com.huawei.dms.protocol.entity;

import com.huawei.dms.Constant;
import com.huawei.dms.protocol.Operation;
import com.huawei.dms.protocol.exception.ProtocolError;
import com.huawei.dms.protocol.serial.SerialType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One package of the wire protocol. Its bytes are: the length of the whole package (4 bytes, this
 * prefix included), version, operation code, serial type code, client id, operation id, the head
 * fields (name, wrapper type name, value) and the body (its length, -1 for none, then its bytes).
 */
public class OperEntity {
    /**
     * Shared by all instances; after 2147483647 ids incrementAndGet wraps to -2147483648.
     */
    private static final AtomicInteger OPER_ID_GENERATOR = new AtomicInteger();

    private Operation operation;
    private SerialType serialType;
    private short clientId;
    private int operId;
    /**
     * LinkedHashMap keeps insertion order for getBytes; putting an existing name again replaces
     * the value but keeps its first position.
     */
    private Map<String, Object> headFields = new LinkedHashMap<>();
    /**
     * Null means no body and is written as length -1, which is distinct from an empty body of
     * length 0.
     */
    private byte[] body;

    /**
     * A new package with an operation id unique in this JVM.
     */
    public OperEntity(Operation operation, SerialType serialType, short clientId) {
        this.operation = operation;
        this.serialType = serialType;
        this.clientId = clientId;
        this.operId = OPER_ID_GENERATOR.incrementAndGet();
    }

    /**
     * Parses a whole package as getBytes wrote it.
     */
    public OperEntity(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            // The length prefix is read past; the array is parsed field by field up to the end of
            // the body.
            in.readInt();
            byte version = in.readByte();
            if (version != Constant.VERSION) {
                throw new ProtocolError("Unsupported protocol version: " + version);
            }
            // An unknown operation or serial code throws IllegalArgumentException from getByCode,
            // not ProtocolError.
            operation = Operation.getByCode(in.readShort());
            serialType = SerialType.getByCode(in.readByte());
            clientId = in.readShort();
            operId = in.readInt();
            // Read unsigned to match the writeShort of the size, so counts up to 65535 round-trip.
            int fieldCount = in.readUnsignedShort();
            for (int i = 0; i < fieldCount; i++) {
                String name = in.readUTF();
                // The wrapper type name written by writeValue precedes each value and picks how
                // readValue reads it.
                headFields.put(name, readValue(in, in.readUTF()));
            }
            int bodyLength = in.readInt();
            // Any negative length leaves body null, the counterpart of getBytes writing -1 for a
            // null body.
            if (bodyLength >= 0) {
                body = new byte[bodyLength];
                in.readFully(body);
            }
        } catch (IOException e) {
            // An EOFException from a short array ends up here.
            throw new ProtocolError("Package is truncated: " + e.getMessage());
        }
    }

    public byte[] getBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // The length prefix is filled in once the size is known.
            out.writeInt(0);
            out.writeByte(Constant.VERSION);
            out.writeShort(operation.getCode());
            out.writeByte(serialType.getCode());
            out.writeShort(clientId);
            out.writeInt(operId);
            out.writeShort(headFields.size());
            for (Map.Entry<String, Object> field : headFields.entrySet()) {
                out.writeUTF(field.getKey());
                writeValue(out, field.getValue());
            }
            if (body == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(body.length);
                out.write(body);
            }
        } catch (IOException e) {
            throw new ProtocolError("Cannot write package: " + e.getMessage());
        }
        byte[] data = bytes.toByteArray();
        // Replaces the placeholder with the total size, these 4 bytes included. For example, no
        // head fields and no body give 4+1+2+1+2+4+2+4 = 20, so the prefix reads 20.
        ByteBuffer.wrap(data).putInt(0, data.length);
        return data;
    }

    /**
     * Writes the type name, then the value in DataOutputStream format. Only String, Integer, Long
     * and Boolean are accepted; a null value fails every instanceof and throws ProtocolError.
     */
    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value instanceof String) {
            out.writeUTF(Constant.STRING_CLASS_NAME);
            out.writeUTF((String) value);
        } else if (value instanceof Integer) {
            out.writeUTF(Constant.INTEGER_CLASS_NAME);
            out.writeInt((Integer) value);
        } else if (value instanceof Long) {
            out.writeUTF(Constant.LONG_CLASS_NAME);
            out.writeLong((Long) value);
        } else if (value instanceof Boolean) {
            out.writeUTF(Constant.BOOLEAN_CLASS_NAME);
            out.writeBoolean((Boolean) value);
        } else {
            throw new ProtocolError("Unsupported head field value: " + value);
        }
    }

    /**
     * Mirror of writeValue; a type name other than the four constants throws ProtocolError.
     */
    private static Object readValue(DataInputStream in, String typeName) throws IOException {
        if (Constant.STRING_CLASS_NAME.equals(typeName)) {
            return in.readUTF();
        } else if (Constant.INTEGER_CLASS_NAME.equals(typeName)) {
            return in.readInt();
        } else if (Constant.LONG_CLASS_NAME.equals(typeName)) {
            return in.readLong();
        } else if (Constant.BOOLEAN_CLASS_NAME.equals(typeName)) {
            return in.readBoolean();
        }
        throw new ProtocolError("Unsupported head field type: " + typeName);
    }

    /**
     * Values of any type are accepted here; an unsupported one fails only when getBytes calls
     * writeValue.
     */
    public void addHeadField(String name, Object value) {
        headFields.put(name, value);
    }

    public Object getHeadField(String name) {
        return headFields.get(name);
    }

    /**
     * Returns the live map, not a copy; TcpSignUtils reads it to compute the signature.
     */
    public Map<String, Object> getHeadFields() {
        return headFields;
    }

    public Integer getOperId() {
        return operId;
    }

    public Operation getOperation() {
        return operation;
    }

    public SerialType getSerialType() {
        return serialType;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }
}
