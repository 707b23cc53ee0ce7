/*
 * Builds and reads driver protocol messages on one buffer inherited from DataStream. The encode
 * methods append a tag byte and its payload at length. The get methods consume from position and
 * throw an SQLException once need finds too few bytes left. A request is begun with startMessage
 * and filled with encode calls in the order the receiver reads them. A received message is loaded
 * by getMessage and read item by item until isEndOfMessage. Integers go out as INT or LONG items
 * carrying a one-byte scale. getLong folds INT, LONG and BOOLEAN items back to a long, which
 * getInt and getBoolean narrow.
 */
package com.bridarix.jdbc;

import com.bridarix.impl.net.CryptoInputStream;
import com.bridarix.impl.util.DataStream;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.UUID;

/**
 * A message of the driver protocol: a sequence of typed items, each a tag byte (the Value type
 * codes) followed by its payload, big-endian. Integers and decimals travel as scaled longs; a
 * decimal whose unscaled value does not fit a long travels as a NUMBER.
 */
public class EncodedDataStream extends DataStream {

    /**
     * Tag of a UUID item, which is no Value.
     */
    static final int typeUUId = 23;

    private int protocolVersion;

    public EncodedDataStream() {
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * Empty the stream and write the message number. A reply starts the same way with its status.
     */
    public void startMessage(int message) {
        reset();
        // The message number goes out as an ordinary INT item, so the receiver reads it with
        // getInt like any other integer.
        encodeInt(message);
    }

    /**
     * Read one message.
     *
     * @param maxLength the longest message accepted, or null for no limit
     */
    public void getMessage(CryptoInputStream stream, Long maxLength) throws IOException {
        readMessage(stream, maxLength == null ? -1L : maxLength.longValue());
    }

    public boolean isEndOfMessage() {
        // True once every byte of the loaded message has been consumed; a reader can loop over
        // items until this holds.
        return position >= length;
    }

    public void encodeNull() {
        putByte(Value.Null);
    }

    public void encodeInt(int value) {
        // An INT item is the tag, a scale byte that is 0 here, and four value bytes, six bytes in
        // all.
        putByte(Value.typeInt);
        putByte(0);
        putInt(value);
    }

    public void encodeLong(long value) {
        encodeScaledLong(value, 0);
    }

    public void encodeScaledLong(long value, int scale) {
        putByte(Value.typeLong);
        // The scale travels as one byte, so only scales from -128 to 127 survive. encodeDecimal
        // checks this before choosing this form, and the readers get the byte back sign-extended.
        putByte(scale);
        putLong(value);
    }

    public void encodeDecimal(BigDecimal value) {
        if (value == null) {
            encodeNull();
        } else if (value.unscaledValue().bitLength() < 64 && value.scale() == (byte) value.scale()) {
            encodeScaledLong(value.unscaledValue().longValue(), value.scale());
        } else {
            // The NUMBER form carries its scale as a full four-byte int and the unscaled value as
            // the length-prefixed two's-complement bytes of toByteArray, which getValue turns back
            // with new BigInteger.
            putByte(Value.typeNumber);
            putInt(value.scale());
            putBytes(value.unscaledValue().toByteArray());
        }
    }

    public void encodeDouble(double value) {
        // A DOUBLE item has no scale byte: the tag is followed directly by the eight bytes of the
        // IEEE 754 bit pattern.
        putByte(Value.typeDouble);
        putLong(Double.doubleToLongBits(value));
    }

    public void encodeString(String value) {
        if (value == null) {
            encodeNull();
        } else {
            putByte(Value.typeString);
            // The four-byte length counts UTF-8 bytes, not characters, so "é" is sent with length
            // 2.
            putBytes(value.getBytes(StandardCharsets.UTF_8));
        }
    }

    public void encodeBoolean(boolean value) {
        putByte(Value.typeBoolean);
        putByte(value ? 1 : 0);
    }

    public void encodeBytes(byte[] value) {
        if (value == null) {
            encodeNull();
        } else {
            putByte(Value.BlobPtr);
            putBytes(value);
        }
    }

    public void encodeDate(Date value) {
        if (value == null) {
            encodeNull();
        } else {
            putByte(Value.typeDate);
            // Sent as the eight-byte millisecond value from getTime; the item holds no time zone
            // of its own.
            putLong(value.getTime());
        }
    }

    public void encodeTime(Time value) {
        if (value == null) {
            encodeNull();
        } else {
            putByte(Value.typeTimeType);
            putLong(value.getTime());
        }
    }

    public void encodeTimestamp(Timestamp value) {
        if (value == null) {
            encodeNull();
        } else {
            putByte(Value.typeTimestamp);
            putLong(value.getTime());
            // The nanoseconds follow the milliseconds as a separate int, so precision below a
            // millisecond is kept.
            putInt(value.getNanos());
        }
    }

    public void encodeUUId(UUID value) {
        if (value == null) {
            encodeNull();
        } else {
            // The tag typeUUId is followed by sixteen bytes, most significant half first. Only
            // getUUId reads this item; getValue has no case for it and rejects it.
            putByte(typeUUId);
            putLong(value.getMostSignificantBits());
            putLong(value.getLeastSignificantBits());
        }
    }

    /**
     * The parameter's zero-based index, its SQL type and its scale.
     */
    void encodeOutParameter(int index, RemCallableStatement.OutParameter parameter) {
        // Each field is a full INT item, so the receiver reads them with three getInt calls in
        // this order.
        encodeInt(index);
        encodeInt(parameter.type);
        encodeInt(parameter.scale);
    }

    public int getInt() throws SQLException {
        long value = getLong();
        // Going through getLong lets an INT, LONG or BOOLEAN item be read. The cast test rejects
        // anything outside the int range: 2147483648 casts to -2147483648, differs from the
        // original, and throws with the numeric-out-of-range state.
        if (value != (int) value) {
            throw new SQLException("Value " + value + " does not fit an int", SQLState.NUMERIC_VALUE_OUT_OF_RANGE.getState());
        }
        return (int) value;
    }

    /**
     * Reads an INT, LONG or BOOLEAN item; a scaled value loses its fraction.
     */
    public long getLong() throws SQLException {
        int type = getByte();
        switch (type) {
            case Value.typeInt: {
                int scale = getByte();
                return Value.reScale(getInt32(), scale, 0);
            }
            case Value.typeLong: {
                int scale = getByte();
                return Value.reScale(getInt64(), scale, 0);
            }
            case Value.typeBoolean:
                // A BOOLEAN item gives its payload byte as is; encodeBoolean writes 0 or 1.
                return getByte();
            default:
                throw typeError("an integer", type);
        }
    }

    public boolean getBoolean() throws SQLException {
        // Any nonzero integer counts as true, so an INT item holding 2 reads as true, just as a
        // BOOLEAN item holding 1 does.
        return getLong() != 0;
    }

    /**
     * Reads a STRING item; NULL gives null.
     */
    public String getString() throws SQLException {
        int type = getByte();
        // NULL is checked before the string tag because encodeString writes a NULL item for a null
        // argument.
        if (type == Value.Null) {
            return null;
        }
        if (type != Value.typeString) {
            throw typeError("a string", type);
        }
        return new String(getBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Reads a UUID item; NULL gives null.
     */
    public UUID getUUId() throws SQLException {
        int type = getByte();
        if (type == Value.Null) {
            return null;
        }
        if (type != typeUUId) {
            throw typeError("a UUID", type);
        }
        // The most significant half is read first, matching the order encodeUUId writes.
        long high = getInt64();
        return new UUID(high, getInt64());
    }

    /**
     * Reads any value item. Never null: SQL NULL is a ValueNull.
     */
    public Value getValue() throws SQLException {
        int type = getByte();
        switch (type) {
            case Value.Null:
                return new ValueNull();
            case Value.typeString:
                return new ValueString(new String(getBytes(), StandardCharsets.UTF_8));
            case Value.typeInt: {
                int scale = getByte();
                // Unlike getLong, the INT and LONG cases keep their scale in the Value instead of
                // passing it through Value.reScale.
                return new ValueInt(getInt32(), scale);
            }
            case Value.typeLong: {
                int scale = getByte();
                return new ValueLong(getInt64(), scale);
            }
            case Value.typeNumber: {
                // NUMBER is the one item whose scale is four bytes rather than one, matching the
                // putInt in encodeDecimal.
                int scale = getInt32();
                return new ValueDecimal(new BigDecimal(new BigInteger(getBytes()), scale));
            }
            case Value.typeDouble:
                return new ValueDouble(Double.longBitsToDouble(getInt64()));
            case Value.typeBoolean:
                return new ValueBoolean(getByte() != 0);
            case Value.BlobPtr:
                return new ValueBytes(getBytes());
            case Value.typeDate:
                return new ValueDate(new Date(getInt64()));
            case Value.typeTimeType:
                return new ValueTime(new Time(getInt64()));
            case Value.typeTimestamp: {
                Timestamp timestamp = new Timestamp(getInt64());
                // setNanos has to follow the constructor because it replaces the fraction of a
                // second set by the milliseconds: 1500 ms with 500000123 nanos ends at 1.500000123
                // s.
                timestamp.setNanos(getInt32());
                return new ValueTimestamp(timestamp);
            }
            default:
                throw typeError("a value", type);
        }
    }

    /**
     * The next value as a plain Java object: null, String, Integer, Long, BigDecimal, Double,
     * Boolean, byte[], Date, Time or Timestamp.
     */
    public Object getObject() throws SQLException {
        Value value = getValue();
        // ValueNull is mapped to Java null, so callers of getObject see null where getValue gives
        // a ValueNull object.
        return value.getType() == Value.Null ? null : value.getObject();
    }

    private SQLException typeError(String expected, int type) {
        return new SQLException("Expected " + expected + " in message, found type " + type);
    }

    private void need(int count) throws SQLException {
        // count < 0 catches a negative length read by getBytes, and comparing against length -
        // position avoids the overflow that position + count could hit. With length 10 and
        // position 8, need(4) throws and need(2) passes.
        if (count < 0 || count > length - position) {
            throw new SQLException("Message ended early: " + count + " bytes needed at " + position + " of " + length);
        }
    }

    private int getByte() throws SQLException {
        need(1);
        // The byte is sign-extended to an int, so 0xFF comes back as -1; getInt32 masks with 0xff
        // where it needs the unsigned value.
        return buffer[position++];
    }

    private int getInt32() throws SQLException {
        need(4);
        int value = 0;
        for (int n = 0; n < 4; n++) {
            // Masking each byte with 0xff stops sign extension, so the bytes 00 00 01 FF give 511
            // rather than a negative number.
            value = (value << 8) | (buffer[position++] & 0xff);
        }
        return value;
    }

    private long getInt64() throws SQLException {
        long high = getInt32();
        // The high half keeps its sign and is shifted up, while the low half is masked to 32
        // unsigned bits; without the mask a low half of -1 would fill the high bits with ones.
        return (high << 32) | (getInt32() & 0xffffffffL);
    }

    private byte[] getBytes() throws SQLException {
        int count = getInt32();
        // The count is checked by need before the array is allocated, so a corrupt or negative
        // length throws SQLException rather than sizing an allocation.
        need(count);
        byte[] bytes = new byte[count];
        System.arraycopy(buffer, position, bytes, 0, count);
        position += count;
        return bytes;
    }

    private void putByte(int value) {
        ensureCapacity(1);
        buffer[length++] = (byte) value;
    }

    private void putInt(int value) {
        ensureCapacity(4);
        // Shifts by 24, 16, 8 and 0, so 0x01020304 goes out as 01 02 03 04.
        for (int shift = 24; shift >= 0; shift -= 8) {
            buffer[length++] = (byte) (value >> shift);
        }
    }

    private void putLong(long value) {
        putInt((int) (value >> 32));
        putInt((int) value);
    }

    private void putBytes(byte[] bytes) {
        // The length prefix is a bare four-byte int, not an item with its own tag; the raw bytes
        // follow through the base stream's write.
        putInt(bytes.length);
        write(bytes, 0, bytes.length);
    }
}
