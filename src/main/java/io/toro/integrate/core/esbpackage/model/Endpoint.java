/*
 * Holds one endpoint's settings for XML mapping by XStream and JAXB. Name, type and enabled are
 * written as attributes, and properties as a nested map kept in insertion order. The started flag
 * and the owning package are left out of both mappings and exist only in memory.
 */
package io.toro.integrate.core.esbpackage.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * An endpoint as stored in its package's package.xml. Whether it is started is not stored.
 */
@XStreamAlias("endpoint")
@XmlAccessorType(XmlAccessType.FIELD)
public class Endpoint {

    @XStreamAsAttribute
    private String name;

    @XStreamAsAttribute
    private String type;

    /**
     * A newly built endpoint counts as enabled until setEnabled(false) is called.
     */
    @XStreamAsAttribute
    private boolean enabled = true;

    private Map<String, String> properties = new LinkedHashMap<>();

    @XmlTransient
    @XStreamOmitField
    private transient boolean started;

    /**
     * Back-reference to the owning package. It is never written out, so getPackage returns null
     * until setPackage is called again.
     */
    @XmlTransient
    @XStreamOmitField
    private transient ESBPackage esbPackage;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Map<String, String> getProperties() {
        // The map can be null after setProperties(null). An empty map is put in its place, so
        // callers never get null, and the live map is returned.
        if (properties == null) {
            properties = new LinkedHashMap<>();
        }
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public ESBPackage getPackage() {
        return esbPackage;
    }

    public void setPackage(ESBPackage esbPackage) {
        this.esbPackage = esbPackage;
    }
}
