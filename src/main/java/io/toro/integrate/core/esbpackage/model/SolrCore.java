package io.toro.integrate.core.esbpackage.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A Solr core a package declares.
 */
@XStreamAlias("solr-core")
public class SolrCore {
}
