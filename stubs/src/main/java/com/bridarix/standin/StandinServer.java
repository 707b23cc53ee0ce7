// Part of the stand-in database server (stubs/), not of the product: a stand-in for the product's database
// engine, so that the driver can run. It answers the driver's wire protocol and runs the SQL on an embedded H2.
package com.bridarix.standin;

import com.bridarix.impl.net.CryptoServerSocket;
import com.bridarix.impl.net.CryptoSocket;
import com.bridarix.impl.util.DataStream;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The stand-in server: a broker that answers the driver's {@code <Connection>} tag with the engine's address,
 * and an engine that speaks the driver protocol (one {@link EngineSession} per connection). Both listen on the
 * loopback address only. Each served database is an H2 in-memory database.
 *
 * <pre>
 * StandinServer --user NAME:PASSWORD [--user ...] [--database NAME ...] [--broker-port 48004] [--engine-port 48006]
 * </pre>
 */
public class StandinServer implements AutoCloseable {
    private static final AtomicInteger INSTANCES = new AtomicInteger();

    private final String instance = "standin" + INSTANCES.incrementAndGet();
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, UUID> databases = new HashMap<String, UUID>();
    private final AtomicLong commitSequence = new AtomicLong();
    private final CryptoServerSocket broker;
    private final CryptoServerSocket engine;

    /**
     * @param brokerPort the broker's port, 0 for a free one
     * @param enginePort the engine's port, 0 for a free one
     * @param databases the names of the databases served
     * @param users user name to password
     */
    public StandinServer(int brokerPort, int enginePort, List<String> databases, Map<String, String> users)
            throws IOException {
        for (String database : databases) {
            this.databases.put(database, UUID.randomUUID());
        }
        for (Map.Entry<String, String> user : users.entrySet()) {
            passwords.put(user.getKey().toUpperCase(), user.getValue());
        }
        broker = listen(brokerPort);
        engine = listen(enginePort);
    }

    private static CryptoServerSocket listen(int port) throws IOException {
        CryptoServerSocket socket = new CryptoServerSocket();
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        return socket;
    }

    public int getBrokerPort() {
        return broker.getLocalPort();
    }

    public int getEnginePort() {
        return engine.getLocalPort();
    }

    /**
     * Starts accepting on both ports, each connection in a thread of its own.
     */
    public void start() {
        accept(broker, this::answerBroker);
        accept(engine, socket -> new EngineSession(this, socket).serve());
    }

    private interface Service {
        void serve(CryptoSocket socket) throws IOException;
    }

    private static void accept(CryptoServerSocket serverSocket, Service service) {
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    CryptoSocket socket = serverSocket.acceptCryptoSocket();
                    Thread thread = new Thread(() -> {
                        try (CryptoSocket s = socket) {
                            service.serve(s);
                        } catch (IOException e) {
                            // the client went away
                        }
                    });
                    thread.setDaemon(true);
                    thread.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "standin-" + serverSocket.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * The broker reads one {@code <Connection>} tag and answers with the engine's Address and Port, with a tag
     * without them when the database is not served, or with {@code <Error text=.../>}.
     */
    private void answerBroker(CryptoSocket socket) throws IOException {
        DataStream stream = new DataStream();
        stream.getMessage(socket.getInputStream());
        Tag answer;
        try {
            Tag request = TagFactory.parseTag(stream.readString());
            if (!"Connection".equals(request.getName()) || !"SQL2".equals(request.getAttribute("Service", null))) {
                throw new IllegalArgumentException("Unknown service request " + request);
            }
            answer = TagFactory.createTag("Connection");
            if (databases.containsKey(request.getAttribute("Database", ""))) {
                answer.addAttribute("Address", InetAddress.getLoopbackAddress().getHostAddress());
                answer.addAttribute("Port", getEnginePort());
            }
        } catch (Exception e) {
            answer = TagFactory.createTag("Error");
            answer.addAttribute("text", e.getMessage());
        }
        stream.reset();
        stream.write(answer.toString());
        stream.send(socket.getOutputStream());
    }

    boolean serves(String database) {
        return databases.containsKey(database);
    }

    UUID getDatabaseUUId(String database) {
        return databases.get(database);
    }

    /**
     * @return the password of the user (upper case), null for an unknown user
     */
    String getPassword(String upperUser) {
        return passwords.get(upperUser);
    }

    long nextCommitSequence() {
        return commitSequence.incrementAndGet();
    }

    /**
     * Opens a session on the database's H2 in-memory database, creating the SYSTEM.TABLES view that the
     * product's SQL names, and the schema of the connection.
     */
    Connection openDatabase(String database, String schema) throws SQLException {
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + instance + "_" + database
                + ";DB_CLOSE_DELAY=-1", "sa", "");
        try (Statement statement = connection.createStatement()) {
            statement.execute("create schema if not exists system");
            statement.execute("create view if not exists system.tables (schema, tablename, tableid) as select"
                    + " case table_schema when 'INFORMATION_SCHEMA' then 'SYSTEM' else table_schema end, table_name,"
                    + " row_number() over (order by table_schema, table_name) from information_schema.tables"
                    + " where table_schema <> 'SYSTEM'");
        }
        if (schema != null) {
            Dialect.createSchema(connection, schema);
        }
        return connection;
    }

    @Override
    public void close() throws IOException {
        broker.close();
        engine.close();
    }

    public static void main(String[] args) throws Exception {
        int brokerPort = 48004;
        int enginePort = 48006;
        List<String> databases = new ArrayList<String>();
        Map<String, String> users = new HashMap<String, String>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--broker-port")) {
                brokerPort = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--engine-port")) {
                enginePort = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--database")) {
                databases.add(args[i + 1]);
            } else if (args[i].equals("--user") && args[i + 1].indexOf(':') > 0) {
                int colon = args[i + 1].indexOf(':');
                users.put(args[i + 1].substring(0, colon), args[i + 1].substring(colon + 1));
            } else {
                users.clear();
                break;
            }
        }
        if (users.isEmpty() || args.length % 2 != 0) {
            System.err.println("Usage: StandinServer --user NAME:PASSWORD [--user ...] [--database NAME ...]"
                    + " [--broker-port 48004] [--engine-port 48006]");
            System.exit(2);
        }
        if (databases.isEmpty()) {
            databases.add("test");
        }
        StandinServer server = new StandinServer(brokerPort, enginePort, databases, users);
        server.start();
        System.out.println("Stand-in database server: broker on 127.0.0.1:" + server.getBrokerPort() + ", engine on "
                + "127.0.0.1:" + server.getEnginePort() + ", databases " + databases);
        Thread.currentThread().join();
    }
}
