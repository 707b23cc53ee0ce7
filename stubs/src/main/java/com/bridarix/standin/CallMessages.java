// Part of the stand-in for the product's database engine (stubs/), not of the product. The callable statements
// of RemCallableStatement: PrepareCall (103) and ExecuteCallableStatement (104), run on H2.
package com.bridarix.standin;

import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The JDBC call escape {@code {? = call f(?, ...)}} runs as H2's {@code call f(?, ...)}: its first parameter is
 * OUT (direction 1) and takes the function's value, the others are IN (direction 0). {@code {call p(?, ...)}}
 * has IN parameters only.
 */
final class CallMessages {
    private static final Pattern CALL = Pattern.compile("(?is)\\s*\\{\\s*(\\?\\s*=\\s*)?call\\s+(.*?)\\s*}\\s*");

    private CallMessages() {
    }

    static void register(Map<Integer, EngineSession.Handler> handlers) {
        handlers.put(103, (session, in, out) -> {
            String sql = in.getString();
            Matcher matcher = CALL.matcher(sql);
            if (matcher.matches()) {
                sql = "call " + matcher.group(2);
            }
            boolean function = matcher.matches() && matcher.group(1) != null;
            PreparedStatement statement = session.connection.prepareStatement(Dialect.sql(sql));
            int count = statement.getParameterMetaData().getParameterCount() + (function ? 1 : 0);
            out.encodeInt(session.addStatement(statement, true, false));
            out.encodeInt(count);
            for (int n = 0; n < count; n++) {
                out.encodeInt(function && n == 0 ? 1 : 0);
                out.encodeString("");
            }
        });
        handlers.put(104, (session, in, out) -> {
            PreparedStatement statement = (PreparedStatement) session.getStatement(in.getInt()).statement;
            int count = in.getInt();
            // a function call has one parameter more than the H2 statement: the OUT value, first
            int first = count - statement.getParameterMetaData().getParameterCount();
            for (int n = 0; n < count; n++) {
                Object value = Dialect.value(in.getObject());
                if (n >= first) {
                    statement.setObject(n - first + 1, value);
                }
            }
            // the registered OUT parameters: index, SQL type and scale; the value goes back in the registered type,
            // a decimal at the registered scale unless that is -1
            Map<Integer, Integer> types = new HashMap<Integer, Integer>();
            Map<Integer, Integer> scales = new HashMap<Integer, Integer>();
            for (int n = in.getInt(); n > 0; n--) {
                int index = in.getInt();
                types.put(index, in.getInt());
                scales.put(index, in.getInt());
            }
            boolean result = statement.execute();
            if (first == 0) {
                out.encodeInt(result ? 1 : 0);
                out.encodeInt(result ? -1 : statement.getUpdateCount());
                session.writeCommitInfo(out);
                out.encodeInt(0);
                return;
            }
            out.encodeInt(0);
            out.encodeInt(0);
            session.writeCommitInfo(out);
            try (ResultSet resultSet = statement.getResultSet()) {
                resultSet.next();
                out.encodeInt(1);
                out.encodeInt(0);
                int type = types.get(0);
                if ((type == Types.DECIMAL || type == Types.NUMERIC) && scales.get(0) >= 0
                        && resultSet.getBigDecimal(1) != null) {
                    out.encodeDecimal(resultSet.getBigDecimal(1).setScale(scales.get(0), RoundingMode.HALF_UP));
                } else {
                    EngineSession.writeValue(out, resultSet, 1, type);
                }
            }
        });
    }
}
