package com.bridarix.jdbc;

import com.bridarix.jdbc.logger.Logger;
import com.bridarix.jdbc.logger.LoggerManager;
import com.bridarix.jdbc.pool.DefaultObjectPool;
import com.bridarix.jdbc.pool.ObjectFactory;
import com.bridarix.jdbc.pool.ObjectPool;
import com.bridarix.jdbc.pool.ObjectPoolConfig;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

/**
 * The {@code DataSource} implements a JDBC data source which can be associated with Java Naming and Directory Interface
 * (JNDI).
 * <p>
 * A {@code DataSource} is a factory for connections to the physical data source that this {@code DataSource} object
 * represents. An alternative to a {@code DataSource} object is the {@link DriverManager} facility.
 * <p>
 * A {@code DataSource} object has properties that can be modified when necessary. A property in general affects
 * behaviour of a {@code DataSource} object, such as the location of the server from which it gets connections and the
 * maximum number of connections that can be pooled.
 * <p>
 * The following {@link DataSource} properties are supported:
 * <p>
 * <dl>
 * <dt>url</dt>
 * <dd>JDBC URL of the BridaRix database, which typically follows a syntax of
 * {@code jdbc:com.bridarix://&lt;broker&gt;:&lt;port&gt;/&lt;database&gt;}<br>
 * Example: jdbc:com.bridarix://localhost:48004/Demo</dd>
 * <dt>user</dt>
 * <dd>BridaRix user being used for authentication when a {@code DataSource} is used to establish a connection using
 * default credentials</dd>
 * <dt>username</dt>
 * <dd>Alternative name for the user property (see above)</dd>
 * <dt>password</dt>
 * <dd>The password of the BridaRix user for authentication when a {@code DataSource} is used to establish a connection
 * using default credentials</dd>
 * <dt>defaultAutoCommit</dt>
 * <dd>If {@code true}, the default auto-commit state of connections created by this pool is set to auto-commit.
 * Otherwise, auto-commit is set to false. If not set, then {@code Connection.setAutoCommit(boolean)} is <em>not</em>
 * called.</dd>
 * <dt>defaultReadOnly</dt>
 * <dd>If {@code true}, the default read-only state of connections created by this pool is set to read-only. Otherwise,
 * read-only is set to false. If not set, then {@code Connection.setReadOnly(boolean)} is <em>not</em> called.</dd>
 * <dt>defaultSchema</dt>
 * <dd>The name of a schema that is set as a default schema for new connections. If not specified, then the default
 * schema is not defined.</dd>
 * <dt>SQLEngine</dt>
 * <dd>The preferred SQL engine implementation</dd>
 * <dt>url-delimiter</dt>
 * <dd>The delimiter of the list of URLs provided when connecting to hosts</dd>
 * </dl>
 * <p>
 * Configuration properties relating to the {@link ObjectPool}:
 * <ul>
 * <li>initialSize</li>
 * <li>maxActive</li>
 * <li>maxIdle</li>
 * <li>minIdle</li>
 * <li>maxWait</li>
 * <li>maxAge</li>
 * <li>testOnReturn</li>
 * <li>testOnBorrow</li>
 * <li>testWhileIdle</li>
 * <li>validationQuery</li>
 * <li>validationInterval</li>
 * <li>timeBetweenEvictionRunsMillis</li>
 * </ul>
 * <p>
 * The maxStatements and maxStatementsPerConnection properties are accepted but ignored, as statement caching is not
 * supported.
 */
public class DataSource implements javax.sql.DataSource, ConnectionPoolDataSource, Closeable {
    /** the data source connection URL */
    public static final String PROP_URL = "url";
    /** the database user on whose behalf the connection is being made */
    public static final String PROP_USERNAME = "username";
    /** the database user on whose behalf the connection is being made */
    public static final String PROP_USER = "user";
    /** the user's password */
    public static final String PROP_PASSWORD = "password";
    /** the default schema used in connection */
    public static final String PROP_SCHEMA = "defaultSchema";
    /** configure a choice for the SQL parser */
    public static final String PROP_SQL_ENGINE = "SQLEngine";
    /** the maximum number of active objects that can be allocated at the same time from the pool */
    public static final String PROP_MAXACTIVE = "maxActive";
    /** the maximum number of idle objects in the pool */
    public static final String PROP_MAXIDLE = "maxIdle";
    /** the minimum number of idle objects in the pool */
    public static final String PROP_MINIDLE = "minIdle";
    /** the initial number of objects that are created when the pool is first initialized */
    public static final String PROP_INITIALSIZE = "initialSize";
    /** the maximum time to wait for an idle object when the pool is exhausted */
    public static final String PROP_MAXWAIT = "maxWait";
    /** number of milliseconds after which an object will be dropped rather than pooled for later reuse */
    public static final String PROP_MAXAGE = "maxAge";
    /** the default read-only state of connections, null implies using the JDBC driver default value */
    public static final String PROP_DEFAULTREADONLY = "defaultReadOnly";
    /** the default auto-commit state of connections, null implies using the JDBC driver default value */
    public static final String PROP_DEFAULTAUTOCOMMIT = "defaultAutoCommit";
    /** the indication of whether objects will be validated before being returned to the pool */
    public static final String PROP_TESTONRETURN = "testOnReturn";
    /** the indication of whether objects will be validated before being borrowed from the pool */
    public static final String PROP_TESTONBORROW = "testOnBorrow";
    /** the indication of whether objects will be validated by the idle object evictor (if any) */
    public static final String PROP_TESTWHILEIDLE = "testWhileIdle";
    /** the SQL query that will be used to test validity of the connection */
    public static final String PROP_VALIDATIONQUERY = "validationQuery";
    /** the connection validation interval */
    public static final String PROP_VALIDATIONINTERVAL = "validationInterval";
    /** number of milliseconds to sleep between runs of the idle object evictor thread */
    public static final String PROP_IDLEVALIDATIONINTERVAL = "timeBetweenEvictionRunsMillis";
    /** the maximum number of statements that can be allocated from the statement pool */
    public static final String PROP_MAXSTATEMENTS = "maxStatements";
    /** the maximum number of statements that can be allocated per connection */
    public static final String PROP_MAXSTATEMENTSPERCONNECTION = "maxStatementsPerConnection";
    /** the delimiter of the list of URLs provided when connecting to hosts */
    public static final String PROP_URLDELIMITER = "url-delimiter";

    /**
     * Returns all supported {@link DataSource} property keys, which include the logger properties.
     * 
     * @return all supported {@link DataSource} property keys
     */
    private static String[] getAllProperties() {
        // A set, so a logger property that shares a name with a data source key appears only once.
        // The order of the resulting array is unspecified.
        Set<String> properties = new HashSet<String>();
        properties.addAll(Arrays.asList(new String[] { PROP_URL, PROP_SCHEMA, PROP_USERNAME, PROP_PASSWORD,
                PROP_MAXACTIVE, PROP_MAXIDLE, PROP_MINIDLE, PROP_INITIALSIZE, PROP_DEFAULTREADONLY,
                PROP_DEFAULTAUTOCOMMIT, PROP_MAXWAIT, PROP_MAXAGE, PROP_TESTONRETURN, PROP_TESTONBORROW,
                PROP_TESTWHILEIDLE, PROP_VALIDATIONQUERY, PROP_VALIDATIONINTERVAL, PROP_IDLEVALIDATIONINTERVAL,
                PROP_MAXSTATEMENTS, PROP_MAXSTATEMENTSPERCONNECTION, PROP_URLDELIMITER, PROP_SQL_ENGINE }));

        properties.addAll(LoggerManager.getLoggerProperties());
        return properties.toArray(new String[properties.size()]);
    }

    /** the default URL used when connecting to a BridaRix database */
    public static final String DEFAULT_URL = "jdbc:com.bridarix://localhost:48004/";
    /** The default value of {@link #PROP_MAXSTATEMENTS} */
    public static final int DEFAULT_MAXSTATEMENTS = 0;
    /** The default value of {@link #PROP_MAXSTATEMENTSPERCONNECTION} */
    public static final int DEFAULT_MAXSTATEMENTSPERCONNECTION = 0;
    /** The default value of {@link #PROP_INITIALSIZE} */
    public static final long DEFAULT_INITIALSIZE = 10;
    /**
     * The configurable properties of this class.
     */
    public static final String[] ALL_PROPERTIES = getAllProperties();

    private static final ClassLoader CLASS_LOADER = DataSource.class.getClassLoader();
    private static final String STATEMENT_POOL_NAME = "statement";
    private static final String CONNECTION_POOL_NAME = "connection";

    /** The connection URL to be passed to our JDBC driver to establish a connection. */
    protected String url;
    private String urlDelimiter;

    /** The connection username to be passed to our JDBC driver to establish a connection. */
    protected String user;

    /** The connection password to be passed to our JDBC driver to establish a connection. */
    protected String password;

    /** The name of the default schema for connections */
    protected String schema;

    /** The name of the preferred SQL Engine implementation */
    protected String sqlEngine;

    private Driver driver;

    private Properties properties;

    private ObjectPool<ConnectionKey, Connection, ConnectionHelper> connectionPool;
    /**
     * Null means statements are not pooled.
     */
    private ObjectPool<StatementKey, Statement, StatementHelper> statementPool;

    /**
     * Null leaves the driver's setting untouched.
     */
    private Boolean defaultAutoCommit;
    private Boolean defaultReadOnly;

    /**
     * Volatile so that the unlocked read in getConnection sees the value written under the lock.
     */
    private volatile boolean initialized;

    private Logger logger;
    private PrintWriter logWriter = null;
    private Properties loggerProperties = new Properties();

    /** The JDBC URL prefix */
    public static final String DRIVER_URL_PREFIX = "jdbc:com.bridarix:";
    /** The fully qualified name of the Driver class */
    public static final String DRIVER_CLASS_NAME = "com.bridarix.jdbc.Driver";
    /** The JDBC URL prefix */
    public static final String HIBERNATE_DRIVER_URL_PREFIX = "jdbc:com.bridarix.hib:";
    /** The fully qualified name of the Driver class */
    public static final String HIBERNATE_DRIVER_CLASS_NAME = "com.bridarix.hibernate.NuoHibernateDriver";

    private static final Map<String, String> DRIVERS = getDrivers();

    private static Map<String, String> getDrivers() {
        Map<String, String> drivers = new HashMap<String, String>();
        drivers.put(DRIVER_URL_PREFIX, DRIVER_CLASS_NAME);
        drivers.put(HIBERNATE_DRIVER_URL_PREFIX, HIBERNATE_DRIVER_CLASS_NAME);
        // Read-only after class initialization.
        return Collections.unmodifiableMap(drivers);
    }

