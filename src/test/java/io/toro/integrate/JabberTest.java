/*
 * Runs the Groovy jabber methods of a test package against a local XMPP server and checks what a
 * second account receives. Setup creates the package jabberpkg with two Groovy services and saves
 * two jabber endpoints that share the esb login, plus a scheduler endpoint; only chat and tick are
 * started. A client connection, made through a script, logs in and joins the room as watcher, and
 * its chat and room listeners feed the static inbox and roomInbox queues. Each test runs a script
 * with run and then reads one body from a queue with next, so both queues are cleared before every
 * test.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.*;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import io.toro.integrate.core.endpoint.Endpoint;
import io.toro.integrate.core.endpoint.EndpointImpl;
import io.toro.integrate.core.esbpackage.manager.PackageManager;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.jabber.JabberConnectionManager;
import io.toro.integrate.core.jabber.model.JabberConnection;
import io.toro.integrate.endpoint.EndpointService;
import io.toro.integrate.endpoint.EndpointServiceProvider;

import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

/**
 * Needs the XMPP server of .ci/prosody on localhost (accounts esb and client, rooms at
 * conference.localhost). The package's jabber endpoint 'chat' logs in as esb; the test's own
 * connection logs in as client and queues what it receives.
 */
class JabberTest {

    static final String ROOM = "room@conference.localhost";
    static final BlockingQueue<String> inbox = new LinkedBlockingQueue<>();
    static final BlockingQueue<String> roomInbox = new LinkedBlockingQueue<>();
    static ApplicationContext context;
    static ESBPackage esbPackage;
    static EndpointService endpoints;
    static JabberConnection client;
    static MultiUserChat room;

    @BeforeAll
    static void start() throws Exception {
        context = TestHome.context();
        esbPackage = context.getBean(PackageManager.class).addPackage("jabberpkg", "jabberpkg", "1.0");
        Files.createDirectories(esbPackage.getCodeHome());
        // Echo answers an incoming message with its body and the sender's bare address: for "hi"
        // from client@localhost/resource, the split keeps client@localhost, giving "hi from
        // client@localhost".
        Files.write(esbPackage.getCodeHome().resolve("Echo.groovy"), "\"$message from ${sender.split('/')[0]}\"".getBytes());
        // Tick only has to exist for the scheduler endpoint; with an interval of 3600000 ms (one
        // hour), it is not expected to fire during the tests.
        Files.write(esbPackage.getCodeHome().resolve("Tick.groovy"), "null".getBytes());
        endpoints = context.getBean(EndpointServiceProvider.class).getEndpointService(esbPackage);
        Map<String, String> esb = Map.of("serviceName", "localhost", "username", "esb", "password", "esb", "service", "Echo");
        endpoints.saveEndpoint(new EndpointImpl("chat", Endpoint.Type.JABBER, Endpoint.Status.STOPPED, true, esb));
        // idle has the same settings as chat but is never started, which the error test relies on.
        endpoints.saveEndpoint(new EndpointImpl("idle", Endpoint.Type.JABBER, Endpoint.Status.STOPPED, true, esb));
        endpoints.saveEndpoint(new EndpointImpl("tick", Endpoint.Type.SCHEDULER, Endpoint.Status.STOPPED, true,
                Map.of("interval", "3600000", "service", "Tick")));
        endpoints.startEndpoint("chat");
        endpoints.startEndpoint("tick");

        // The package is set before run so that the string-based jabber methods in the script act
        // within jabberpkg; the connection named 'test' is created directly rather than through an
        // endpoint.
        GroovyMethods.setPackage(esbPackage);
        client = (JabberConnection) run("'test'.createJabberConnection([serviceName: 'localhost', username: 'client', password: 'client'])");
        client.connect().login();
        // Every new chat gets a listener that queues each message body, so one-to-one messages
        // from any account land in inbox.
        ChatManager.getInstanceFor(client).addChatListener((chat, local) ->
                chat.addMessageListener((c, message) -> offer(inbox, message.getBody())));
        room = MultiUserChatManager.getInstanceFor(client).getMultiUserChat(ROOM);
        room.addMessageListener(message -> offer(roomInbox, message.getBody()));
        // Joining as watcher lets the test read the room's occupant list in
        // sendGroupMessageLeavesOrStays.
        room.join("watcher");
    }

    @AfterAll
    static void stop() throws Exception {
        client.disconnect();
        endpoints.stopEndpoint("chat");
        endpoints.stopEndpoint("tick");
    }

