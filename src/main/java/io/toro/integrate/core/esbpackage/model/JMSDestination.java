package io.toro.integrate.core.esbpackage.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A JMS destination a package declares.
 */
@XStreamAlias("jms-destination")
public class JMSDestination {
}
