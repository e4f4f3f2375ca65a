/*
 * Builds one jabber trigger per endpoint through create, which connects and logs in, attaches the
 * chat listeners and hands back a StoppableTrigger whose stop action undoes the registration and
 * disconnects. Incoming chat messages go through answer, which fills a Context under the MESSAGE,
 * CHAT and SENDER keys and sends any non-null result of trigger.fire back on the same chat. The
 * connection manager is the only state shared with other endpoints; an entry is added in create
 * and removed only by the stop action of the trigger that added it.
 */
package io.toro.integrate.core.jabber;

import com.google.common.collect.ImmutableMap;

import io.toro.integrate.GroovyMethods;
import io.toro.integrate.core.endpoint.Endpoint;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.exception.ToroRuntimeException;
import io.toro.integrate.core.jabber.model.JabberConnection;
import io.toro.integrate.endpoint.BaseDeferredTriggerFactory;
import io.toro.integrate.endpoint.Context;
import io.toro.integrate.endpoint.DeferredTrigger;
import io.toro.integrate.endpoint.StoppableTrigger;
import io.toro.integrate.endpoint.Trigger;

import java.io.IOException;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts jabber endpoints: each logs a {@link JabberConnection} in with the endpoint's properties,
 * registers it with the manager under the package on the thread (the one being started), and
 * fires the trigger for each incoming chat message, with the message text, the chat and the
 * sender's JID in the context. What the service returns is sent back as the reply.
 */
public final class JabberTriggerFactory extends BaseDeferredTriggerFactory<Endpoint, Void> {

    public static final String MESSAGE = "message";
    public static final String CHAT = "chat";
    public static final String SENDER = "sender";

    private static final Logger logger = LoggerFactory.getLogger(JabberTriggerFactory.class);

    private final JabberConnectionManager connectionManager;

    public JabberTriggerFactory(JabberConnectionManager connectionManager) {
        super(Endpoint.class);
        this.connectionManager = connectionManager;
    }

    @Override
    public Endpoint.Type getTriggerType() {
        return Endpoint.Type.JABBER;
    }

    @Override
    public Map<String, Class> getContextTypeMap() {
        return ImmutableMap.of(MESSAGE, String.class, CHAT, Chat.class, SENDER, String.class);
    }

    @Override
    public DeferredTrigger<Void> create(Endpoint endpoint, Trigger<Void> trigger) {
        // Declared before the try so the catch can still disconnect it: if the constructor throws
        // it stays null, but if connect or login fails, the half-opened connection is closed
        // before the ToroRuntimeException is thrown.
        JabberConnection connection = null;
        try {
            connection = new JabberConnection(endpoint.name(), endpoint.properties());
            connection.connect();
            connection.login();
        } catch (ToroException | SmackException | IOException | XMPPException e) {
            if (connection != null) {
                connection.disconnect();
            }
            throw new ToroRuntimeException("Unable to connect jabber endpoint '" + endpoint.name() + "': " + e.getMessage(), e);
        }
        // Added only after a successful login; chats this side opened (createdLocally) get no
        // message listener, so the endpoint only answers chats the other party starts.
        ChatManager.getInstanceFor(connection).addChatListener((chat, createdLocally) -> {
            if (!createdLocally) {
                chat.addMessageListener((theChat, message) -> answer(endpoint, trigger, theChat, message));
            }
        });
        ESBPackage esbPackage = GroovyMethods.getPackage();
        String packageName = esbPackage == null ? null : esbPackage.getName();
        // An effectively final copy of connection, which the lambdas need because connection was
        // assigned twice.
        JabberConnection started = connection;
        // False when no package is known or the manager already holds a connection under this
        // package and endpoint name; the stop action then leaves the manager alone, so it cannot
        // remove another trigger's entry.
        boolean registered = packageName != null && connectionManager.register(packageName, endpoint.name(), started);
        return new StoppableTrigger(endpoint.name(), () -> {
            if (registered) {
                connectionManager.unregister(packageName, endpoint.name(), started);
            }
            started.disconnect();
        });
    }

    private static void answer(Endpoint endpoint, Trigger<?> trigger, Chat chat, Message message) {
        // Messages without a body fire nothing and get no reply.
        if (message.getBody() == null) {
            return;
        }
        Context context = Context.create();
        context.put(MESSAGE, message.getBody());
        context.put(CHAT, chat);
        context.put(SENDER, message.getFrom());
        try {
            // Typed Void like the StoppableTrigger, the trigger still gives what the service returns.
            Object reply = trigger.fire(context);
            if (reply != null) {
                chat.sendMessage(reply.toString());
            }
        } catch (RuntimeException | SmackException.NotConnectedException e) {
            logger.warn("Jabber endpoint '{}' could not answer {}", endpoint.name(), message.getFrom(), e);
        }
    }
}