    @BeforeEach
    void setUp() {
        // The package is set again before each test so the scripts find the endpoints of
        // jabberpkg, and both queues are emptied so a leftover body cannot satisfy the next
        // assertion.
        GroovyMethods.setPackage(esbPackage);
        inbox.clear();
        roomInbox.clear();
    }

    static Object run(String script) {
        return new GroovyShell(new Binding()).evaluate(script);
    }

    /**
     * Messages without a body are dropped, so the queues hold only text.
     */
    static void offer(BlockingQueue<String> queue, String body) {
        if (body != null) {
            queue.add(body);
        }
    }

    /**
     * Waits up to 60 seconds and returns null on timeout, so a missing message fails the
     * assertEquals instead of blocking.
     */
    static String next(BlockingQueue<String> queue) throws InterruptedException {
        return queue.poll(60, TimeUnit.SECONDS);
    }

    @Test
    void sendMessage() throws Exception {
        run("'chat'.sendMessage('client@localhost', 'hello')");
        assertEquals("hello", next(inbox));
    }

    @Test
    void jabberChat() throws Exception {
        run("'chat'.jabberChat('client@localhost') { it.sendMessage('from a chat') }");
        assertEquals("from a chat", next(inbox));
    }

    @Test
    void sendGroupMessageLeavesOrStays() throws Exception {
        // With true, the nickname bot leaves after sending, so the test waits for ROOM/bot to
        // disappear from the occupants; the false call below stays in the room, and the leave
        // inside jabberGroupchat then removes bot2.
        run("'chat'.sendGroupMessage('bot', '" + ROOM + "', true, 'one')");
        assertEquals("one", next(roomInbox));
        EndpointsTest.waitFor(() -> !room.getOccupants().contains(ROOM + "/bot"));

        run("'chat'.sendGroupMessage('bot2', null, '" + ROOM + "', false, 'two')");
        assertEquals("two", next(roomInbox));
        assertTrue(room.getOccupants().contains(ROOM + "/bot2"));
        run("'chat'.jabberGroupchat('" + ROOM + "') { it.leave() }");
        EndpointsTest.waitFor(() -> !room.getOccupants().contains(ROOM + "/bot2"));
    }

    @Test
    void jabberGroupchat() throws Exception {
        run("'chat'.jabberGroupchat('" + ROOM + "') { it.join('bot3'); it.sendMessage('three'); it.leave() }");
        assertEquals("three", next(roomInbox));
    }

    @Test
    void jabberReconnectsAClosedConnection() throws Exception {
        JabberConnection connection = context.getBean(JabberConnectionManager.class).getConnection(esbPackage.getEndpoint("chat"));
        // The closure gets the managed connection itself and disconnects it; the checks that
        // follow show it is authenticated again afterwards and can still send.
        assertSame(connection, run("def seen; 'chat'.jabber { seen = it; it.disconnect() }; seen"));
        assertTrue(connection.isAuthenticated());
        run("'chat'.sendMessage('client@localhost', 'back')");
        assertEquals("back", next(inbox));
    }

    @Test
    void createJabberConnection() throws Exception {
        // The closure receives the same connection that is returned, and that connection comes
        // back unconnected; without a serviceName the call throws ToroException.
        Object[] made = (Object[]) run("def seen; def c = 'mine'.createJabberConnection([serviceName: 'localhost']) { seen = it }; [c, seen] as Object[]");
        assertSame(made[0], made[1]);
        assertFalse(((JabberConnection) made[0]).isConnected());
        assertThrows(ToroException.class, () -> run("'bad'.createJabberConnection([username: 'esb'])"));
    }

    @Test
    void endpointAnswersThroughItsService() throws Exception {
        client.sendMessage("esb@localhost", "hi");
        assertEquals("hi from client@localhost", next(inbox));
    }

    @Test
    void errorsOfUnknownStoppedAndConnectionlessEndpoints() {
        assertEquals("Endpoint not found in Integrate package",
                assertThrows(ToroException.class, () -> run("'nope'.sendMessage('client@localhost', 'x')")).getMessage());
        assertEquals("Endpoint not started. Please start the jabber endpoint",
                assertThrows(ToroException.class, () -> run("'idle'.sendMessage('client@localhost', 'x')")).getMessage());
        assertEquals("Jabber connection not found. Make sure endpoint exist and started.",
                assertThrows(ToroException.class, () -> run("'tick'.sendMessage('client@localhost', 'x')")).getMessage());
    }
}
