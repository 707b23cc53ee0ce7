/*
 * Holds a java.sql.Timestamp as a timestamp-typed Value, encoding it to the data stream and
 * converting it on request to strings, dates, times, decimals and bytes.
 */
package com.bridarix.jdbc;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

public class ValueTimestamp extends Value {
	Timestamp value;

	public ValueTimestamp() {
		super();
	}

	public ValueTimestamp(Timestamp val) {
		super();
		value = val;
	}

	/**
	 * A Timestamp is kept as is and another Date is copied by its millisecond time; other types
	 * throw IllegalArgumentException, and null throws NullPointerException at getClass.
	 */
	public ValueTimestamp(Object val) {
		super();
		if (val instanceof Timestamp)
			value = (Timestamp) val;
		else if (val instanceof Date)
			value = new Timestamp(((Date) val).getTime());
		else
			throw new IllegalArgumentException("Unable to convert: "
					+ val.getClass().getName() + " into a Timestamp");
	}

	@Override
	void encodeValue(EncodedDataStream dataStream) throws java.sql.SQLException {
		dataStream.encodeTimestamp(value);
	}

	@Override
	int getType() {
		return typeTimestamp;
	}

	@Override
	String getString() throws java.sql.SQLException {
		throw new java.sql.SQLException("Timestamp requires a TimeZone");
	}

	@Override
	String getString(SQLContext sqlContext) {
		// getNanos stays below one billion, so this holds only for zero nanos, which get the
		// context zone's format; others use Timestamp.toString with fractional seconds.
		if (value.getNanos() % 1000000000 == 0)
			return getSimpleTimestamp(sqlContext.getTimeZone()).format(value);
		return value.toString();
	}

	@Override
	java.sql.Date getDate() {
		return new java.sql.Date(value.getTime());
	}

	@Override
	Timestamp getTimestamp() {
		return value;
	}

	@Override
	Time getTime() throws java.sql.SQLException {
		return new Time(value.getTime());
	}

	@Override
	java.sql.Date getDate(SQLContext sqlContext) throws java.sql.SQLException {
		return getDate();
	}

	@Override
	Time getTime(SQLContext sqlContext) throws java.sql.SQLException {
		return getTime();
	}

	@Override
	Timestamp getTimestamp(SQLContext sqlContext) throws java.sql.SQLException {
		return getTimestamp();
	}

	@Override
	BigDecimal getBigDecimal() throws java.sql.SQLException {
		return getBigDecimalFromDateType(value.getTime(), value.getNanos());
	}

	@Override
	Object getObject() {
		return getTimestamp();
	}

	@Override
	public byte[] getAsBytes() {
		// Only getTime's milliseconds are converted, so nanoseconds below a millisecond are
		// dropped.
		return Conversions.toBytes(value.getTime());
	}
}
