package com.bridarix.impl.metadata;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * @see Metadata
 * 
 * Defines metadata for the list of domain definitions of a schema.
 *
 */
public class Domains extends Metadata {
	public LinkedList<Domain> domains;
	Schema schema;
	Database database;
	
	/**
	 * Creates a domain list object.
	 * 
	 * @param schema The parent of the list.
	 */
	public Domains(Schema schema) {
		this.schema = schema;
		this.database = schema.database;
		domains = new LinkedList<Domain>();
	}

	@Override
	public void delete() {
	}

	@Override
	public void populate() throws SQLException {
		// Queries through the system connection, so the database must be connected.
		PreparedStatement ps = Domain.findDomains(schema.database.systemConnection, schema.schemaName);
		try {
			ResultSet rs = ps.executeQuery();
			while ( rs.next() ) {
				String domainName = rs.getString(1);
				// An existing domain is kept as it is and only marked. Its attributes are not
				// refreshed from the row.
				Domain domain = findDomain(domainName);
				if ( domain == null ) {
					// The constructor reads the current row, so it must run before the next call to
					// next().
					domain = new Domain(schema, rs);
					domains.add(domain);
					this.childAdded(domain);
				}
				domain.mark();
			}
			// Both are closed here because findDomains hands ownership of the statement to the
			// caller; closing the statement also closes the result set when a read fails.
			rs.close();
		} finally {
			ps.close();
		}
	}

	@Override
	public Iterator iterator() {
		return new MetadataIterator(domains);
	}

	/**
	 * Finds a domain by name.
	 * 
	 * @param domainName The name of the domain to be found.
	 * @return the domain metadata.
	 */
	public Domain findDomain(String domainName) {
		for ( Domain domain : domains ) {
			if ( domain.isNamed(domainName) )
				return domain;
		}
		return null;
	}

	@Override
	public void populateAll() throws SQLException {
		populate();
		for ( Domain domain : domains )
			domain.populateAll();
	}

	/**
	 * Returns the name of a domain list.
	 * This name is not stored in a database; it is just used
	 * during navigation.
	 * 
	 * @return The list name.
	 */
	@Override
	public String getName() {
		return "Domains";
	}

	/**
	 * Adds the XML of each domain to the parent tag.
	 * 
	 * @param parent The tag to which the domains are added.
	 */
	@Override
	public void genXML(Tag parent) {
		// Each domain is added straight to the parent, with no wrapping tag.
		for ( Domain domain : this.domains ) 
			domain.genXML(parent);
	}

	/**
	 * Used when loading from XML. Unlike populate, it does not check for an existing domain with
	 * the same name.
	 */
	public void add(Tag child) throws XmlException {
		Domain domain = new Domain(schema, child);
		domains.add(domain);
		this.childAdded(domain);
	}
}
