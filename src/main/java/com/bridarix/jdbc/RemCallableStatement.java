/*
 * Implements a JDBC callable statement over a remote connection by adding OUT-parameter handling
 * to the prepared statement it extends. Each parameter slot first receives a declaration of its
 * direction and name, and names are then resolved to 1-based indexes for every by-name setter and
 * getter. Callers register the SQL type of each OUT parameter. execute encodes the IN values and
 * those registrations into one request, sends it, and writes the returned OUT values back into the
 * shared parameters array. Getters read from that array and record in isLastParamNull whether the
 * value was SQL NULL, which wasNull then reports.
 */
package com.bridarix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Parameter indexes are 1-based at every public method and become 0-based only when an array slot
 * is touched or an index is written to the stream.
 */
public class RemCallableStatement extends RemPreparedStatement implements
		CallableStatement {

	/**
	 * Holds the registered SQL type and scale of one OUT parameter, which execute passes to
	 * encodeOutParameter. A registration made without a scale stores -1 here.
	 */
	class OutParameter {
		int type;
		int scale;
	}

	/**
	 * Records what declareParameter was given for one slot. A nonzero direction marks the slot as
	 * one that execute requires to be registered as OUT.
	 */
	private class ParameterDeclaration {
		public ParameterDeclaration(int direction, String name) {
			this.direction = direction;
			this.name = name;
		}

		int direction;
		String name;
	}

	/**
	 * Shared by every value getter and read by wasNull, so it describes only the most recent
	 * getter call that reached a value.
	 */
	boolean isLastParamNull = false;
	/**
	 * Keyed by 1-based parameter index and created on the first registration. Null means nothing
	 * is registered, which execute encodes as a count of zero.
	 */
	Map<Integer, OutParameter> outParameters;
	/**
	 * One entry per parameter, indexed from 0. A slot stays null until declareParameter fills it.
	 */
	ParameterDeclaration[] parameterDeclaration;

	RemCallableStatement(RemConnection connection, int statementHandle,
			int parameterCount) {
		super(connection, statementHandle, parameterCount, false);
		isLastParamNull = false;
		// Sized to the parameter count, so slot i-1 belongs to parameter i. execute reads the
		// direction of every slot, so each index needs a declaration before the statement runs.
		parameterDeclaration = new ParameterDeclaration[parameterCount];
	}

	/**
	 * Accepts indexes 1..numberParameters, and calling it again for the same index replaces the
	 * earlier declaration. With 3 parameters, index 3 fills slot 2 and index 4 throws.
	 */
	void declareParameter(int parameterIndex, int direction, String name)
			throws SQLException {
		if (parameterIndex >= 1 && parameterIndex <= numberParameters) {
			parameterDeclaration[parameterIndex - 1] = new ParameterDeclaration(
					direction, name);
		} else
			throw new SQLException("invalid parameter index ("
					+ String.valueOf(parameterIndex) + ")");
	}

	/**
	 * Linear, case-insensitive scan that returns the 1-based index of the first declared slot
	 * whose name matches. With duplicate names the lowest index wins, and a name found at array
	 * position 1 yields 2. Undeclared slots are skipped.
	 */
	int findParameterByName(String name) throws SQLException {
		for (int i = 0; i < parameterDeclaration.length; i++)
			if (parameterDeclaration[i] != null
					&& parameterDeclaration[i].name.equalsIgnoreCase(name))
				return i + 1;
		// Every by-name accessor goes through here, so an unknown name fails before any value is
		// read or stored.
		throw new SQLException(String.format(
				"cannot find parameter named '%s'", name));
	}

	@Override
	public boolean execute() throws SQLException {

		// Checked before anything is encoded, so a declared OUT parameter without a registration
		// throws without sending a request.
		for (int i = 0; i < parameterDeclaration.length; i++)
			if (parameterDeclaration[i].direction != 0
					&& (outParameters == null || !outParameters
							.containsKey(i + 1)))
				throw new SQLException("Parameter " + String.valueOf(i + 1)
						+ " is an OUT parameter but "
						+ "registerOutParameter hasn't been called");

		// Drops the previous execution's result set before the new request is built.
		lastResultSet = null;
		EncodedDataStream dataStream = new RemEncodedStream(
				connection.protocolVersion);

		// Field order here defines the request: message code, statement handle, parameter values,
		// then the OUT registrations.
		dataStream.startMessage(ClientProtocol.ExecuteCallableStatement);
		dataStream.encodeInt(handle);

		putParameters(dataStream);

		if (outParameters == null)
			dataStream.encodeInt(0);
		else {
			// A count precedes the entries. HashMap iteration order is unspecified, but each entry
			// carries its own index, so the order of entries does not matter. Keys are 1-based and
			// are sent 0-based: the registration for parameter 3 goes out as 2.
			dataStream.encodeInt(outParameters.size());
			for (Map.Entry<Integer, OutParameter> entry : outParameters.entrySet())
				dataStream.encodeOutParameter(entry.getKey() - 1,
						entry.getValue());
		}

		// The reply arrives in the same stream, and the get calls that follow consume it field by
		// field.
		connection.sendAndReceive(dataStream);

		// The first reply field is the result flag, sent as an int in which any nonzero value
		// means true.
		boolean ret = (dataStream.getInt() != 0);

		// These two helpers consume the next reply fields, so they must run before the OUT count
		// is read, or the count would come from the wrong position.
		updateRecordsUpdated(dataStream);
		updateLastCommitInfo(dataStream, generatingKeys);

		int outValues = dataStream.getInt();

		for (int i = 0; i < outValues; i++) {
			// The server sends 0-based indexes: a returned 2 is stored in parameters[2] and read
			// later with a getter on index 3. The range check rejects anything outside
			// 1..numberParameters before the array is touched.
			int index = dataStream.getInt() + 1;
			if (index < 1 || index > numberParameters)
				throw new SQLException("invalid parameter index ("
						+ String.valueOf(index) + ")");
			// OUT values overwrite whatever IN value held the same slot, so after execution a
			// getter on that index sees the returned value.
			parameters[index - 1] = dataStream.getValue();
		}

		return ret;
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		// Runs the full callable execution, including OUT handling, then returns the result set
		// held in the inherited state.
		execute();
		return getResultSet();
	}

	@Override
	public int executeUpdate() throws SQLException {
		// Same execution path as execute, then reports the update count that execute recorded.
		execute();
		return getUpdateCount();
	}

	@Override
	public void clearParameters() throws SQLException {
		super.clearParameters();
		// Dropping the registrations means every declared OUT parameter must be registered again,
		// or the next execute throws.
		outParameters = null;
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType)
			throws SQLException {
		// Forwards -1 as the scale, and the three-argument overload stores it unchanged.
		registerOutParameter(parameterIndex, sqlType, -1);
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, int scale)
			throws SQLException {

		if (parameterIndex < 1 || parameterIndex > numberParameters)
			throw new SQLException("invalid parameter index ("
					+ String.valueOf(parameterIndex) + ")");

		ParameterDeclaration decl = parameterDeclaration[parameterIndex - 1];
		// Only slots declared with a nonzero direction accept a registration, and an undeclared
		// slot also counts as not OUT.
		if (decl == null || decl.direction == 0)
			throw new SQLException("parameter "
					+ String.valueOf(parameterIndex)
					+ " is not an OUT parameter");

		if (outParameters == null)
			outParameters = new HashMap<Integer, OutParameter>();

		OutParameter outParameter = new OutParameter();
		outParameter.type = sqlType;
		outParameter.scale = scale;

		// Registering the same index again replaces the earlier type and scale.
		outParameters.put(parameterIndex, outParameter);
	}

	@Override
	public boolean wasNull() throws SQLException {
		return isLastParamNull;
	}

	/**
	 * Shared lookup for the typed getters. It returns the raw slot, which may hold an IN value set
	 * before execution, an OUT value written by execute, or null.
	 */
	Value getValue(int parameterIndex) throws SQLException {
		if (parameterIndex >= 1 && parameterIndex <= numberParameters)
			return parameters[parameterIndex - 1];
		else
			throw new SQLException("invalid parameter index ("
					+ String.valueOf(parameterIndex) + ")");
	}

	@Override
	public String getString(int parameterIndex) throws SQLException {
		final Value value = getValue(parameterIndex);
		// Both a Java null and a value typed Value.Null count as SQL NULL. Primitive getters then
		// return 0 or false, so callers need wasNull to tell NULL apart from a real zero.
		isLastParamNull = (value == null || value.getType() == Value.Null);
		if (isLastParamNull)
			return null;
		else
			return value.getString();
	}

	@Override
	public boolean getBoolean(int parameterIndex) throws SQLException {
		final Value value = getValue(parameterIndex);
		isLastParamNull = (value == null || value.getType() == Value.Null);
		if (isLastParamNull)
			return false;
		else
			return value.getBoolean();
	}

	@Override
	public byte getByte(int parameterIndex) throws SQLException {
		final Value value = getValue(parameterIndex);
		isLastParamNull = (value == null || value.getType() == Value.Null);
		if (isLastParamNull)
			return 0;
		else
			return value.getByte();
	}

	@Override
	public short getShort(int parameterIndex) throws SQLException {
		final Value value = getValue(parameterIndex);
		isLastParamNull = (value == null || value.getType() == Value.Null);
		if (isLastParamNull)
			return 0;
		else
			return value.getShort();
	}

	@Override
	public int getInt(int parameterIndex) throws SQLException {
		final Value value = getValue(parameterIndex);
		// A NULL value returns 0 with isLastParamNull set, while a stored 0 returns 0 with it
		// cleared.
		isLastParamNull = (value == null || value.getType() == Value.Null);
		if (isLastParamNull)
			return 0;
		else
			return value.getInt();
	}

	@Override
	public long getLong(int parameterIndex) throws SQLException {
		final Value value = getValue(parameterIndex);
		isLastParamNull = (value == null || value.getType() == Value.Null);
		if (isLastParamNull)
			return 0L;
		else
			return value.getLong();
	}

	@Override
	public float getFloat(int parameterIndex) throws SQLException {
		final Value value = getValue(parameterIndex);
		isLastParamNull = (value == null || value.getType() == Value.Null);
		if (isLastParamNull)
			return 0.0f;
		else
			return value.getFloat();
	}

	@Override
	public double getDouble(int parameterIndex) throws SQLException {
		final Value value = getValue(parameterIndex);
		isLastParamNull = (value == null || value.getType() == Value.Null);
		if (isLastParamNull)
			return 0.0d;
		else
			return value.getDouble();
	}

	@Override
	public BigDecimal getBigDecimal(int parameterIndex, int scale)
			throws SQLException {
		final Value value = getValue(parameterIndex);
		// Unlike the reference-type getters, this one returns BigDecimal.ZERO rather than null for
		// SQL NULL.
		isLastParamNull = (value == null || value.getType() == Value.Null);
		if (isLastParamNull)
			return BigDecimal.ZERO;
		else {
			final BigDecimal decimal = value.getBigDecimal();
			// setScale without a rounding mode throws ArithmeticException when digits would be
			// dropped. 1.25 at scale 1 fails, while 1.2 at scale 3 gives 1.200.
			return decimal.setScale(scale);
		}
	}

	@Override
	public byte[] getBytes(int parameterIndex) throws SQLException {
		final Value value = getValue(parameterIndex);
		isLastParamNull = (value == null || value.getType() == Value.Null);
		if (isLastParamNull)
			return null;
		else
			return value.getBytes(connection.getSqlContext());
	}

	@Override
	public Date getDate(int parameterIndex) throws SQLException {
		final Value value = getValue(parameterIndex);
		isLastParamNull = (value == null || value.getType() == Value.Null);
		if (isLastParamNull)
			return null;
		else
			return value.getDate(connection.getSqlContext());
	}

	@Override
	public Time getTime(int parameterIndex) throws SQLException {
		final Value value = getValue(parameterIndex);
		isLastParamNull = (value == null || value.getType() == Value.Null);
		if (isLastParamNull)
			return null;
		else
			return value.getTime(connection.getSqlContext());
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex) throws SQLException {
		final Value value = getValue(parameterIndex);
		isLastParamNull = (value == null || value.getType() == Value.Null);
		if (isLastParamNull)
			return null;
		else
			return value.getTimestamp(connection.getSqlContext());
	}

	@Override
	public Object getObject(int parameterIndex) throws SQLException {
		final Value value = getValue(parameterIndex);
		isLastParamNull = (value == null || value.getType() == Value.Null);
		if (isLastParamNull)
			return null;
		else {
			return value.getObject(connection.getSqlContext());
		}
	}

	@Override
	public <T> T getObject(int parameterIndex, Class<T> type)
			throws SQLException {
		final Value value = getValue(parameterIndex);
		isLastParamNull = (value == null || value.getType() == Value.Null);
		if (isLastParamNull)
			return null;
		else {
			try {
				// Builds the target through a constructor declared with a single String parameter,
				// fed with the value's string form: Integer.class with text 42 yields Integer 42.
				// A class without such a constructor, or one that rejects the text, ends in the
				// SQLException below with the cause attached.
				return type.getDeclaredConstructor(String.class).newInstance(
						value.getString(connection.getSqlContext()));
			} catch (Exception e) {
				throw new SQLException(
						"cannot convert value to requested class " + type, e);
			}
		}
	}

	@Override
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		// Like the scaled overload, this maps SQL NULL to BigDecimal.ZERO, so only wasNull tells
		// it apart from a stored zero.
		final Value value = getValue(parameterIndex);
		isLastParamNull = (value == null || value.getType() == Value.Null);
		if (isLastParamNull)
			return BigDecimal.ZERO;
		else
			return value.getBigDecimal();
	}

	@Override
	public Object getObject(int parameterIndex, Map<String, Class<?>> map)
			throws SQLException {
		Utils.notYetImplemented();
		return null;
	}

	@Override
	public Ref getRef(int parameterIndex) throws SQLException {
		Utils.notYetImplemented();
		return null;
	}

	@Override
	public Blob getBlob(int parameterIndex) throws SQLException {
		final Value value = getValue(parameterIndex);
		isLastParamNull = (value == null || value.getType() == Value.Null);
		if (isLastParamNull)
			return null;
		else
			return value.getBlob(connection.getSqlContext());
	}

	@Override
	public Clob getClob(int parameterIndex) throws SQLException {
		final Value value = getValue(parameterIndex);
		isLastParamNull = (value == null || value.getType() == Value.Null);
		if (isLastParamNull)
			return null;
		else
			return value.getClob(connection.getSqlContext());
	}

	@Override
	public Array getArray(int parameterIndex) throws SQLException {
		Utils.notYetImplemented();
		return null;
	}

	@Override
	public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
		Utils.notYetImplemented();
		return null;
	}

	@Override
	public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
		Utils.notYetImplemented();
		return null;
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex, Calendar cal)
			throws SQLException {
		Utils.notYetImplemented();
		return null;
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType,
			String typeName) throws SQLException {
		Utils.notYetImplemented();
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType)
			throws SQLException {
		// Resolves the name first, so the index range check and the OUT-direction check of the
		// index overload apply unchanged.
		registerOutParameter(findParameterByName(parameterName), sqlType);
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType,
			int scale) throws SQLException {
		registerOutParameter(findParameterByName(parameterName), sqlType, scale);
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType,
			String typeName) throws SQLException {
		registerOutParameter(findParameterByName(parameterName), sqlType,
				typeName);
	}

	@Override
	public URL getURL(int parameterIndex) throws SQLException {
		Utils.notYetImplemented();
		return null;
	}

	@Override
	public void setURL(String parameterName, URL val) throws SQLException {
		// Each by-name setter below resolves the name and delegates to the inherited index setter,
		// so the value lands in the slot that both getter forms read.
		setURL(findParameterByName(parameterName), val);
	}

	@Override
	public void setNull(String parameterName, int sqlType) throws SQLException {
		setNull(findParameterByName(parameterName), sqlType);
	}

	@Override
	public void setBoolean(String parameterName, boolean x)
			throws SQLException {
		setBoolean(findParameterByName(parameterName), x);
	}

	@Override
	public void setByte(String parameterName, byte x) throws SQLException {
		setByte(findParameterByName(parameterName), x);
	}

	@Override
	public void setShort(String parameterName, short x) throws SQLException {
		setShort(findParameterByName(parameterName), x);
	}

	@Override
	public void setInt(String parameterName, int x) throws SQLException {
		setInt(findParameterByName(parameterName), x);
	}

	@Override
	public void setLong(String parameterName, long x) throws SQLException {
		setLong(findParameterByName(parameterName), x);
	}

	@Override
	public void setFloat(String parameterName, float x) throws SQLException {
		setFloat(findParameterByName(parameterName), x);
	}

	@Override
	public void setDouble(String parameterName, double x) throws SQLException {
		setDouble(findParameterByName(parameterName), x);
	}

	@Override
	public void setBigDecimal(String parameterName, BigDecimal x)
			throws SQLException {
		setBigDecimal(findParameterByName(parameterName), x);
	}

	@Override
	public void setString(String parameterName, String x) throws SQLException {
		setString(findParameterByName(parameterName), x);
	}

	@Override
	public void setBytes(String parameterName, byte[] x) throws SQLException {
		setBytes(findParameterByName(parameterName), x);
	}

	@Override
	public void setDate(String parameterName, Date x) throws SQLException {
		setDate(findParameterByName(parameterName), x);
	}

	@Override
	public void setTime(String parameterName, Time x) throws SQLException {
		setTime(findParameterByName(parameterName), x);
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x)
			throws SQLException {
		setTimestamp(findParameterByName(parameterName), x);
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x, int length)
			throws SQLException {
		setAsciiStream(findParameterByName(parameterName), x, length);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, int length)
			throws SQLException {
		setBinaryStream(findParameterByName(parameterName), x, length);
	}

	@Override
	public void setObject(String parameterName, Object x, int targetSqlType,
			int scale) throws SQLException {
		setObject(findParameterByName(parameterName), x, targetSqlType, scale);
	}

	@Override
	public void setObject(String parameterName, Object x, int targetSqlType)
			throws SQLException {
		setObject(findParameterByName(parameterName), x, targetSqlType);
	}

	@Override
	public void setObject(String parameterName, Object x) throws SQLException {
		setObject(findParameterByName(parameterName), x);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader,
			int length) throws SQLException {
		setCharacterStream(findParameterByName(parameterName), reader, length);
	}

	@Override
	public void setDate(String parameterName, Date x, Calendar cal)
			throws SQLException {
		setDate(findParameterByName(parameterName), x, cal);
	}

	@Override
	public void setTime(String parameterName, Time x, Calendar cal)
			throws SQLException {
		setTime(findParameterByName(parameterName), x, cal);
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x, Calendar cal)
			throws SQLException {
		setTimestamp(findParameterByName(parameterName), x, cal);
	}

	@Override
	public void setNull(String parameterName, int sqlType, String typeName)
			throws SQLException {
		setNull(findParameterByName(parameterName), sqlType, typeName);
	}

	@Override
	public String getString(String parameterName) throws SQLException {
		// By-name getters delegate to the index getters, which update isLastParamNull, so wasNull
		// works after either form.
		return getString(findParameterByName(parameterName));
	}

	@Override
	public boolean getBoolean(String parameterName) throws SQLException {
		return getBoolean(findParameterByName(parameterName));
	}

	@Override
	public byte getByte(String parameterName) throws SQLException {
		return getByte(findParameterByName(parameterName));
	}

	@Override
	public short getShort(String parameterName) throws SQLException {
		return getShort(findParameterByName(parameterName));
	}

	@Override
	public int getInt(String parameterName) throws SQLException {
		return getInt(findParameterByName(parameterName));
	}

	@Override
	public long getLong(String parameterName) throws SQLException {
		return getLong(findParameterByName(parameterName));
	}

	@Override
	public float getFloat(String parameterName) throws SQLException {
		return getFloat(findParameterByName(parameterName));
	}

	@Override
	public double getDouble(String parameterName) throws SQLException {
		return getDouble(findParameterByName(parameterName));
	}

	@Override
	public byte[] getBytes(String parameterName) throws SQLException {
		return getBytes(findParameterByName(parameterName));
	}

	@Override
	public Date getDate(String parameterName) throws SQLException {
		return getDate(findParameterByName(parameterName));
	}

	@Override
	public Time getTime(String parameterName) throws SQLException {
		return getTime(findParameterByName(parameterName));
	}

	@Override
	public Timestamp getTimestamp(String parameterName) throws SQLException {
		return getTimestamp(findParameterByName(parameterName));
	}

	@Override
	public Object getObject(String parameterName) throws SQLException {
		return getObject(findParameterByName(parameterName));
	}

	@Override
	public <T> T getObject(String parameterName, Class<T> type)
			throws SQLException {
		return getObject(findParameterByName(parameterName), type);
	}

	@Override
	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		return getBigDecimal(findParameterByName(parameterName));
	}

	@Override
	public Object getObject(String parameterName, Map<String, Class<?>> map)
			throws SQLException {
		return getObject(findParameterByName(parameterName), map);
	}

	@Override
	public Ref getRef(String parameterName) throws SQLException {
		return getRef(findParameterByName(parameterName));
	}

	@Override
	public Blob getBlob(String parameterName) throws SQLException {
		return getBlob(findParameterByName(parameterName));
	}

	@Override
	public Clob getClob(String parameterName) throws SQLException {
		return getClob(findParameterByName(parameterName));
	}

	@Override
	public Array getArray(String parameterName) throws SQLException {
		return getArray(findParameterByName(parameterName));
	}

	@Override
	public Date getDate(String parameterName, Calendar cal) throws SQLException {
		return getDate(findParameterByName(parameterName), cal);
	}

	@Override
	public Time getTime(String parameterName, Calendar cal) throws SQLException {
		return getTime(findParameterByName(parameterName), cal);
	}

	@Override
	public Timestamp getTimestamp(String parameterName, Calendar cal)
			throws SQLException {
		return getTimestamp(findParameterByName(parameterName), cal);
	}

	@Override
	public URL getURL(String parameterName) throws SQLException {
		return getURL(findParameterByName(parameterName));
	}

	@Override
	public RowId getRowId(int parameterIndex) throws SQLException {
		Utils.notYetImplemented();
		return null;
	}

	@Override
	public RowId getRowId(String parameterName) throws SQLException {
		return getRowId(findParameterByName(parameterName));
	}

	@Override
	public void setRowId(String parameterName, RowId x) throws SQLException {
		setRowId(findParameterByName(parameterName), x);
	}

	@Override
	public void setNString(String parameterName, String value)
			throws SQLException {
		setNString(findParameterByName(parameterName), value);
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader value,
			long length) throws SQLException {
		setNCharacterStream(findParameterByName(parameterName), value, length);
	}

	@Override
	public void setNClob(String parameterName, NClob value) throws SQLException {
		setNClob(findParameterByName(parameterName), value);
	}

	@Override
	public void setClob(String parameterName, Reader reader, long length)
			throws SQLException {
		setClob(findParameterByName(parameterName), reader, length);
	}

	@Override
	public void setBlob(String parameterName, InputStream inputStream,
			long length) throws SQLException {
		setBlob(findParameterByName(parameterName), inputStream, length);
	}

	@Override
	public void setNClob(String parameterName, Reader reader, long length)
			throws SQLException {
		setNClob(findParameterByName(parameterName), reader, length);
	}

	@Override
	public NClob getNClob(int parameterIndex) throws SQLException {
		Utils.notYetImplemented();
		return null;
	}

	@Override
	public NClob getNClob(String parameterName) throws SQLException {
		return getNClob(findParameterByName(parameterName));
	}

	@Override
	public void setSQLXML(String parameterName, SQLXML xmlObject)
			throws SQLException {
		setSQLXML(findParameterByName(parameterName), xmlObject);
	}

	@Override
	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		Utils.notYetImplemented();
		return null;
	}

	@Override
	public SQLXML getSQLXML(String parameterName) throws SQLException {
		return getSQLXML(findParameterByName(parameterName));
	}

	@Override
	public String getNString(int parameterIndex) throws SQLException {
		Utils.notYetImplemented();
		return null;
	}

	@Override
	public String getNString(String parameterName) throws SQLException {
		return getNString(findParameterByName(parameterName));
	}

	@Override
	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		Utils.notYetImplemented();
		return null;
	}

	@Override
	public Reader getNCharacterStream(String parameterName) throws SQLException {
		return getNCharacterStream(findParameterByName(parameterName));
	}

	@Override
	public Reader getCharacterStream(int parameterIndex) throws SQLException {
		final Value value = getValue(parameterIndex);
		// Follows the same NULL rule as the other reference-type getters: it returns null and sets
		// isLastParamNull.
		isLastParamNull = (value == null || value.getType() == Value.Null);
		if (isLastParamNull)
			return null;
		else
			return value.getCharacterStream(connection.getSqlContext());
	}

	@Override
	public Reader getCharacterStream(String parameterName) throws SQLException {
		return getCharacterStream(findParameterByName(parameterName));
	}

	@Override
	public void setBlob(String parameterName, Blob x) throws SQLException {
		setBlob(findParameterByName(parameterName), x);
	}

	@Override
	public void setClob(String parameterName, Clob x) throws SQLException {
		setClob(findParameterByName(parameterName), x);
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x, long length)
			throws SQLException {
		// Like the int-length overloads above, these pass the stream and length unchanged to the
		// inherited index setter once the name is resolved.
		setAsciiStream(findParameterByName(parameterName), x, length);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x,
			long length) throws SQLException {
		setBinaryStream(findParameterByName(parameterName), x, length);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader,
			long length) throws SQLException {
		setCharacterStream(findParameterByName(parameterName), reader, length);
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x)
			throws SQLException {
		setAsciiStream(findParameterByName(parameterName), x);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x)
			throws SQLException {
		setBinaryStream(findParameterByName(parameterName), x);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader)
			throws SQLException {
		setCharacterStream(findParameterByName(parameterName), reader);
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader value)
			throws SQLException {
		setNCharacterStream(findParameterByName(parameterName), value);
	}

	@Override
	public void setClob(String parameterName, Reader reader)
			throws SQLException {
		setClob(findParameterByName(parameterName), reader);
	}

	@Override
	public void setBlob(String parameterName, InputStream inputStream)
			throws SQLException {
		setBlob(findParameterByName(parameterName), inputStream);
	}

	@Override
	public void setNClob(String parameterName, Reader reader)
			throws SQLException {
		setNClob(findParameterByName(parameterName), reader);
	}
}
