// Part of the stand-in for the product's database engine (stubs/), not of the product. The DatabaseMetaData
// messages of RemDatabaseMetaData, answered from H2's own metadata with the column layout JDBC defines.
package com.bridarix.standin;

import com.bridarix.jdbc.EncodedDataStream;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Handlers of the metadata messages. The catalog argument is read and left out: the product has one catalog per
 * database. Names and patterns go to H2 in its case for unquoted identifiers (upper case).
 */
final class MetaDataMessages {
    private interface Query {
        ResultSet run(DatabaseMetaData metaData, EncodedDataStream in) throws SQLException;
    }

    private MetaDataMessages() {
    }

    static void register(Map<Integer, EngineSession.Handler> handlers) {
        handlers.put(33, (session, in, out) -> {
            DatabaseMetaData metaData = session.connection.getMetaData();
            out.encodeInt(1);
            out.encodeString(metaData.getDatabaseProductName());
            out.encodeInt(2);
            out.encodeString(metaData.getDatabaseProductVersion());
            out.encodeInt(3);
            out.encodeInt(metaData.getDatabaseMinorVersion());
            out.encodeInt(4);
            out.encodeInt(metaData.getDatabaseMajorVersion());
            out.encodeInt(5);
            out.encodeInt(metaData.getDefaultTransactionIsolation());
            out.encodeInt(0);
        });
        handlers.put(34, resultSet((metaData, in) -> metaData.getCatalogs()));
        handlers.put(35, resultSet((metaData, in) -> metaData.getSchemas(catalog(in), name(in))));
        handlers.put(36, resultSet((metaData, in) -> metaData.getTables(catalog(in), name(in), name(in), types(in))));
        handlers.put(38, resultSet((metaData, in) -> metaData.getColumns(catalog(in), name(in), name(in), name(in))));
        handlers.put(40, resultSet((metaData, in) -> metaData.getPrimaryKeys(catalog(in), name(in), name(in))));
        handlers.put(41, resultSet((metaData, in) -> metaData.getImportedKeys(catalog(in), name(in), name(in))));
        handlers.put(42, resultSet((metaData, in) -> metaData.getExportedKeys(catalog(in), name(in), name(in))));
        handlers.put(43, resultSet((metaData, in) -> metaData.getIndexInfo(catalog(in), name(in), name(in),
                in.getBoolean(), in.getBoolean())));
        handlers.put(44, resultSet((metaData, in) -> metaData.getTableTypes()));
        handlers.put(45, resultSet((metaData, in) -> metaData.getTypeInfo()));
        handlers.put(100, (session, in, out) ->
                out.encodeInt(session.connection.getMetaData().supportsTransactionIsolationLevel(in.getInt()) ? 1 : 0));
        handlers.put(106, resultSet((metaData, in) -> metaData.getProcedures(catalog(in), name(in), name(in))));
        handlers.put(107, resultSet((metaData, in) -> metaData.getProcedureColumns(catalog(in), name(in), name(in),
                name(in))));
        handlers.put(108, resultSet((metaData, in) -> metaData.getSuperTables(catalog(in), name(in), name(in))));
        handlers.put(109, resultSet((metaData, in) -> metaData.getSuperTypes(catalog(in), name(in), name(in))));
        handlers.put(110, resultSet((metaData, in) -> metaData.getFunctions(catalog(in), name(in), name(in))));
        handlers.put(111, resultSet((metaData, in) -> metaData.getFunctionColumns(catalog(in), name(in), name(in),
                name(in))));
        handlers.put(112, resultSet((metaData, in) -> metaData.getTablePrivileges(catalog(in), name(in), name(in))));
        handlers.put(113, resultSet((metaData, in) -> metaData.getColumnPrivileges(catalog(in), name(in), name(in),
                name(in))));
        handlers.put(114, resultSet((metaData, in) -> metaData.getCrossReference(catalog(in), name(in), name(in),
                catalog(in), name(in), name(in))));
        handlers.put(115, (session, in, out) ->
                out.encodeInt(session.connection.getMetaData().allProceduresAreCallable() ? 1 : 0));
        handlers.put(116, (session, in, out) ->
                out.encodeInt(session.connection.getMetaData().allTablesAreSelectable() ? 1 : 0));
        handlers.put(117, resultSet((metaData, in) -> metaData.getAttributes(catalog(in), name(in), name(in),
                name(in))));
        handlers.put(118, resultSet((metaData, in) -> metaData.getUDTs(catalog(in), name(in), name(in), udtTypes(in))));
        handlers.put(119, resultSet((metaData, in) -> metaData.getVersionColumns(catalog(in), name(in), name(in))));
    }

    private static EngineSession.Handler resultSet(Query query) {
        return (session, in, out) -> session.writeResultSet(out, query.run(session.connection.getMetaData(), in), true);
    }

    private static String catalog(EncodedDataStream in) throws SQLException {
        in.getString();
        return null;
    }

    private static String name(EncodedDataStream in) throws SQLException {
        String name = in.getString();
        return name == null ? null : name.toUpperCase();
    }

    /**
     * A count and the table types; 0 stands for null, all types.
     */
    private static String[] types(EncodedDataStream in) throws SQLException {
        String[] types = new String[in.getInt()];
        for (int n = 0; n < types.length; n++) {
            types[n] = in.getString();
        }
        return types.length == 0 ? null : types;
    }

    private static int[] udtTypes(EncodedDataStream in) throws SQLException {
        int[] types = new int[in.getInt()];
        for (int n = 0; n < types.length; n++) {
            types[n] = in.getInt();
        }
        return types.length == 0 ? null : types;
    }
}
