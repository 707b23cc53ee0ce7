// Part of the stand-in database server (stubs/), not of the product: a stand-in for the product's database
// engine. One session per driver connection: the login, then one handler per message.
package com.bridarix.standin;

import com.bridarix.impl.net.CryptoInputStream;
import com.bridarix.impl.net.CryptoOutputStream;
import com.bridarix.impl.net.CryptoSocket;
import com.bridarix.impl.security.CipherRC4;
import com.bridarix.impl.util.DataStream;
import com.bridarix.jdbc.EncodedDataStream;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The engine's side of one driver connection. After the login each request is handed to the handler
 * registered for its message number in {@link #HANDLERS}; the handler reads the arguments and writes the
 * reply's payload, which the session sends after status 0, or the status and text of the SQLException thrown.
 */
public class EngineSession {
    /**
     * Handles one message: reads its arguments from in, writes the reply payload to out.
     */
    public interface Handler {
        void handle(EngineSession session, EncodedDataStream in, EncodedDataStream out) throws SQLException;
    }

    /** message number to handler; each *Messages class adds its own */
    static final Map<Integer, Handler> HANDLERS = new HashMap<Integer, Handler>();
    /** the messages the driver sends without waiting for a reply (sendAsync) */
    static final Set<Integer> ASYNC = new HashSet<Integer>(Arrays.asList(28, 60, 62));

    static {
        SessionMessages.register(HANDLERS);
        StatementMessages.register(HANDLERS);
        MetaDataMessages.register(HANDLERS);
        CallMessages.register(HANDLERS);
    }

    static final int PROTOCOL_VERSION = 12;
    private static final int ROWS_PER_MESSAGE = 100;

    /** A statement the driver holds a handle of. */
    static class StatementEntry {
        final Statement statement;
        final boolean prepared;
        final boolean generatingKeys;
        /** a prepared statement's query result carries the column names only the first time */
        boolean namesSent;

        StatementEntry(Statement statement, boolean prepared, boolean generatingKeys) {
            this.statement = statement;
            this.prepared = prepared;
            this.generatingKeys = generatingKeys;
        }
    }

    private final StandinServer server;
    private final CryptoSocket socket;
    Connection connection;
    boolean closing;
    /** H2 takes read-only as a hint only and doesn't report it back; the session keeps it. */
    boolean readOnly;
    private int lastHandle;
    private final Map<Integer, StatementEntry> statements = new HashMap<Integer, StatementEntry>();
    private final Map<Integer, ResultSet> resultSets = new HashMap<Integer, ResultSet>();
    private final Map<Integer, Savepoint> savepoints = new HashMap<Integer, Savepoint>();

    EngineSession(StandinServer server, CryptoSocket socket) {
        this.server = server;
        this.socket = socket;
    }

    StandinServer getServer() {
        return server;
    }

    void serve() throws IOException {
        CryptoInputStream in = socket.getInputStream();
        CryptoOutputStream out = socket.getOutputStream();
        EncodedDataStream request = new EncodedDataStream();
        EncodedDataStream reply = new EncodedDataStream();
        try {
            if (!login(in, out, request, reply)) {
                return;
            }
            while (!closing) {
                request.getMessage(in, null);
                int message;
                try {
                    message = request.getInt();
                } catch (SQLException e) {
                    return;
                }
                Handler handler = HANDLERS.get(message);
                reply.startMessage(0);
                try {
                    if (handler == null) {
                        throw new SQLException("Message " + message + " is not supported by the stand-in server",
                                "0A000", -2);
                    }
                    handler.handle(this, request, reply);
                } catch (SQLException e) {
                    writeError(reply, e);
                }
                if (!ASYNC.contains(message)) {
                    reply.send(out);
                }
            }
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    // the database stays for the other sessions
                }
            }
        }
    }

    /**
     * The Connection tag, then OpenDatabase (3) with the SRP client key, answered with the server key and salt;
     * then RC4 both ways and Authentication (86), which decodes to "Success!" only when the password was right.
     * On a wrong password the socket is closed without a reply.
     */
    private boolean login(CryptoInputStream in, CryptoOutputStream out, EncodedDataStream request,
            EncodedDataStream reply) throws IOException {
        DataStream xml = new DataStream();
        xml.getMessage(in);
        try {
            Tag tag = TagFactory.parseTag(xml.readString());
            request.getMessage(in, null);
            if (request.getInt() != 3) {
                throw new SQLException("OpenDatabase expected");
            }
            request.getInt();
            String database = request.getString();
            for (int count = request.getInt(); count > 0; count--) {
                request.getString();
                request.getString();
            }
            request.getLong();
            String clientKey = request.getString();
            if (!server.serves(database)) {
                throw new SQLException("Database \"" + database + "\" is not served here", "08001", -10);
            }
            String user = tag.getAttribute("User", "").toUpperCase();
            String password = server.getPassword(user);
            ServerPassword serverPassword = new ServerPassword(user,
                    password != null ? password : UUID.randomUUID().toString());
            reply.startMessage(0);
            reply.encodeInt(PROTOCOL_VERSION);
            reply.encodeString(serverPassword.genServerKey(clientKey));
            reply.encodeString(serverPassword.getSalt());
            reply.encodeUUId(server.getDatabaseUUId(database));
            reply.send(out);

            byte[] key = serverPassword.computeSessionKey();
            in.encrypt(new CipherRC4(key));
            out.encrypt(new CipherRC4(key));
            request.getMessage(in, null);
            try {
                if (request.getInt() != 86 || !"Success!".equals(request.getString()) || password == null) {
                    return false;
                }
            } catch (SQLException | RuntimeException e) {
                return false;
            }
            connection = server.openDatabase(database, tag.getAttribute("Schema", null));
            reply.startMessage(0);
            reply.send(out);
            if ("None".equals(tag.getAttribute("Cipher", null))) {
                in.encrypt(null);
                out.encrypt(null);
            }
            return true;
        } catch (SQLException | XmlException | RuntimeException e) {
            writeError(reply, e instanceof SQLException ? (SQLException) e : new SQLException(e.getMessage(), "08000"));
            reply.send(out);
            return false;
        }
    }

    /**
     * Replaces the reply by the error: its code as status (never 0), its text and its SQLState.
     */
    private static void writeError(EncodedDataStream reply, SQLException e) {
        reply.startMessage(e.getErrorCode() != 0 ? e.getErrorCode() : -5);
        reply.encodeString(e.getMessage());
        reply.encodeString(e.getSQLState());
    }

    int addStatement(Statement statement, boolean prepared, boolean generatingKeys) {
        statements.put(++lastHandle, new StatementEntry(statement, prepared, generatingKeys));
        return lastHandle;
    }

    StatementEntry getStatement(int handle) throws SQLException {
        StatementEntry entry = statements.get(handle);
        if (entry == null) {
            throw new SQLException("No statement with handle " + handle, "HY000", -49);
        }
        return entry;
    }

    void closeStatement(int handle) throws SQLException {
        StatementEntry entry = statements.remove(handle);
        if (entry != null) {
            for (Iterator<ResultSet> i = resultSets.values().iterator(); i.hasNext();) {
                ResultSet resultSet = i.next();
                if (resultSet.isClosed() || resultSet.getStatement() == entry.statement) {
                    i.remove();
                }
            }
            entry.statement.close();
        }
    }

    ResultSet getResultSet(int handle) throws SQLException {
        ResultSet resultSet = resultSets.get(handle);
        if (resultSet == null) {
            throw new SQLException("No result set with handle " + handle, "HY000", -49);
        }
        return resultSet;
    }

    void closeResultSet(int handle) throws SQLException {
        ResultSet resultSet = resultSets.remove(handle);
        if (resultSet != null) {
            resultSet.close();
        }
    }

    int addSavepoint(Savepoint savepoint) {
        savepoints.put(++lastHandle, savepoint);
        return lastHandle;
    }

    Savepoint getSavepoint(int id, boolean remove) throws SQLException {
        Savepoint savepoint = remove ? savepoints.remove(id) : savepoints.get(id);
        if (savepoint == null) {
            throw new SQLException("No savepoint " + id, "3B001", -5);
        }
        return savepoint;
    }

    /**
     * Writes a result set as RemResultSet reads it: the handle (-1 for none), the column count, the column labels
     * when names is set, then the first rows.
     */
    void writeResultSet(EncodedDataStream out, ResultSet resultSet, boolean names) throws SQLException {
        if (resultSet == null) {
            out.encodeInt(-1);
            return;
        }
        resultSets.put(++lastHandle, resultSet);
        out.encodeInt(lastHandle);
        ResultSetMetaData metaData = resultSet.getMetaData();
        out.encodeInt(metaData.getColumnCount());
        for (int n = 1; names && n <= metaData.getColumnCount(); n++) {
            out.encodeString(metaData.getColumnLabel(n));
        }
        writeRows(out, lastHandle);
    }

    /**
     * Writes up to ROWS_PER_MESSAGE rows, each as marker 1 and its values; marker 0 when the rows are used up.
     * A reply that ends without the marker makes the driver ask for more (Next, 27).
     */
    void writeRows(EncodedDataStream out, int handle) throws SQLException {
        ResultSet resultSet = getResultSet(handle);
        ResultSetMetaData metaData = resultSet.getMetaData();
        for (int rows = 0; rows < ROWS_PER_MESSAGE; rows++) {
            if (resultSet.isClosed() || !resultSet.next()) {
                out.encodeInt(0);
                return;
            }
            out.encodeInt(1);
            for (int n = 1; n <= metaData.getColumnCount(); n++) {
                writeValue(out, resultSet, n, metaData.getColumnType(n));
            }
        }
    }

    static void writeValue(EncodedDataStream out, ResultSet resultSet, int n, int type) throws SQLException {
        if (resultSet.getObject(n) == null) {
            out.encodeNull();
            return;
        }
        switch (type) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                out.encodeInt(resultSet.getInt(n));
                break;
            case Types.BIGINT:
                out.encodeLong(resultSet.getLong(n));
                break;
            case Types.DECIMAL:
            case Types.NUMERIC:
                BigDecimal decimal = resultSet.getBigDecimal(n);
                out.encodeDecimal(decimal.scale() < 0 ? decimal.setScale(0) : decimal);
                break;
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                out.encodeDouble(resultSet.getDouble(n));
                break;
            case Types.BOOLEAN:
            case Types.BIT:
                out.encodeBoolean(resultSet.getBoolean(n));
                break;
            case Types.DATE:
                out.encodeDate(resultSet.getDate(n));
                break;
            case Types.TIME:
                out.encodeTime(resultSet.getTime(n));
                break;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                out.encodeTimestamp(resultSet.getTimestamp(n));
                break;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                out.encodeBytes(resultSet.getBytes(n));
                break;
            default:
                out.encodeString(resultSet.getString(n));
        }
    }

    /**
     * Writes the transaction an execution committed: id, node and commit sequence, zeros when autocommit is off.
     */
    void writeCommitInfo(EncodedDataStream out) throws SQLException {
        writeCommitInfo(out, connection.getAutoCommit() ? server.nextCommitSequence() : 0);
    }

    static void writeCommitInfo(EncodedDataStream out, long commitSequence) {
        out.encodeLong(commitSequence);
        out.encodeInt(commitSequence == 0 ? 0 : 1);
        out.encodeLong(commitSequence);
    }
}
