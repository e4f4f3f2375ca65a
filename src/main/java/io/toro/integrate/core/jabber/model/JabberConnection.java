package io.toro.integrate.core.jabber.model;

import io.toro.integrate.core.exception.ToroException;

import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

/**
 * A Jabber (XMPP) connection over TCP, configured from a map: {@code serviceName} (the XMPP
 * domain), {@code host} (defaults to the service name), {@code port} (5222), {@code username},
 * {@code password}, {@code resource} (defaults to the connection's name) and {@code securityMode}
 * (a Smack {@link SecurityMode} name; TLS is disabled unless asked).
 */
public class JabberConnection extends XMPPTCPConnection {

    /**
     * Builds the connection; it is neither connected nor logged in.
     * @param name          name of the connection, the default resource
     * @param configuration map of the settings above
     * @throws ToroException on a bad configuration
     */
    public JabberConnection(String name, Map configuration) throws ToroException {
        super(configure(name, configuration));
    }

    /**
     * Sends a chat message to the given user.
     * @param jid     Jid(jabber id) of the receiver
     * @param message text to send
     * @throws SmackException.NotConnectedException if the connection is closed
     */
    public void sendMessage(String jid, String message) throws SmackException.NotConnectedException {
        Message stanza = new Message(jid, Message.Type.chat);
        stanza.setBody(message);
        sendStanza(stanza);
    }

    private static XMPPTCPConnectionConfiguration configure(String name, Map configuration) throws ToroException {
        if (configuration == null) {
            throw new ToroException("No configuration for jabber connection " + name);
        }
        String serviceName = get(configuration, "serviceName", null);
        String host = get(configuration, "host", serviceName);
        if (serviceName == null && host == null) {
            throw new ToroException("Jabber connection " + name + " needs a serviceName or a host");
        }
        try {
            XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder()
                    .setServiceName(serviceName == null ? host : serviceName)
                    .setHost(host)
                    .setPort(Integer.parseInt(get(configuration, "port", "5222")))
                    .setResource(get(configuration, "resource", name))
                    .setSecurityMode(SecurityMode.valueOf(get(configuration, "securityMode", "disabled")));
            String username = get(configuration, "username", null);
            if (username != null) {
                builder.setUsernameAndPassword(username, get(configuration, "password", null));
            }
            return builder.build();
        } catch (IllegalArgumentException e) {
            throw new ToroException("Bad configuration of jabber connection " + name + ": " + e.getMessage(), e);
        }
    }

    private static String get(Map configuration, String key, String defaultValue) {
        Object value = configuration.get(key);
        return value == null || value.toString().trim().isEmpty() ? defaultValue : value.toString().trim();
    }
}
