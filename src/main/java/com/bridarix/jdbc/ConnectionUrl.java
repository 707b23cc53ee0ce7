package com.bridarix.jdbc;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * A parsed connection URL: {@code <prefix>//host[:port][,host2[:port]...]/database[?property=value[&...]]}.
 * The hosts are split on the {@code url-delimiter} property (default ","); the URL's properties are merged over
 * the caller's.
 */
public class ConnectionUrl {
    /** the property naming the delimiter between the hosts of the URL */
    static final String URL_DELIMITER = "url-delimiter";

    private final String url;
    private final List<String> hosts = new ArrayList<String>();
    private final String database;
    private final Properties properties = new Properties();

    public ConnectionUrl(String prefix, String url, Properties info) {
        this.url = url;
        if (info != null) {
            properties.putAll(info);
        }
        // The URL must start with the prefix followed by "//". The rest of the URL is then read
        // after these two slashes.
        if (!url.startsWith(prefix + "//")) {
            throw new IllegalArgumentException("Invalid URL " + url + ", expected " + prefix + "//host[:port]/database");
        }
        String rest = url.substring(prefix.length() + 2);
        int query = rest.indexOf('?');
        if (query >= 0) {
            for (String pair : rest.substring(query + 1).split("&")) {
                // Pairs with no '=' or an empty name are skipped. The first '=' splits a pair, so
                // "a=b=c" sets a to "b=c". Values are not decoded.
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    // The caller's properties were copied in first, so URL values replace them.
                    properties.setProperty(pair.substring(0, equals), pair.substring(equals + 1));
                }
            }
            rest = rest.substring(0, query);
        }
        int slash = rest.indexOf('/');
        // Without a slash the database is "". Everything after the first slash, more slashes
        // included, is the database.
        database = slash < 0 ? "" : rest.substring(slash + 1);
        // The delimiter can come from the URL's own query, because the query is read before the
        // hosts.
        String delimiter = properties.getProperty(URL_DELIMITER, ",");
        // Pattern.quote makes the delimiter match literally, so "|" or "." work. Empty pieces are
        // dropped, so "a,,b" gives a and b.
        for (String host : (slash < 0 ? rest : rest.substring(0, slash)).split(Pattern.quote(delimiter))) {
            if (host.length() > 0) {
                hosts.add(host);
            }
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * @return the brokers (or engines, with direct=true) to try in turn, each "host" or "host:port"
     */
    public List<String> getHosts() {
        return hosts;
    }

    public String getDatabase() {
        return database;
    }

    /**
     * @return the caller's properties with the URL's merged over them
     */
    public Properties getProperties() {
        return properties;
    }
}