    /**
     * Creates a data source.
     */
    public DataSource() {
        setProperties(new Properties());
        // No initial connections are opened here. They are created on the first getConnection
        // call, so the setters can still configure the pool until then.
        createConnectionAndStatementPools();
    }

    /**
     * Creates a data source using the supplied connection properties.
     * 
     * @param info the connection properties to use for BridaRix connections
     */
    public DataSource(Properties info) {
        setProperties(info);
        createConnectionAndStatementPools();
        // Connections are opened eagerly. If initialSize is 0 or at least one connection succeeds,
        // the data source is marked initialized at once, and every setter guarded by
        // checkInitialized throws IllegalStateException from then on.
        createInitialConnections();
    }

    /**
     * Sets the supplied connection properties for any connections using this data source.
     * 
     * @param info the connection properties to use for BridaRix connections
     */
    public void setProperties(Properties info) {
        checkInitialized();
        // Assigned before setUrl because setUrl writes the url back into this object. A null info
        // throws NullPointerException on the url lookup below.
        properties = info;

        // Parse out the connection url
        setUrl(info.getProperty(PROP_URL, DEFAULT_URL));

        // Now add/merge in the URL properties
        ConnectionUrl connectionUrl = getConnectionUrl(this.url, info);
        // From here on every read uses the merged set returned by ConnectionUrl, not the caller's
        // object. Building it needs the driver prefix, which the setUrl call above has just
        // resolved.
        properties = connectionUrl.getProperties();

        // Get specific properties
        urlDelimiter = properties.getProperty(PROP_URLDELIMITER, urlDelimiter);
        user = properties.getProperty(PROP_USER, user);
        // Read after user, so when both user and username are present the username value wins.
        user = properties.getProperty(PROP_USERNAME, user);
        password = properties.getProperty(PROP_PASSWORD, password);
        schema = properties.getProperty(PROP_SCHEMA, schema);
        sqlEngine = properties.getProperty(PROP_SQL_ENGINE, sqlEngine);
        if (properties.containsKey(PROP_DEFAULTAUTOCOMMIT)) {
            defaultAutoCommit = Boolean.parseBoolean(properties.getProperty(PROP_DEFAULTAUTOCOMMIT));
        }
        if (properties.containsKey(PROP_DEFAULTREADONLY)) {
            defaultReadOnly = Boolean.parseBoolean(properties.getProperty(PROP_DEFAULTREADONLY));
        }

        // Now copy out any logger properties
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            // Keys are cast to String, so a non-String key in the supplied Properties throws
            // ClassCastException.
            String property = (String) entry.getKey();
            if (LoggerManager.isLoggerProperty(property)) {
                loggerProperties.put(property, entry.getValue());
            }
        }
        // Builds the logger from the logger properties copied above. The constructors run this
        // before creating the pools, because pool creation hands the logger to the pool and the
        // config clamping logs its warnings through it.
        getLogger();
    }

    private void createConnectionAndStatementPools() {
        connectionPool = createConnectionPool();
        statementPool = createStatementPool();
    }

    private synchronized void createInitialConnections() {

        String validationQuery = properties.getProperty(PROP_VALIDATIONQUERY);
        if (validationQuery != null) {
            validationQuery = validationQuery.trim();
        }

        ObjectPoolConfig connectionPoolConfig = connectionPool.getObjectPoolConfig();
        // A validation query made only of whitespace counts as missing, because of the trim above.
        if ((connectionPoolConfig.isTestOnBorrow() || connectionPoolConfig.isTestOnReturn())
                && (validationQuery == null || validationQuery.isEmpty())) {
            throw new IllegalArgumentException(String.format(
                    "When either %s or %s is set to true, %s must also be specified", PROP_TESTONBORROW,
                    PROP_TESTONRETURN, PROP_VALIDATIONQUERY));
        }

        // The factory keeps the trimmed query. A null query makes validateObject report every
        // connection as valid without a round trip.
        connectionPool.setObjectFactory(new ConnectionFactory(validationQuery));

        long i;
        for (i = 0; i < connectionPool.getObjectPoolConfig().getInitialSize(); i++) {
            // Stops at the first failure instead of retrying, so a partial pool is kept and the
            // rest are created on demand. Every initial connection uses the default user and
            // password.
            try {
                ConnectionKey connectionKey = new ConnectionKey(user, password);
                connectionPool.addObject(connectionKey, createConnectionHelper(connectionKey));
            } catch (Exception e) {
                // Intentionally do nothing here, we've tried to create some initial connections but have failed so
                // resort to connections being created on demand.
                break;
            }
        }

        connectionPool.setFillCallback(new ObjectPool.FillCallbackRunnable() {
            @Override
            public void run() throws Exception {
                try {
                    // User and password are read when the pool runs the callback, so the current
                    // defaults are used rather than those at registration time. A failure is
                    // logged and then rethrown to the pool.
                    ConnectionKey connectionKey = new ConnectionKey(user, password);
                    connectionPool.addObject(connectionKey, createConnectionHelper(connectionKey));
                } catch (Exception e) {
                    logger.error("Filling connection pool failed", e);
                    throw e;
                }
            }
        });

        // Initialization is recorded only when something usable exists. Example: initialSize 10
        // with the database down breaks out of the loop on the first failure with 0 idle
        // connections. The flag stays false, and the next getConnection runs this method again,
        // re-checking the config and reinstalling the factory and fill callback.
        if (connectionPool.getObjectPoolConfig().getInitialSize() == 0 || connectionPool.getIdleObjects() > 0) {
            initialized = true;
        }

        writeConfigurationToLogger();
    }

    private synchronized void writeConfigurationToLogger() {
        if (logger != null) {
            logger.info(toString());
            if (connectionPool != null) {
                logger.info("Connection pool: " + connectionPool.getObjectPoolConfig().toString());
            }
            warnIfStatementCacheEnabled();
        }
    }

    private synchronized void warnIfStatementCacheEnabled() {

        // Parsed every time the configuration is logged, so a non-numeric value throws
        // NumberFormatException. Positive values are only warned about and never applied.
        int maxStatements = Integer.parseInt(properties.getProperty(PROP_MAXSTATEMENTS, String
                .valueOf(DEFAULT_MAXSTATEMENTS)));
        int maxStatementsPerConnection = Integer.parseInt(properties.getProperty(PROP_MAXSTATEMENTSPERCONNECTION,
                String.valueOf(DEFAULT_MAXSTATEMENTSPERCONNECTION)));
        if (maxStatements > 0) {
            logger.warn("Ignoring value of " + maxStatements
                    + " for maxStatements, as statement caching feature is not supported.");
        }
        if (maxStatementsPerConnection > 0) {
            logger.warn("Ignoring value of " + maxStatementsPerConnection
                    + " for maxStatementsPerConnection, as statement caching feature is not supported.");

        }
    }

    /**
     * Attempt to locate a driver that accepts the supplied URL.
     * 
     * @param url the URL of the database
     * @return {@code Driver} instance
     * @throws IllegalArgumentException if no driver exists to handle the supplied URL or the driver itself cannot be
     *             instantiated
     */
    protected Driver getDriver(String url) {
        Driver driver = null;

        for (Map.Entry<String, String> entry : DRIVERS.entrySet()) {
            String urlPrefix = entry.getKey();
            String driverClassName = entry.getValue();
            if (url.startsWith(urlPrefix)) {
                try {
                    // A new driver instance is created on every call.
                    driver = (Driver) Class.forName(driverClassName).newInstance();
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                    throw new IllegalArgumentException(
                            String.format("Driver %s can not be loaded", driverClassName), e);
                }
                break;
            }
        }
        // The driver must also accept the full URL; a matching prefix alone is not enough.
        if (driver != null && driver.acceptsURL(url)) {
            return driver;
        }
        throw new IllegalArgumentException(String.format(
                "No driver found which accepts %s connection url", url));
    }

    /**
     * Creates a statement pool.
     * 
     * @return the statement pool, or null when statements are not pooled
     */
    protected ObjectPool<StatementKey, Statement, StatementHelper> createStatementPool() {
        // With no statement pool, isPoolable is always false and every statement is closed
        // directly when released. Every use of the pool checks for null.
        return null;
    }

    /**
     * Creates a new connection pool configured from the current properties.
     * 
     * @return {@code ObjectPool} instance
     */
    protected ObjectPool<ConnectionKey, Connection, ConnectionHelper> createConnectionPool() {
        ObjectPool<ConnectionKey, Connection, ConnectionHelper> connectionPool = new DefaultObjectPool<ConnectionKey, Connection, ConnectionHelper>();
        connectionPool.setName(CONNECTION_POOL_NAME);
        connectionPool.setLogger(logger);

        long initialSize = Long.parseLong(properties.getProperty(PROP_INITIALSIZE,
                String.valueOf(DEFAULT_INITIALSIZE)));
        // Negative sizes are rejected before any config is built. Sizes above maxActive are
        // clamped later rather than rejected.
        assertNonNegative(PROP_INITIALSIZE, initialSize);

        // Create connection pool factory config
        ObjectPoolConfig objectPoolConfig = createObjectPoolConfig(initialSize);
        connectionPool.setObjectPoolConfig(objectPoolConfig);

        return connectionPool;
    }

    /**
     * Creates an object pool configuration from the current properties.
     * 
     * @param initialSize the initial number of objects in the pool
     * @return {@code ObjectPoolConfig} instance
     */
    protected ObjectPoolConfig createObjectPoolConfig(long initialSize) {
        ObjectPoolConfig objectPoolConfig = new ObjectPoolConfig();
        updateObjectPoolConfig(objectPoolConfig, initialSize);
        return objectPoolConfig;
    }

    private void updateObjectPoolConfig(ObjectPoolConfig objectPoolConfig) {
        updateObjectPoolConfig(objectPoolConfig, -1);
    }

    private void updateObjectPoolConfig(ObjectPoolConfig objectPoolConfig, long initialSize) {

        // Defaults: maxActive 100, maxIdle equal to maxActive, minIdle equal to the initial size,
        // maxWait and maxAge 0, validationInterval 30000 ms and the idle check interval 5000 ms.
        long maxActive = Long.parseLong(properties.getProperty(PROP_MAXACTIVE,
                String.valueOf(100L)));
        long maxIdle = Long.parseLong(properties.getProperty(PROP_MAXIDLE, String.valueOf(maxActive)));
        long initSize;
        // -1 is the sentinel from the one-argument overload and means the initial size is reread
        // from the properties. Real sizes are checked to be non-negative, so they cannot collide
        // with it.
        if (initialSize == -1) {
            initSize = Long.parseLong(properties.getProperty(PROP_INITIALSIZE, String
                    .valueOf(DEFAULT_INITIALSIZE)));
        } else {
            initSize = initialSize;
        }
        // The minIdle default is taken from the initial size before clamping, so it is clamped
        // along with it.
        long minIdle = Long.parseLong(properties.getProperty(PROP_MINIDLE, String.valueOf(initSize)));
        long maxWait = Long.parseLong(properties.getProperty(PROP_MAXWAIT,
                String.valueOf(0L)));
        long maxAge = Long.parseLong(properties.getProperty(PROP_MAXAGE,
                String.valueOf(0L)));

        long validationInterval = Long.parseLong(properties.getProperty(PROP_VALIDATIONINTERVAL,
                String.valueOf(30000)));

        long idleValidationInterval = Long.parseLong(properties.getProperty(PROP_IDLEVALIDATIONINTERVAL,
                String.valueOf(5000)));

        boolean testOnReturn = Boolean.parseBoolean(properties.getProperty(PROP_TESTONRETURN,
                String.valueOf(false)));
        boolean testOnBorrow = Boolean.parseBoolean(properties.getProperty(PROP_TESTONBORROW,
                String.valueOf(false)));
        boolean testWhileIdle = Boolean.parseBoolean(properties.getProperty(PROP_TESTWHILEIDLE,
                String.valueOf(false)));

        // maxActive is fixed first because the checks that follow clamp against it. Afterwards
        // minIdle <= maxIdle <= maxActive and initialSize <= maxActive. Example: maxActive 5 with
        // the default initialSize 10 and no minIdle or maxIdle gives initialSize 5, minIdle 5 and
        // maxIdle 5. A maxActive of 0 or below becomes 100.
        if (maxActive < 1) {
            logger.warn("maxActive is smaller than 1, setting maxActive to: 100");
            maxActive = 100L;
        }

        if (initSize > maxActive) {
            logger.warn("initialSize is larger than maxActive, setting initialSize to: " + maxActive);
            initSize = maxActive;
        }
        if (minIdle > maxActive) {
            logger.warn("minIdle is larger than maxActive, setting minIdle to: " + maxActive);
            minIdle = maxActive;
        }
        if (maxIdle > maxActive) {
            logger.warn("maxIdle is larger than maxActive, setting maxIdle to: " + maxActive);
            maxIdle = maxActive;
        }
        // Runs last, so raising maxIdle to minIdle cannot push it above maxActive, since minIdle
        // has already been clamped.
        if (maxIdle < minIdle) {
            logger.warn("maxIdle is smaller than minIdle, setting maxIdle to: " + minIdle);
            maxIdle = minIdle;
        }

        // These checks see the clamped values, so a maxActive below 1 has already become 100 and
        // never fails here.
        assertNonNegative(PROP_MINIDLE, minIdle);
        assertNonNegative(PROP_MAXIDLE, maxIdle);
        assertNonNegative(PROP_MAXACTIVE, maxActive);
        assertNonNegative(PROP_MAXAGE, maxAge);
        assertNonNegative(PROP_MAXWAIT, maxWait);
        assertNonNegative(PROP_VALIDATIONINTERVAL, validationInterval);
        assertNonNegative(PROP_IDLEVALIDATIONINTERVAL, idleValidationInterval);

        // Apply the values to the pool config
        objectPoolConfig.setInitialSize(initSize);
        objectPoolConfig.setMaxActive(maxActive);
        objectPoolConfig.setMaxIdle(maxIdle);
        objectPoolConfig.setMinIdle(minIdle);
        objectPoolConfig.setMaxWait(maxWait);
        objectPoolConfig.setMaxAge(maxAge);
        objectPoolConfig.setTestOnReturn(testOnReturn);
        objectPoolConfig.setTestOnBorrow(testOnBorrow);
        objectPoolConfig.setTestWhileIdle(testWhileIdle);
        objectPoolConfig.setValidationInterval(validationInterval);
        objectPoolConfig.setIdleValidationInterval(idleValidationInterval);
    }

    private static void assertNonNegative(String property, long value) {
        if (value < 0) {
            throw new IllegalArgumentException(String.format("%s cannot be set to a negative value", property));
        }
    }

    /** {@inheritDoc} */
    public PrintWriter getLogWriter() {
        return logWriter;
    }

    /** {@inheritDoc} */
    public void setLogWriter(PrintWriter logWriter) {
        this.logWriter = logWriter;

        // Register or drop the log writer in the logger properties
        if (logWriter == null) {
            // The log writer reaches the logger factory as a logger property under this key.
            loggerProperties.remove("standardLogger.logWriter");
        } else {
            loggerProperties.put("standardLogger.logWriter", logWriter);
        }
        // Reset so the new writer takes effect. This setter is not blocked by initialization. The
        // pools get the new logger, while connection, statement and result set handles created
        // earlier keep the one they were given.
        Logger logger = initLogger(true);

        // Update the pools' logger
        if (statementPool != null) {
            statementPool.setLogger(logger);
        }
        if (connectionPool != null) {
            connectionPool.setLogger(logger);
        }

        writeConfigurationToLogger();
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the pools if the data source is collected without close being called.
        close();
    }

    /** {@inheritDoc} */
    public void close() throws IOException {
        try {
            // The statement pool is closed first, then the connections. Any failure is rethrown as
            // IOException, and the connection pool is closed only if closing the statement pool
            // succeeded.
            if (statementPool != null) {
                statementPool.close();
            }
            if (connectionPool != null) {
                connectionPool.close();
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns the logger for this data source.
     * 
     * @return {@code Logger} instance
     */
    protected Logger getLogger() {
        return initLogger(false);
    }

    /**
     * Lazily initializes and returns logger for this data source.
     * 
     * @param reset {@code true} to reset the logger, else return existing logger if previously not null
     * @return {@code Logger} instance
     */
    protected Logger initLogger(boolean reset) {
        if (logger == null || reset) {
            // use logger properties or defaults
            logger = LoggerManager.getLoggerManager(loggerProperties).getLoggerFactory().getLogger();
        }
        return logger;
    }

    /** {@inheritDoc} */
    public int getLoginTimeout() {
        // Delegates to DriverManager, so the value is shared by every driver in the JVM rather
        // than held per data source.
        return DriverManager.getLoginTimeout();
    }

    /** {@inheritDoc} */
    public void setLoginTimeout(int loginTimeout) {
        DriverManager.setLoginTimeout(loginTimeout);
    }

    /** {@inheritDoc} */
    public java.util.logging.Logger getParentLogger() {
        return LoggerManager.getParentLogger();
    }

    /** {@inheritDoc} */
    public boolean isWrapperFor(Class<?> type) throws SQLException {
        // never a wrapper
        return false;
    }

    /** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    public <T> T unwrap(Class<T> type) throws SQLException {
        // always fails
        throw new SQLException(String.format("%s is not a wrapper for an object implementing any interface", this
                .getClass().getName()));
    }

    /**
     * Retrieves a connection from the connection pool using the default user and password.
     * 
     * @return {@code Connection} instance for the default user/password
     * @throws SQLException if this method fails
     */
    public Connection getConnection() throws SQLException {
        return getConnection(user, password);
    }

    /**
     * Retrieves a connection from the connection pool based on the supplied user and password. If a pooled connection
     * is available in the pool, it is returned; otherwise, a new connection is created.
     * 
     * @param user the user's name
     * @param password the user's password
     * @return {@code Connection} instance with the supplied user/password
     * @throws SQLException if this method fails
     */
    public Connection getConnection(String user, String password) throws SQLException {
        return getConnection(new ConnectionKey(user, password));
    }

    /**
     * Creates a connection helper for housing connection metadata.
     * 
     * @param connectionKey the connection key to use for the new connection helper
     * @return new {@code ConnectionHelper} instance
     */
    public ConnectionHelper createConnectionHelper(ConnectionKey connectionKey) {
        StatementHelper statementHelper = new StatementHelper();
        statementHelper.setStatementPool(statementPool);

        ConnectionHelper connectionHelper = new ConnectionHelper();
        connectionHelper.setConnectionKey(connectionKey);
        connectionHelper.setConnectionPool(connectionPool);
        connectionHelper.setStatementHelper(statementHelper);
        return connectionHelper;
    }

    /**
     * Retrieves the connection from the connection pool based on the supplied connection key. If a pooled connection is
     * available in the pool, it is returned; otherwise, a valid connection is created.
     * 
     * @param connectionKey the connection key to use for the new connection helper
     * @return {@code Connection} instance with the supplied user/password
     * @throws SQLException if this method fails
     */
    protected Connection getConnection(ConnectionKey connectionKey) throws SQLException {
        // Double-checked lock on the volatile flag. The unlocked read keeps the common path
        // lock-free, and the second read stops two threads from both creating the initial
        // connections. A configuration error from createInitialConnections escapes as
        // IllegalArgumentException, not SQLException.
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    createInitialConnections();
                }
            }
        }

        try {
            // Each borrow gets a fresh helper, so statements tracked for one logical connection
            // are never mixed with another borrower's.
            ConnectionHelper connectionHelper = createConnectionHelper(connectionKey);
            Connection connection = connectionPool.borrowObject(connectionKey, connectionHelper);
            connectionHelper.setConnection(connection);
            // Closing the returned proxy hands the physical connection back to the pool instead of
            // closing it.
            return createConnectionProxy(new ConnectionHandle(connectionHelper, new Callable() {
                @Override
                public void call() throws Exception {
                    // return or close connection
                    connectionHelper.returnOrCloseConnection();
                }
            }, logger));
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            // Pool failures that are not SQLException are wrapped, so callers only ever see
            // SQLException.
            throw new SQLException(e);
        }
    }

    /** {@inheritDoc} */
    public javax.sql.PooledConnection getPooledConnection() throws SQLException {
        return getPooledConnection(user, password);
    }

    /** {@inheritDoc} */
    public javax.sql.PooledConnection getPooledConnection(String user, String password) throws SQLException {
        return getPooledConnection(new ConnectionKey(user, password));
    }

    /**
     * Returns true if two connection are identical
     */
    public static boolean connectionsAreIdentical(java.sql.Connection lhs, java.sql.Connection rhs) {
        boolean identical = false;
        // Only proxies made by this class can be compared; any other connection gives false.
        if (!(lhs instanceof Proxy) || !(rhs instanceof Proxy)) {
            return false;
        }
        InvocationHandler lhsHandler = Proxy.getInvocationHandler(lhs);
        InvocationHandler rhsHandler = Proxy.getInvocationHandler(rhs);
        if (!(lhsHandler instanceof ConnectionHandle) || !(rhsHandler instanceof ConnectionHandle)) {
            return false;
        }
        Connection lhsTarget = ((ConnectionHandle) lhsHandler).getTarget();
        Connection rhsTarget = ((ConnectionHandle) rhsHandler).getTarget();
        // True when both wrap the same physical connection, such as two logical connections taken
        // in turn from one PooledConnection, or from the pool.
        identical = lhsTarget == rhsTarget;
        return identical;
    }

    /**
     * Returns number of idle connection in pool
     */
    public long getPoolIdleConnectionSize() {
        return connectionPool.getIdleObjects();
    }

    /**
     * Returns number of active connection in the pool
     */
    public long getPoolActiveConnectionSize() {
        return connectionPool.getActiveObjects();
    }

    /**
     * Creates a new {@code PooledConnection} over a newly established physical connection for the supplied connection
     * key.
     * 
     * @param connectionKey the connection key to use for the new connection helper
     * @return {@code PooledConnection} instance with the supplied user/password
     * @throws SQLException if this method fails
     */
    protected PooledConnection getPooledConnection(ConnectionKey connectionKey) throws SQLException {
        // Bypasses the connection pool. Every call opens a new physical connection, whose error
        // handler the PooledConnection constructor binds to itself.
        return new PooledConnection(connectionKey, connect(connectionKey, new PooledConnectionHandler()));
    }

    /**
     * Establishes a new connection using the current properties.
     * 
     * @param connectionKey the connection key to use for the new connection helper
     * @param errorHandler an optional error handler
     * @return {@code Connection} instance
     * @throws SQLException if this method fails
     */
    protected Connection connect(ConnectionKey connectionKey, RemConnection.ErrorHandler errorHandler)
            throws SQLException {
        Properties properties = new Properties();
        String user = connectionKey.getUser();
        // Only the key's credentials are sent. A null user or password is left out rather than
        // replaced by the data source defaults.
        if (user != null) {
            properties.setProperty(PROP_USER, user);
        }
        String password = connectionKey.getPassword();
        if (password != null) {
            properties.setProperty(PROP_PASSWORD, password);
        }
        if (schema != null) {
            // The driver receives the schema under the key schema, while the data source property
            // is defaultSchema.
            properties.setProperty("schema", schema);
        }
        if (urlDelimiter != null) {
            properties.setProperty(PROP_URLDELIMITER, urlDelimiter);
        }
        if (sqlEngine != null) {
            properties.setProperty(PROP_SQL_ENGINE, sqlEngine);
        }

        ConnectionUrl connectionUrl = getConnectionUrl(url, properties);
        // Uses the driver resolved by the last setUrl call.
        Connection connection = getDriver().connect(connectionUrl, errorHandler, logger);
        // Applied only when configured, so the driver default stays in force otherwise.
        if (defaultAutoCommit != null) {
            connection.setAutoCommit(defaultAutoCommit);
        }
        if (defaultReadOnly != null) {
            connection.setReadOnly(defaultReadOnly);
        }
        return connection;
    }

    private Driver getDriver() {
        return driver;
    }

    private String getPrefix() {
        return driver.getPrefix();
    }

    private ConnectionUrl getConnectionUrl(String url, Properties properties) {
        return new ConnectionUrl(getPrefix(), url, properties);
    }

    private static Connection createConnectionProxy(ConnectionHandle connectionHandle) {
        // Proxies are defined in this class's loader, so the proxied interfaces must be visible
        // from it.
        Connection connectionProxy = (Connection) Proxy.newProxyInstance(CLASS_LOADER,
                new Class[] { Connection.class }, connectionHandle);
        // The handle keeps its own proxy so statements can return it from getConnection instead of
        // the physical connection.
        connectionHandle.setTargetProxy(connectionProxy);
        return connectionProxy;
    }

    private static Statement createStatementProxy(Class statementClass, StatementHandle statementHandle) {
        Statement statementProxy = (Statement) Proxy.newProxyInstance(CLASS_LOADER, new Class[] { statementClass },
                statementHandle);
        statementHandle.setTargetProxy(statementProxy);
        return statementProxy;
    }

    private static ResultSet createResultSetProxy(Statement statementProxy, ResultSet resultSet, Logger logger) {
        ResultSetHandle resultSetHandle = new ResultSetHandle(statementProxy, resultSet, logger);
        // A null result set gives a null proxy. The handle is still created and keeps a null
        // target proxy.
        ResultSet resultSetProxy = (resultSet != null) ? (ResultSet) Proxy.newProxyInstance(CLASS_LOADER,
                new Class[] { ResultSet.class }, resultSetHandle) : null;
        resultSetHandle.setTargetProxy(resultSetProxy);
        return resultSetProxy;
    }

    /**
     * Connection helper
     */
    static class ConnectionHelper {

        private Connection connection;
        private ConnectionKey connectionKey;

        private ObjectPool<ConnectionKey, Connection, ConnectionHelper> connectionPool;
        private StatementHelper statementHelper;

        /**
         * Return or close internally created statements for the current connection.
         * 
         * @throws SQLException thrown on SQL access failure
         */
        public void returnOrCloseStatements() throws SQLException {
            statementHelper.returnOrCloseStatements();
        }

        /**
         * Close internally created statements for the current connection.
         * 
         * @throws SQLException thrown on SQL access failure
         */
        public void closeStatements() throws SQLException {
            statementHelper.closeStatements();
        }

        /**
         * Return or close internally created connection for the current connection.
         */
        public void returnOrCloseConnection() throws SQLException {
            // Hands the connection back to the pool together with this helper; failures are
            // wrapped as SQLException.
            try {
                connectionPool.returnObject(connectionKey, connection, this);
            } catch (Exception e) {
                throw new SQLException(e);
            }
        }

        /**
         * Close internally created connection for the current connection.
         */
        public void closeConnection() {
            // lower socket timeout if possible
            ((RemConnection) connection).setSocketTimeout(10 * 1000);
            // The timeout above is 10000 ms. Statement cleanup failures are only logged, so the
            // physical close below still runs.
            try {
                closeStatements();
            } catch (SQLException e) {
                if (connectionPool.getLogger() != null) {
                    connectionPool.getLogger().warn("Failure while cleaning up to close connection", e);
                }
            }
            RemSQLUtils.close((RemConnection) connection);
        }

        /**
         * Returns the connection for the statement.
         *
         * @return the original connection, if known
         */
        public Connection getConnection() {
            return connection;
        }

        /**
         * Sets the connection for the statement.
         * 
         * @param connection the connection to be associated with the statements
         */
        public void setConnection(Connection connection) {
            this.connection = connection;
        }

        /**
         * Returns the connection key for the statement.
         *
         * @return the corresponding connection key
         */
        public ConnectionKey getConnectionKey() {
            return connectionKey;
        }

        /**
         * Sets the connection key.
         *
         * @param connectionKey the corresponding connection key
         */
        public void setConnectionKey(ConnectionKey connectionKey) {
            this.connectionKey = connectionKey;
        }

        /**
         * Returns the connection pool for the statement.
         *
         * @return the associated connection pool
         */
        public ObjectPool<ConnectionKey, Connection, ConnectionHelper> getConnectionPool() {
            return connectionPool;
        }

        /**
         * Sets the connection pool for the statement.
         *
         * @param connectionPool the associated connection pool
         */
        public void setConnectionPool(ObjectPool<ConnectionKey, Connection, ConnectionHelper> connectionPool) {
            this.connectionPool = connectionPool;
        }

        /**
         * Sets the statement helper for the statement.
         *
         * @param statementHelper the corresponding statement helper
         */
        public void setStatementHelper(StatementHelper statementHelper) {
            this.statementHelper = statementHelper;
        }

        /**
         * Returns the statement helper for the statement.
         *
         * @return the corresponding statement helper
         */
        public StatementHelper getStatementHelper() {
            return statementHelper;
        }
    }

    /**
     * Statement helper
     */
    static class StatementHelper {

        private ObjectPool<StatementKey, Statement, StatementHelper> statementPool;
        /**
         * Keyed by the physical statement. It is a plain HashMap, so one helper must not be used
         * from several threads at once.
         */
        private Map<Statement, StatementHandle> statements = new HashMap<Statement, StatementHandle>();

        /**
         * Allow override of this function to set poolable flag
         */
        public boolean isPoolable(StatementKey statementKey) {
            boolean poolable = false;
            if (statementPool != null) {
                // Only prepared and callable statements are poolable, and only when a statement
                // pool exists.
                switch (statementKey.getStatementType()) {
                case PREPARED_STATEMENT:
                case CALLABLE_STATEMENT:
                    poolable = true;
                    break;
                default:
                    // ignore other types for now
                }
            }
            return poolable;
        }

        /**
         * Track old statements so it can be returned or closed at close of this connection.
         * 
         * @param statement original statement to track
         * @param statementHandle statement handle for original statement to track
         */
        public void addStatement(Statement statement, StatementHandle statementHandle) {
            statements.put(statement, statementHandle);
        }

        /**
         * Close open results sets for the current statement.
         * 
         * @param statement the statement to close the result sets for
         */
        public void closeResultSets(Statement statement) {
            ((RemStatement) statement).closeResultSets();
        }

        /**
         * Return or close internally created statements for the current connection.
         * 
         * @throws SQLException thrown on SQL access failure
         */
        public void returnOrCloseStatements() throws SQLException {
            // use an explicit iterator so entries can be removed while walking the map
            for (Iterator<Map.Entry<Statement, StatementHandle>> iterator = statements.entrySet().iterator(); iterator
                    .hasNext();) {
                Map.Entry<Statement, StatementHandle> entry = iterator.next();
                // The entry is removed only after it has been handled. If handling throws, the
                // entry stays in the map and the later entries are not processed.
                returnOrCloseStatement(entry.getValue(), entry.getKey());
                iterator.remove();
            }
        }

        /**
         * Return or close one internally created statement for the current connection.
         * 
         * @param statement statement to return or close
         * @throws Exception thrown on failure
         */
        public void returnOrCloseStatement(Statement statement) throws Exception {
            // Removing first makes a second release of the same statement a no-op.
            StatementHandle statementHandle = statements.remove(statement);
            if (statementHandle != null) {
                returnOrCloseStatement(statementHandle, statement);
            }
        }

        private void returnOrCloseStatement(StatementHandle statementHandle, Statement statement) throws SQLException {
            StatementKey statementKey = statementHandle.getStatementKey();
            // Pooling requires both the handle's own flag, which setPoolable can change, and an
            // existing pool.
            if (statementHandle.isPoolable() && statementPool != null) {
                returnStatement(statementKey, statement);
            } else {
                closeStatement(statementKey, statement);
            }
        }

        /**
         * Return internally created statement for the current connection.
         * 
         * @param statementKey the corresponding statement key from which the statement was created
         * @param statement statement to return to the statement pools
         * @throws SQLException thrown on SQL access failure
         */
        private void returnStatement(StatementKey statementKey, Statement statement) throws SQLException {
            try {
                statementPool.returnObject(statementKey, statement, this);
            } catch (SQLException e) {
                throw e;
            } catch (Exception e) {
                throw new SQLException(e);
            }
            // The hook fires only after the pool has accepted the statement.
            statementReturned(statement);
        }

        /**
         * Close internally created statements for the current connection.
         * 
         * @throws SQLException thrown on SQL access failure
         */
        public void closeStatements() throws SQLException {
            // use an explicit iterator so entries can be removed while walking the map
            for (Iterator<Map.Entry<Statement, StatementHandle>> iterator = statements.entrySet().iterator(); iterator
                    .hasNext();) {
                Map.Entry<Statement, StatementHandle> entry = iterator.next();
                closeStatement(entry.getValue().getStatementKey(), entry.getKey());
                iterator.remove();
            }
        }

        /**
         * Close one internally created statement for the current connection.
         * 
         * @param statement statement to close
         * @throws SQLException thrown on SQL access failure
         */
        public void closeStatement(Statement statement) throws SQLException {
            // Statements not tracked by this helper are ignored.
            StatementHandle statementHandle = statements.remove(statement);
            if (statementHandle != null) {
                closeStatement(statementHandle.getStatementKey(), statement);
            }
        }

        /**
         * Close internally created statement for the current connection.
         * 
         * @param statementKey the corresponding statement key from which the statement was created
         * @param statement statement to return to the statement pools
         * @throws SQLException thrown on SQL access failure
         */
        private void closeStatement(StatementKey statementKey, Statement statement) throws SQLException {
            try {
                if (statementPool != null) {
                    // The statement leaves the pool before the physical close. If removal fails,
                    // the statement is not closed and the hook does not fire.
                    statementPool.removeObject(statementKey, statement);
                }
            } catch (SQLException e) {
                throw e;
            } catch (Exception e) {
                throw new SQLException(e);
            }
            RemSQLUtils.close((RemStatement) statement);
            statementClosed(statement);
        }

        /**
         * Called when a statement has been returned.
         * 
         * @param statement statement that has been returned
         */
        protected void statementReturned(Statement statement) {
            // no-op, can be overridden
        }

        /**
         * Called when a statement has been closed.
         * 
         * @param statement statement that has been closed
         */
        protected void statementClosed(Statement statement) {
            // no-op, can be overridden
        }

        /**
         * Returns the statement pool for the statement helper.
         *
         * @return the associated statement pool
         */
        public ObjectPool<StatementKey, Statement, StatementHelper> getStatementPool() {
            return statementPool;
        }

        /**
         * Sets the statement pool for the statement helper.
         *
         * @param statementPool the associated statement pool
         */
        public void setStatementPool(ObjectPool<StatementKey, Statement, StatementHelper> statementPool) {
            this.statementPool = statementPool;
        }
    }

    class StatementFactory implements ObjectFactory<StatementKey, Statement, StatementHelper> {

        @Override
        public Statement createObject(StatementKey statementKey, StatementHelper statementHelper) throws Exception {
            Statement statement = null;
            // The overload is chosen from the statement type; an unknown type yields null.
            switch (statementKey.getStatementType()) {
            case PREPARED_STATEMENT:
                statement = prepareStatement(statementKey);
                break;
            case CALLABLE_STATEMENT:
                statement = prepareCall(statementKey);
                break;
            case STATEMENT:
                statement = createStatement(statementKey);
                break;
            default:
                // ignore other types for now
            }
            return statement;
        }

        protected Statement createStatement(StatementKey statementKey) throws Exception {
            Connection connection = statementKey.getConnection();
            Integer resultSetType = statementKey.getResultSetType();
            Integer resultSetConcurrency = statementKey.getResultSetConcurrency();
            Integer resultSetHoldability = statementKey.getResultSetHoldability();

            Statement statement;
            if ((resultSetType != null) && (resultSetConcurrency != null) && (resultSetHoldability != null)) {
                statement = connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
            } else if ((resultSetType != null) && (resultSetConcurrency != null)) {
                statement = connection.createStatement(resultSetType, resultSetConcurrency);
            } else {
                statement = connection.createStatement();
            }
            return statement;
        }

        protected Statement prepareStatement(StatementKey statementKey) throws Exception {
            Connection connection = statementKey.getConnection();
            String sql = statementKey.getSql();
            Integer resultSetType = statementKey.getResultSetType();
            Integer resultSetConcurrency = statementKey.getResultSetConcurrency();
            Integer resultSetHoldability = statementKey.getResultSetHoldability();
            Integer autoGeneratedKeys = statementKey.getAutoGeneratedKeys();
            int[] columnIndexes = statementKey.getColumnIndexes();
            String[] columnNames = statementKey.getColumnNames();

            Statement statement;
            if ((resultSetType != null) && (resultSetConcurrency != null) && (resultSetHoldability != null)) {
                statement = connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
            } else if ((resultSetType != null) && (resultSetConcurrency != null)) {
                statement = connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
            } else if (columnNames != null) {
                statement = connection.prepareStatement(sql, columnNames);
            } else if (columnIndexes != null) {
                statement = connection.prepareStatement(sql, columnIndexes);
            } else if (autoGeneratedKeys != null) {
                statement = connection.prepareStatement(sql, autoGeneratedKeys);
            } else {
                statement = connection.prepareStatement(sql);
            }
            return statement;
        }

        protected Statement prepareCall(StatementKey statementKey) throws Exception {
            Connection connection = statementKey.getConnection();
            String sql = statementKey.getSql();
            Integer resultSetType = statementKey.getResultSetType();
            Integer resultSetConcurrency = statementKey.getResultSetConcurrency();
            Integer resultSetHoldability = statementKey.getResultSetHoldability();

            Statement statement;
            if ((resultSetType != null) && (resultSetConcurrency != null) && (resultSetHoldability != null)) {
                statement = connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
            } else if ((resultSetType != null) && (resultSetConcurrency != null)) {
                statement = connection.prepareCall(sql, resultSetType, resultSetConcurrency);
            } else {
                statement = connection.prepareCall(sql);
            }
            return statement;
        }

        @Override
        public void activateObject(StatementKey statementKey, Statement statement, StatementHelper statementHelper)
                throws Exception {
        }

        @Override
        public boolean passivateObject(StatementKey statementKey, Statement statement, StatementHelper statementHelper) {
            // close any result sets
            statementHelper.closeResultSets(statement);
            return true;
        }

        @Override
        public boolean validateObject(StatementKey statementKey, Statement statement, StatementHelper statementHelper) {
            return true;
        }

        @Override
        public void closeObject(StatementKey statementKey, Statement statement, StatementHelper statementHelper) {
            try {
                // Removes the statement from the helper's tracking and closes it. Failures are
                // only logged, so the pool's close sequence continues.
                statementHelper.closeStatement(statement);
            } catch (Exception e) {
                if (connectionPool.getLogger() != null) {
                    connectionPool.getLogger().warn("Failure while cleaning up to close connection", e);
                }
            }
        }
    }

    class ConnectionFactory implements ObjectFactory<ConnectionKey, Connection, ConnectionHelper> {

        private final String validationQuery;

        public ConnectionFactory(String validationQuery) {
            this.validationQuery = validationQuery;
        }

        @Override
        public Connection createObject(ConnectionKey connectionKey, ConnectionHelper connectionHelper) throws Exception {
            // Create physical connection
            Connection connection = connect(connectionKey, null);
            connectionHelper.setConnection(connection);
            if (logger != null) {
                logger.trace("Created " + connection);
            }
            return connection;
        }

        @Override
        public boolean validateObject(ConnectionKey connectionKey, Connection connection,
                ConnectionHelper connectionHelper) {

            // If a validation query was specified, then test the connection
            if (logger != null) {
                logger.trace("Validate " + connection);
            }

            boolean result = true;
            if (validationQuery != null) {
                Statement statement = null;
                try {
                    // lower socket timeout if possible
                    ((RemConnection) connection).setSocketTimeout(10 * 1000); // seconds to ms
                    statement = connection.createStatement();
                    statement.execute(validationQuery);
                    // Rolled back so the validation query leaves no open transaction on a
                    // connection that goes back into use.
                    connection.rollback();
                    result = true;
                } catch (SQLException e) {
                    if (logger.isWarnEnabled()) {
                        logger.warn(connection + " failed validation query '" + validationQuery + "'", e);
                    }
                    // Any SQL failure marks the connection invalid instead of propagating.
                    result = false;
                } finally {
                    RemSQLUtils.close((RemStatement) statement);
                    // restore to before set
                    ((RemConnection) connection).setSocketTimeout(0); // disables

                }
            }
            if (logger != null) {
                logger.trace("Validation done " + connection);
            }
            return result;
        }

        @Override
        public void activateObject(ConnectionKey connectionKey, Connection connection,
                ConnectionHelper connectionHelper) throws Exception {
        }

        @Override
        public boolean passivateObject(ConnectionKey connectionKey, Connection connection,
                ConnectionHelper connectionHelper) {
            try {
                // Statements are released before the rollback, so nothing borrowed through this
                // connection survives into the next borrow. Any failure returns false instead of
                // throwing.
                connectionHelper.returnOrCloseStatements();
                connection.rollback();
            } catch (SQLException e) {
                if (connectionPool.getLogger() != null) {
                    connectionPool.getLogger().warn("Failed trying to passivate connection", e);
                }
                return false;
            }
            return true;
        }

        @Override
        public void closeObject(ConnectionKey connectionKey, Connection connection, ConnectionHelper connectionHelper) {
            if (logger != null) {
                logger.trace("Close physical " + connection);
            }

            connectionHelper.closeConnection();
        }
    }

    class PooledConnection implements javax.sql.PooledConnection {

        private final Collection<ConnectionEventListener> connectionEventListeners = new ArrayList<ConnectionEventListener>();
        private final Collection<StatementEventListener> statementEventListeners = new ArrayList<StatementEventListener>();

        private Connection connection;
        private ConnectionHelper connectionHelper;
        private Connection proxyConnection;

        private boolean closed;

        public PooledConnection(ConnectionKey connectionKey, Connection connection) throws SQLException {

            this.connection = connection;

            // create and set helper for new connection
            StatementHelper statementHelper = new StatementHelper() {
                @Override
                protected void statementReturned(Statement statement) {
                    // need to do nothing
                }

                @Override
                protected void statementClosed(Statement statement) {
                    if (statement instanceof PreparedStatement) {
                        PooledConnection.this.statementClosed((PreparedStatement) statement);
                    }
                }
            };
            statementHelper.setStatementPool(statementPool);

            ConnectionHelper connectionHelper = new ConnectionHelper();
            connectionHelper.setConnection(connection);
            connectionHelper.setConnectionKey(connectionKey);
            connectionHelper.setConnectionPool(connectionPool);
            connectionHelper.setStatementHelper(statementHelper);

            // set this connection as the handler on the connection
            RemConnection.ErrorHandler errorHandler = ((RemConnection) connection).getErrorHandler();
            ((PooledConnectionHandler) errorHandler).setPooledConnection(this);

            // The cast above requires a connection opened with a PooledConnectionHandler, as
            // getPooledConnection does. The back-reference lets driver errors reach this pooled
            // connection's event listeners.
            this.connectionHelper = connectionHelper;
        }

        /** {@inheritDoc} */
        public Connection getConnection() throws SQLException {
            // Throws once this pooled connection is closed. Only one logical connection is live at
            // a time: asking for another closes the previous proxy, which releases its statements
            // and notifies the connectionClosed listeners.
            checkOpen();

            // handle any "open" connections
            if (proxyConnection != null) {
                // Physical closing is shared
                proxyConnection.close();
                proxyConnection = null;

                // other clean-up needs to be performed on underlying connection
                connection.rollback();
                // Resets the physical connection so the next logical connection starts like a new
                // one: no pending transaction, no warnings, and the defaults reapplied.
                connection.clearWarnings();
                if (defaultAutoCommit != null) {
                    connection.setAutoCommit(defaultAutoCommit);
                }
                if (defaultReadOnly != null) {
                    connection.setReadOnly(defaultReadOnly);
                }
            }

            // note we set/reset statementHelper each time a connection is opened
            proxyConnection = createConnectionProxy(new ConnectionHandle(connectionHelper, new Callable() {
                @Override
                public void call() throws Exception {
                    // return or close statements
                    connectionHelper.returnOrCloseStatements();

                    // notify pooled connection listeners
                    connectionClosed();
                }
            }, logger));
            return proxyConnection;
        }

        private boolean isClosed() {
            return closed;
        }

        private void checkOpen() throws SQLException {
            if (isClosed()) {
                throw new SQLException("The pooled connection is already closed");
            }
        }

        /** {@inheritDoc} */
        public void addConnectionEventListener(ConnectionEventListener listener) {
            connectionEventListeners.add(listener);
        }

        /** {@inheritDoc} */
        public void removeConnectionEventListener(ConnectionEventListener listener) {
            connectionEventListeners.remove(listener);
        }

        /** {@inheritDoc} */
        public void addStatementEventListener(StatementEventListener listener) {
            statementEventListeners.add(listener);
        }

        /** {@inheritDoc} */
        public void removeStatementEventListener(StatementEventListener listener) {
            statementEventListeners.remove(listener);
        }

        /** {@inheritDoc} */
        public void close() throws SQLException {
            if (isClosed()) {
                return;
            }
            if (logger.isTraceEnabled()) {
                logger.trace("Closing pooled connection");
            }
            // Marked closed first, so a repeated close returns at once.
            closed = true;

            // Clear all listeners
            statementEventListeners.clear();
            // Listeners are cleared before the logical connection is closed, so that close
            // notifies no one.
            connectionEventListeners.clear();

            // Closing the logical connection
            try {
                if (proxyConnection != null) {
                    proxyConnection.close();
                    proxyConnection = null;
                }
            } catch (SQLException e) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Error closing logical connection", e);
                }
            }

            // Closing the physical connection
            connectionHelper.closeConnection();
        }

        private void connectionClosed() {
            if (logger.isTraceEnabled()) {
                logger.trace("The logical connection is closed");
            }
            // Listeners are copied into an array so a listener can add or remove listeners while
            // it is being notified.
            ConnectionEventListener[] connectionEventListeners = getConnectionEventListeners();
            if (connectionEventListeners.length > 0) {
                ConnectionEvent connectionEvent = new ConnectionEvent(this);
                for (ConnectionEventListener connectionEventListener : connectionEventListeners) {
                    connectionEventListener.connectionClosed(connectionEvent);
                }
            }
        }

        private void connectionErrorOccurred(SQLException e) {
            if (logger.isTraceEnabled()) {
                logger.trace("Connection error occurred and the pooled connection can no longer be used", e);
            }
            ConnectionEventListener[] connectionEventListeners = getConnectionEventListeners();
            if (connectionEventListeners.length > 0) {
                ConnectionEvent connectionEvent = new ConnectionEvent(this, e);
                for (ConnectionEventListener connectionEventListener : connectionEventListeners) {
                    connectionEventListener.connectionErrorOccurred(connectionEvent);
                }
            }
        }

        private ConnectionEventListener[] getConnectionEventListeners() {
            return connectionEventListeners.toArray(new ConnectionEventListener[connectionEventListeners.size()]);
        }

        private void statementClosed(PreparedStatement statement) {
            // Same snapshot approach as for connection events.
            StatementEventListener[] statementEventListeners = getStatementEventListeners();
            if (statementEventListeners.length > 0) {
                StatementEvent statementEvent = new StatementEvent(this, statement);
                for (StatementEventListener statementEventListener : statementEventListeners) {
                    statementEventListener.statementClosed(statementEvent);
                }
            }
        }

        private StatementEventListener[] getStatementEventListeners() {
            return statementEventListeners.toArray(new StatementEventListener[statementEventListeners.size()]);
        }
    }

    static class PooledConnectionHandler implements RemConnection.ErrorHandler {

        private PooledConnection pooledConnection;

        @Override
        public void connectionErrorOccurred(SQLException e) {
            PooledConnection pooledConnection = getPooledConnection();
            // Null until the PooledConnection constructor binds it; errors raised before then are
            // dropped.
            if (pooledConnection != null) {
                pooledConnection.connectionErrorOccurred(e);
            }
        }

        public PooledConnection getPooledConnection() {
            return pooledConnection;
        }

        public void setPooledConnection(PooledConnection pooledConnection) {
            this.pooledConnection = pooledConnection;
        }
    }

    static class ConnectionHandle extends Handle<Connection> {

        private static final Collection<Method> CHECK_OPEN_METHODS = createCheckOpenMethods();

        private static final String SIMPLE_NAME = "Connection";

        private static final String CREATE_STATEMENT = "createStatement";
        private static final String PREPARE_STATEMENT = "prepareStatement";
        private static final String PREPARE_CALL = "prepareCall";

        private final ConnectionKey connectionKey;
        private final StatementHelper statementHelper;

        private static Collection<Method> createCheckOpenMethods() {
            Collection<Method> checkOpenMethods = new HashSet<Method>();
            // Both interfaces are scanned so the set holds the Method object the proxy passes,
            // whether it is declared on the JDBC interface or on the driver's own. close, isClosed
            // and isValid are left out so they still work after close.
            for (Class type : new Class[] { java.sql.Connection.class, com.bridarix.jdbc.Connection.class }) {
                Method[] methods = type.getMethods();
                for (Method method : methods) {
                    String methodName = method.getName();
                    switch (methodName) {
                    case CLOSE:
                    case IS_CLOSED:
                    case IS_VALID:
                        break;
                    default:
                        checkOpenMethods.add(method);
                        break;
                    }
                }
            }
            return Collections.unmodifiableCollection(checkOpenMethods);
        }

        public ConnectionHandle(ConnectionHelper connectionHelper, Callable closeCallback, Logger logger) {
            super(SIMPLE_NAME, connectionHelper.getConnection(), closeCallback, logger);
            connectionKey = connectionHelper.getConnectionKey();
            statementHelper = connectionHelper.getStatementHelper();
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // A closed handle rejects every method except close, isClosed and isValid.
            checkOpen(method);

            Object result;
            String methodName = method.getName();
            switch (methodName) {
            // Statement factories are intercepted so each statement is tracked for release when
            // the connection is returned, and so its proxy reports this connection proxy from
            // getConnection.
            case CREATE_STATEMENT:
            case PREPARE_STATEMENT:
            case PREPARE_CALL:
                result = createStatement(method, args);
                break;
            default:
                result = super.invoke(proxy, method, args);
                break;
            }
            return result;
        }

        @Override
        protected Collection<Method> getCheckOpenMethods() {
            return CHECK_OPEN_METHODS;
        }

        private Statement createStatement(Method method, Object[] args) throws Throwable {
            StatementKey statementKey = getStatementKey(method, args);

            // create a statement either from pool or not
            ObjectPool<StatementKey, Statement, StatementHelper> statementPool = statementHelper.getStatementPool();
            final Statement statement;
            // Poolable statements come from the statement pool. Others are created by calling the
            // same method on the physical connection.
            if (statementHelper.isPoolable(statementKey)) {
                statement = statementPool.borrowObject(statementKey, statementHelper);
            } else {
                statement = (Statement) invokeMethod(target, method, args);
            }

            // return statement proxy
            StatementHandle statementHandle = new StatementHandle(statementHelper, targetProxy, statementKey,
                    statement, new Callable() {
                        @Override
                        public void call() throws Exception {
                            // close ResultSets associated with statement
                            statementHelper.closeResultSets(statement);

                            // return (or close if not in pool) this statement
                            statementHelper.returnOrCloseStatement(statement);
                        }
                    }, logger);

            // Tracked so that closing or passivating the connection can release it. The close
            // callback above closes the statement's result sets before returning or closing it.
            statementHelper.addStatement(statement, statementHandle);
            // The proxy implements the interface for the statement type, so prepared and callable
            // proxies can be cast to PreparedStatement or CallableStatement.
            return createStatementProxy(statementKey.getStatementType().getStatementClass(), statementHandle);
        }

        private StatementKey getStatementKey(Method method, Object[] args) {
            StatementKey statementKey = null;
            String methodName = method.getName();
            switch (methodName) {
            case CREATE_STATEMENT:
                statementKey = getStatementKey(args);
                break;
            case PREPARE_STATEMENT:
                statementKey = getPreparedStatementKey(method, args);
                break;
            case PREPARE_CALL:
                statementKey = getCallableStatementKey(args);
                break;
            }
            return statementKey;
        }

        private StatementKey getStatementKey(Object[] args) {
            StatementKey statementKey = null;

            // Argument counts 0, 2 and 3 match the createStatement overloads; any other count
            // leaves the key null.
            final int argsCount = (args != null) ? args.length : 0;
            if (argsCount == 0) {
                statementKey = new StatementKey(connectionKey, target);
            } else if (argsCount == 2) {
                statementKey = new StatementKey(connectionKey, target, ((Integer) args[0]).intValue(),
                        ((Integer) args[1]).intValue());
            } else if (argsCount == 3) {
                statementKey = new StatementKey(connectionKey, target, ((Integer) args[0]).intValue(),
                        ((Integer) args[1]).intValue(), ((Integer) args[2]).intValue());
            }

            return statementKey;
        }

        private StatementKey getPreparedStatementKey(Method method, Object[] args) {
            StatementKey statementKey = null;

            final int argsCount = (args != null) ? args.length : 0;
            if (argsCount == 1) {
                statementKey = new StatementKey(connectionKey, target,
                        StatementKey.StatementType.PREPARED_STATEMENT, (String) args[0]);
            } else if (argsCount == 2) {
                Class<?> secondParameterType = method.getParameterTypes()[1];
                if (int.class.equals(secondParameterType)) {
                    statementKey = new StatementKey(connectionKey, target,
                            StatementKey.StatementType.PREPARED_STATEMENT, (String) args[0],
                            ((Integer) args[1]).intValue());
                } else if (int[].class.equals(secondParameterType)) {
                    statementKey = new StatementKey(connectionKey, target,
                            StatementKey.StatementType.PREPARED_STATEMENT, (String) args[0], (int[]) args[1]);
                } else if (String[].class.equals(secondParameterType)) {
                    statementKey = new StatementKey(connectionKey, target,
                            StatementKey.StatementType.PREPARED_STATEMENT, (String) args[0], (String[]) args[1]);
                }
            } else if (argsCount == 3) {
                // Three arguments are SQL, type and concurrency; four add holdability.
                statementKey = new StatementKey(connectionKey, target,
                        StatementKey.StatementType.PREPARED_STATEMENT, (String) args[0], ((Integer) args[1])
                                .intValue(), ((Integer) args[2]).intValue());
            } else if (argsCount == 4) {
                statementKey = new StatementKey(connectionKey, target,
                        StatementKey.StatementType.PREPARED_STATEMENT, (String) args[0], ((Integer) args[1])
                                .intValue(), ((Integer) args[2]).intValue(), ((Integer) args[3]).intValue());
            }

            return statementKey;
        }

        private StatementKey getCallableStatementKey(Object[] args) {
            StatementKey statementKey = null;

            final int argsCount = (args != null) ? args.length : 0;
            // prepareCall has overloads with 1, 3 and 4 arguments only.
            if (argsCount == 1) {
                statementKey = new StatementKey(connectionKey, target,
                        StatementKey.StatementType.CALLABLE_STATEMENT, (String) args[0]);
            } else if (argsCount == 3) {
                statementKey = new StatementKey(connectionKey, target,
                        StatementKey.StatementType.CALLABLE_STATEMENT, (String) args[0], ((Integer) args[1])
                                .intValue(), ((Integer) args[2]).intValue());
            } else if (argsCount == 4) {
                statementKey = new StatementKey(connectionKey, target,
                        StatementKey.StatementType.CALLABLE_STATEMENT, (String) args[0], ((Integer) args[1])
                                .intValue(), ((Integer) args[2]).intValue(), ((Integer) args[3]).intValue());
            }

            return statementKey;
        }
    }

    static class StatementHandle extends Handle<Statement> {

        private static final Collection<Method> CHECK_OPEN_METHODS = createCheckOpenMethods();

        private static final String STATEMENT = "Statement";
        private static final String PREPARED_STATEMENT = "PreparedStatement";
        private static final String CALLABLE_STATEMENT = "CallableStatement";

        private static final String IS_POOLABLE = "isPoolable";
        private static final String SET_POOLABLE = "setPoolable";
        private static final String GET_CONNECTION = "getConnection";

        private final Connection connectionProxy;
        private final StatementKey statementKey;

        private ResultSet resultSet;
        private boolean poolable;

        private static Collection<Method> createCheckOpenMethods() {
            Collection<Method> checkOpenMethods = new HashSet<Method>();
            for (Class type : new Class[] { Statement.class, PreparedStatement.class, CallableStatement.class }) {
                Method[] methods = type.getMethods();
                for (Method method : methods) {
                    String methodName = method.getName();
                    switch (methodName) {
                    case CLOSE:
                    case IS_CLOSED:
                    case IS_VALID:
                        break;
                    default:
                        checkOpenMethods.add(method);
                        break;
                    }
                }
            }
            return Collections.unmodifiableCollection(checkOpenMethods);
        }

        public StatementHandle(StatementHelper statementHelper, Connection connectionProxy,
                StatementKey statementKey, Statement statement, Callable closeCallback, Logger logger) {
            super(getName(statement), statement, closeCallback, logger);
            this.connectionProxy = connectionProxy;
            this.statementKey = statementKey;
            // Starts from the helper's verdict. setPoolable on the proxy changes only this flag
            // and never reaches the physical statement.
            this.poolable = statementHelper.isPoolable(statementKey);
        }

        private static String getName(Statement statement) {
            String name;
            if (statement instanceof CallableStatement) {
                name = CALLABLE_STATEMENT;
            } else if (statement instanceof PreparedStatement) {
                name = PREPARED_STATEMENT;
            } else {
                name = STATEMENT;
            }
            return name;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object result = null;
            checkOpen(method);

            String methodName = method.getName();
            switch (methodName) {
            case IS_POOLABLE:
                result = isPoolable();
                break;
            case SET_POOLABLE:
                setPoolable((Boolean) args[0]);
                break;
            case GET_CONNECTION:
                // Returns the connection proxy, so callers never get hold of the physical
                // connection.
                result = connectionProxy;
                break;
            default:
                Class<?> returnType = method.getReturnType();
                // Methods returning a ResultSet, such as executeQuery or getGeneratedKeys, are
                // wrapped so that ResultSet.getStatement gives back this statement proxy. The
                // resultSet field keeps only the latest one.
                if (returnType.equals(ResultSet.class)) {
                    resultSet = (ResultSet) invokeMethod(target, method, args);
                    result = createResultSetProxy(targetProxy, resultSet, logger);
                    break;
                }

                result = super.invoke(proxy, method, args);
                break;
            }
            return result;
        }

        @Override
        protected Collection<Method> getCheckOpenMethods() {
            return CHECK_OPEN_METHODS;
        }

        private boolean isPoolable() {
            return poolable;
        }

        private void setPoolable(boolean poolable) {
            this.poolable = poolable;
        }

        private StatementKey getStatementKey() {
            return statementKey;
        }
    }

    static class ResultSetHandle extends Handle<ResultSet> {

        private static final String GET_STATEMENT = "getStatement";

        private static final String NAME = "ResultSet";

        private final Statement statementProxy;

        /**
         * Result sets declare no check-open methods, so after close every call other than close
         * and isClosed still reaches the target.
         */
        public ResultSetHandle(Statement statementProxy, ResultSet resultSet, Logger logger) {
            super(NAME, resultSet, new Callable() {
                @Override
                public void call() throws Exception {
                    RemSQLUtils.close(resultSet, logger);
                }
            }, logger);
            this.statementProxy = statementProxy;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object result;

            String methodName = method.getName();
            switch (methodName) {
            case GET_STATEMENT:
                result = statementProxy;
                break;
            default:
                result = super.invoke(proxy, method, args);
                break;
            }
            return result;
        }
    }

    /* default */ static abstract class Handle<T> implements InvocationHandler {

        protected static final String CLOSE = "close";
        protected static final String IS_CLOSED = "isClosed";
        protected static final String IS_VALID = "isValid";

        protected static final String EQUALS = "equals";

        protected String name;

        protected T target;
        protected Callable closeCallback;
        protected Logger logger;

        protected T targetProxy;

        private boolean closed;

        protected Handle(T target, Callable closeCallback, Logger logger) {
            this.target = target;
            this.closeCallback = closeCallback;
            this.logger = logger;
        }

        protected Handle(String name, T target, Callable closeCallback, Logger logger) {
            this.name = name;
            this.target = target;
            this.closeCallback = closeCallback;
            this.logger = logger;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object result = null;
            checkOpen(method);

            String methodName = method.getName();
            switch (methodName) {
            case CLOSE:
                close();
                break;
            case IS_CLOSED:
                result = isClosed();
                break;
            case IS_VALID:
                // A negative timeout is rejected, and a closed handle answers false without
                // touching the target.
                if ((Integer) args[0] < 0) {
                    throw new SQLException("Timeout value should be 0 or positive");
                }
                result = isClosed() ? false : invokeMethod(getTarget(), method, args);
                break;
            case EQUALS:
                // compare against the target of the other proxy rather than the proxy itself
                Object arg = args[0];
                // Example: proxyA.equals(proxyB) compares the two physical objects. hashCode is
                // not intercepted, so it also comes from the target, which keeps the two
                // consistent.
                InvocationHandler handler;
                if (arg != null && Proxy.isProxyClass(arg.getClass())
                        && (handler = Proxy.getInvocationHandler(arg)) instanceof Handle) {
                    result = invokeMethod(getTarget(), method, new Object[] { ((Handle) handler).getTarget() });
                } else {
                    result = invokeMethod(getTarget(), method, args);
                }
                break;
            default:
                result = invokeMethod(getTarget(), method, args);
                break;
            }
            return result;
        }

        protected void checkOpen(Method method) throws Exception {
            // throw an exception if detect invocation on closed resource
            if (isClosed() && getCheckOpenMethods().contains(method)) {
                throw new SQLException(String.format("%s is already closed", getName()));
            }
        }

        protected Collection<Method> getCheckOpenMethods() {
            return Collections.emptySet();
        }

        protected String getName() {
            return name;
        }

        protected void close() throws Exception {
            if (isClosed()) {
                return;
            }
            // Set before the callback, so a re-entrant close returns early and the handle stays
            // closed even if the callback throws.
            closed = true;
            closeCallback.call();
        }

        public static Object invokeMethod(Object object, Method method, Object[] args) throws Throwable {
            // Unwrapping is needed because an InvocationTargetException escaping the proxy would
            // reach callers as UndeclaredThrowableException instead of the driver's SQLException.
            try {
                return method.invoke(object, args);
            } catch (InvocationTargetException e) {
                // unwrap the target exception
                throw e.getTargetException();
            }
        }

        public boolean isClosed() {
            // A handle without a target counts as closed.
            return target == null || closed;
        }

        public void setClosed(boolean closed) {
            this.closed = closed;
        }

        public T getTarget() {
            return target;
        }

        public void setTarget(T target) {
            this.target = target;
        }

        public void setTargetProxy(T targetProxy) {
            this.targetProxy = targetProxy;
        }

        public Logger getLogger() {
            return logger;
        }

        public void setLogger(Logger logger) {
            this.logger = logger;
        }
    }

    /**
     * Set the JDBC URL for this {@code DataSource}.
     * 
     * @param url JDBC URL for this {@code DataSource}
     */
    public void setUrl(String url) {
        checkInitialized();
        if (url == null) {
            // Null is rejected. The driver is resolved immediately, so an unsupported URL fails
            // here rather than on the first connect.
            throw new IllegalArgumentException(String.format("The %s must not be empty", PROP_URL));
        }
        this.url = url;
        properties.setProperty(PROP_URL, url);
        // find right driver for the url
        driver = getDriver(this.url);
    }

    /**
     * Set the delimiter used when enumerating a list of broker addresses in the URL.
     * 
     * @param urlDelimiter host address delimiter used in connection URL
     */
    public void setUrlDelimiter(String urlDelimiter) {
        checkInitialized();
        this.urlDelimiter = urlDelimiter;
        properties.setProperty(PROP_URLDELIMITER, urlDelimiter);
    }

    /**
     * Set the default database user name used when establishing connections.
     * 
     * @param user the default user name
     */
    public void setUser(String user) {
        checkInitialized();
        this.user = user;
        // Properties rejects null values, so passing null throws NullPointerException after the
        // field has already been assigned.
        properties.setProperty(PROP_USER, user);
    }

    /**
     * Set the default database user name used when establishing connections (alternate for setUser).
     * 
     * @param username the default user name
     */
    public void setUsername(String username) {
        checkInitialized();
        this.user = username;
        properties.setProperty(PROP_USERNAME, username);
    }

    /**
     * Set the database user's password.
     * 
     * @param password the database user's password
     */
    public void setPassword(String password) {
        checkInitialized();
        this.password = password;
        properties.setProperty(PROP_PASSWORD, password);
    }

    /**
     * Set the database schema.
     * 
     * @param schema the database schema
     */
    public void setSchema(String schema) {
        checkInitialized();
        setDefaultSchema(schema);
    }

    /**
     * Set the database schema (alternate for setSchema).
     * 
     * @param schema the database schema
     */
    public void setDefaultSchema(String schema) {
        checkInitialized();
        this.schema = schema;
        properties.setProperty(PROP_SCHEMA, schema);
    }

    /**
     * Set the preferred SQLEngine implementation.
     * 
     * @param engine the SQLEngine to be configured
     */
    public void setSQLEngine(String engine) {
        checkInitialized();
        this.sqlEngine = engine;
        properties.setProperty(PROP_SQL_ENGINE, engine);
    }

    /**
     * Set the value of the defaultReadOnly property. If defaultReadOnly is true, each new connection will be put into
     * read-only state.
     * 
     * @param defaultReadOnly defaultReadOnly property value
     */
    public void setDefaultReadOnly(Boolean defaultReadOnly) {
        checkInitialized();
        this.defaultReadOnly = defaultReadOnly;
        // A null value is stored as the text null.
        properties.setProperty(PROP_DEFAULTREADONLY, String.valueOf(defaultReadOnly));
    }

    /**
     * Set the value of the defaultAutoCommit property. If defaultAutoCommit is true, each new connection will be set to
     * autocommit (overriding the default JDBC driver setting).
     * 
     * @param defaultAutoCommit defaultAutoCommit property value
     */
    public void setDefaultAutoCommit(Boolean defaultAutoCommit) {
        checkInitialized();
        // Only the field changes; the properties, and so toString, keep their earlier value.
        this.defaultAutoCommit = defaultAutoCommit;
    }

    /**
     * Set the value of the initialSize property. The connection pool will create this number of connections when it
     * starts.
     * 
     * @param initialSize number of connections for the connection pool to create
     */
    public void setInitialSize(long initialSize) {
        checkInitialized();
        assertNonNegative(PROP_INITIALSIZE, initialSize);
        // Only updates the configuration; connections are created on the first getConnection.
        properties.setProperty(PROP_INITIALSIZE, String.valueOf(initialSize));
        updateObjectPoolConfig(connectionPool.getObjectPoolConfig());
    }

    /**
     * Set the value of the maxActive property. The connection pool will limit the number of connections it is willing
     * to manage at this value.
     * 
     * @param maxActive max number of connections for the connection pool to contain
     */
    public void setMaxActive(long maxActive) {
        checkInitialized();
        properties.setProperty(PROP_MAXACTIVE, String.valueOf(maxActive));
        updateObjectPoolConfig(connectionPool.getObjectPoolConfig());
        // Called after the config holds the new limit.
        connectionPool.initializeActiveCounter();
    }

    /**
     * Set the value of the maxIdle property. The connection pool will limit the number of idle connections it is willing
     * to retain at this value.
     * 
     * @param maxIdle max number of connections for the connection pool to retain idle
     */
    public void setMaxIdle(long maxIdle) {
        checkInitialized();
        properties.setProperty(PROP_MAXIDLE, String.valueOf(maxIdle));
        updateObjectPoolConfig(connectionPool.getObjectPoolConfig());
    }

    /**
     * Set the value of the minIdle property. The connection pool will attempt to create enough new physical connections
     * to maintain at least this number of idle connections.
     * 
     * @param minIdle number of connections for the connection pool to maintain
     */
    public void setMinIdle(long minIdle) {
        checkInitialized();
        properties.setProperty(PROP_MINIDLE, String.valueOf(minIdle));
        updateObjectPoolConfig(connectionPool.getObjectPoolConfig());
    }

    /**
     * Set the value of the maxWait property. The connection pool will wait this long before giving up/timing out on the
     * borrow of new connections.
     * 
     * @param maxWait the number of milliseconds to wait
     */
    public void setMaxWait(long maxWait) {
        checkInitialized();
        properties.setProperty(PROP_MAXWAIT, String.valueOf(maxWait));
        updateObjectPoolConfig(connectionPool.getObjectPoolConfig());
    }

    /**
     * Set the value of the maxAge property. The connections managed by the connection pool will be 'aged-out' (ie.
     * closed) when this time is exceeded.
     * 
     * @param maxAge the number of milliseconds to maintain the connection for
     */
    public void setMaxAge(long maxAge) {
        checkInitialized();
        properties.setProperty(PROP_MAXAGE, String.valueOf(maxAge));
        updateObjectPoolConfig(connectionPool.getObjectPoolConfig());
    }

    /**
     * Set the maxStatementsPerConnection property. Statement caching is not supported, so a positive value only causes
     * a warning to be logged.
     * 
     * @param maxStatementsPerConnection the maximum number of statements to retain per connection
     */
    public void setMaxStatementsPerConnection(long maxStatementsPerConnection) {
        checkInitialized();
        properties
                .setProperty(PROP_MAXSTATEMENTSPERCONNECTION, String.valueOf(maxStatementsPerConnection));
        updateObjectPoolConfig(connectionPool.getObjectPoolConfig());

        // recreate statement pool
        statementPool = createStatementPool();

        if (logger != null) { // logger is lazily initialized
            warnIfStatementCacheEnabled();
        }
    }

    /**
     * Set the indication of whether objects will be validated before being returned to the pool. If this property is
     * true, the validationQuery must be non-null.
     * 
     * @param testOnReturn indication of whether objects will be validated before being returned to the pool
     */
    public void setTestOnReturn(boolean testOnReturn) {
        checkInitialized();
        properties.setProperty(PROP_TESTONRETURN, String.valueOf(testOnReturn));
        updateObjectPoolConfig(connectionPool.getObjectPoolConfig());
    }

    /**
     * Set the indication of whether objects will be validated before being borrowed from the pool. If this property is
     * true, the validationQuery must be non-null.
     * 
     * @param testOnBorrow indication of whether objects will be validated before being borrowed from the pool
     */
    public void setTestOnBorrow(boolean testOnBorrow) {
        checkInitialized();
        properties.setProperty(PROP_TESTONBORROW, String.valueOf(testOnBorrow));
        updateObjectPoolConfig(connectionPool.getObjectPoolConfig());
    }

    /**
     * Set the indication of whether objects will be validated by the idle object evictor (if any).
     * 
     * @param testWhileIdle indication of whether objects will be validated by the idle object evictor
     */
    public void setTestWhileIdle(boolean testWhileIdle) {
        checkInitialized();
        properties.setProperty(PROP_TESTWHILEIDLE, String.valueOf(testWhileIdle));
        updateObjectPoolConfig(connectionPool.getObjectPoolConfig());
    }

    /**
     * Set the SQL query that will be used to test validity of the connection.
     * 
     * @param validationQuery the SQL query used for validation
     */
    public void setValidationQuery(String validationQuery) {
        checkInitialized();
        // Only stored here. The query takes effect when the connection factory is built during
        // initialization.
        properties.setProperty(PROP_VALIDATIONQUERY, validationQuery);
        updateObjectPoolConfig(connectionPool.getObjectPoolConfig());
    }

    /**
     * Set the connection validation interval.
     * 
     * @param validationInterval the validation interval
     */
    public void setValidationInterval(long validationInterval) {
        checkInitialized();
        properties.setProperty(PROP_VALIDATIONINTERVAL, String.valueOf(validationInterval));
        updateObjectPoolConfig(connectionPool.getObjectPoolConfig());
    }

    /**
     * Set the number of milliseconds to sleep between runs of the idle object evictor thread.
     * 
     * @param timeBetweenEvictionRunsMillis the number of milliseconds between evictor runs
     */
    public void setTimeBetweenEvictionRunsMillis(long timeBetweenEvictionRunsMillis) {
        checkInitialized();
        properties.setProperty(PROP_IDLEVALIDATIONINTERVAL, String.valueOf(timeBetweenEvictionRunsMillis));
        // The eviction task is started only after the config holds the new interval. The cast
        // requires the connection pool to be a DefaultObjectPool.
        updateObjectPoolConfig(connectionPool.getObjectPoolConfig());
        ((DefaultObjectPool) connectionPool).initEvictionTaskIfNeeded();
    }

    private void checkInitialized() {
        // Once set, the flag is never cleared, so the configuration is frozen for the life of the
        // data source.
        if (initialized) {
            throw new IllegalStateException("DataSource properties cannot be changed once initialized.");
        }
    }

    /**
     * Recreate the string containing the datasource configuration information that this associated with this datasource
     * in a readable format.
     */
    @Override
    public String toString() {
        StringBuilder dataSourceConfig = new StringBuilder();
        dataSourceConfig.append("DataSource Configuration:");

        // propertyNames also includes defaults of the Properties object, and the order is
        // unspecified.
        Enumeration<String> enums = (Enumeration<String>) properties.propertyNames();
        while (enums.hasMoreElements()) {
            String key = enums.nextElement();
            if (!key.equals(PROP_PASSWORD)) {
                dataSourceConfig.append(" ").append(key).append("=").append(properties.getProperty(key));
            }
        }
        return dataSourceConfig.toString();
    }

    /**
     * A void callback that may throw checked exceptions, used for the close action of each handle.
     */
    interface Callable {
        public void call() throws Exception;
    }
}
