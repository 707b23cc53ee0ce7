// Part of the stand-in database server (stubs/), not of the product: a stand-in for the product's database
// engine. The connection's messages: close, transactions, autocommit, read-only, isolation, savepoints.
package com.bridarix.standin;

import com.bridarix.jdbc.TransactionIsolation;

import java.sql.Connection;
import java.util.Map;

/**
 * Handlers of the messages RemConnection sends about the connection itself.
 */
final class SessionMessages {
    private SessionMessages() {
    }

    static void register(Map<Integer, EngineSession.Handler> handlers) {
        handlers.put(5, (session, in, out) -> session.closing = true);
        handlers.put(7, (session, in, out) -> {
            session.connection.commit();
            EngineSession.writeCommitInfo(out, session.getServer().nextCommitSequence());
        });
        handlers.put(8, (session, in, out) -> session.connection.rollback());
        handlers.put(59, (session, in, out) -> out.encodeInt(session.connection.getAutoCommit() ? 1 : 0));
        handlers.put(60, (session, in, out) -> session.connection.setAutoCommit(in.getBoolean()));
        handlers.put(61, (session, in, out) -> out.encodeInt(session.readOnly ? 1 : 0));
        handlers.put(62, (session, in, out) -> session.readOnly = in.getBoolean());
        handlers.put(63, (session, in, out) -> out.encodeInt(session.connection.getTransactionIsolation()));
        handlers.put(64, (session, in, out) -> {
            // the product's own levels onto the nearest of H2
            int level = in.getInt();
            session.connection.setTransactionIsolation(
                    level == TransactionIsolation.TRANSACTION_WRITE_COMMITTED ? Connection.TRANSACTION_READ_COMMITTED
                    : level == TransactionIsolation.TRANSACTION_CONSISTENT_READ ? Connection.TRANSACTION_REPEATABLE_READ
                    : level);
        });
        handlers.put(97, (session, in, out) -> out.encodeInt(session.addSavepoint(session.connection.setSavepoint())));
        handlers.put(98, (session, in, out) ->
                session.connection.releaseSavepoint(session.getSavepoint(in.getInt(), true)));
        handlers.put(99, (session, in, out) -> session.connection.rollback(session.getSavepoint(in.getInt(), false)));
        handlers.put(101, (session, in, out) -> out.encodeString(session.connection.getCatalog()));
        handlers.put(102, (session, in, out) -> out.encodeString(session.connection.getSchema()));
    }
}
