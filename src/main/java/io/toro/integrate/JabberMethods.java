package io.toro.integrate;

import groovy.lang.Closure;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.esbpackage.model.Endpoint;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.jabber.JabberConnectionManager;
import io.toro.integrate.core.jabber.model.JabberConnection;

import java.io.IOException;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Provides various methods for interacting with the Jabber service
 */
public final class JabberMethods {

    /**
     * Static so the static script-facing methods can reach the manager. It stays null until the
     * container constructs this class, and every connection lookup below depends on that having
     * happened.
     */
    private static JabberConnectionManager jabberConnectionManager;

    @Autowired
    JabberMethods( JabberConnectionManager esbJabberConnectionManager ) {
        // Each constructed instance overwrites the shared field, so the most recently injected
        // manager is the one all static methods use.
        jabberConnectionManager = esbJabberConnectionManager;
    }

    /**
     * Returns the jabber connection created by an endpoint
     * @param endpointName  name of the endpoint
     * @return Jabber connection
     * @throws ToroException if the endpoint or its connection is not found, or the endpoint is not started
     */
    private static JabberConnection getJabberConnection( String endpointName ) throws ToroException {
        // Endpoint names are resolved only within the package returned here, so the same name in
        // another package is never found.
        ESBPackage esbPackage = GroovyMethods.getPackage();
        Endpoint ep = esbPackage.getEndpoint( endpointName );

        // The checks run in order (exists, started, has a connection), so each failure gets its
        // own message instead of a later null dereference.
        if ( ep == null ) {
            throw new ToroException( "Endpoint not found in Integrate package" );
        }

        if ( !ep.isStarted() ) {
            throw new ToroException( "Endpoint not started. Please start the jabber endpoint" );
        }

        // A started endpoint can still have no registered connection. This null check turns that
        // case into a ToroException.
        final JabberConnection connection = jabberConnectionManager.getConnection( ep );
        if ( connection == null ) {
            throw new ToroException( "Jabber connection not found. Make sure endpoint exist and started." );
        }
        return connection;
    }


    /**
     * Sends a message to the given user
     * @param jid                       Jid(jabber id) of the user
     * @param message                   Message to be sent
     * @param endpointName              name of the endpoint creating the jabber connection
     * @throws ToroException            if exception occurs with the connection
     */
    @GloopComment(
            value = "<p>Send a message to a user. This will reuse the Jabber connection created by the endpoint.</p>\n" +
                            "<p><b>NOTE:</b> Endpoint must be started before using this method </p>\n" +
                            "<p><b>Example usage:</b></p>\n<pre>\n" +
                            "     'endPoint'.sendMessage( 'abcd123', 'this is a sample message' )\n</pre>" )
    public static void sendMessage(
            @GloopParameter("endpoint name in the current package") String endpointName,
            @GloopParameter("jabber id of the receiver") String jid,
            @GloopParameter("The message to send") String message ) throws ToroException {
        // The lookup sits outside the try, so its ToroException reaches the caller unwrapped. Only
        // the SmackException from sending gets wrapped.
        final JabberConnection connection = getJabberConnection( endpointName );
        try {
            connection.sendMessage( jid, message );
        } catch ( SmackException e ) {
            throw new ToroException( e );
        }

    }

    /**
     * Invokes the closure with a chat
     * @param jid           Jid(jabber id) of the user
     * @param closure       Closure to be invoked
     * @param endpointName  name of the endpoint creating the jabber connection
     * @throws ToroException if exception occurs with the connection
     */
    @GloopComment(
            value = "<p>Invoke a closure passing a {@link Chat} created from jabber connection.</p>\n" +
                    "<p><b>NOTE:</b> Endpoint must be started before using this method</p>\n</p><b>Example usage:</b></p>\n<pre>\n" +
                    "     'endpoint'.jabberChat('123') {\n" +
                    "             reply -> 'this is a sample'\n         }\n</pre>" )
    public static void jabberChat(
            @GloopParameter("endpoint name in the current package") String endpointName,
            @GloopParameter("jabber id of the user") String jid,
            @GloopParameter("the closure to invoke") Closure closure) throws ToroException {
        final JabberConnection connection = getJabberConnection( endpointName );
        // A new Chat is created on every call, so no chat state carries over between invocations.
        final Chat chat = ChatManager.getInstanceFor( connection ).createChat( jid );
        try {
            // The closure's return value is discarded. The chat is closed in the finally block
            // even if the closure throws, so the closure must not keep the chat for later use.
            closure.call( chat );
        } finally {
            chat.close();
        }
    }

    /**
     * Sends a group message to the given chatroom
     * @param nickname                    Name of the user in the chatroom
     * @param roomJID                     Jid(jabber id) of the chatroom
     * @param leaveOnFinish               Leaves the chatroom after the message was sent
     * @param message                     Message to send to the chatroom
     * @param endpointName                name of the endpoint creating the jabber connection
     * @throws ToroException              if exception occurs with the connection
     */
    @GloopComment(
            value = "<p>Send group message to a chatroom. This will reuse the Jabber connection created by the endpoint" +
                    ".</p>\n" +
                    "<p><b>NOTE:</b> Endpoint must be started before using this method </p>\n" +
                    "<p><b>Example usage:</b></p>\n<pre>\n" +
                    "     'endpoint'.sendGroupMessage( 'sampleNickname' , 'room1408' , true, ' this a sample message' )\n" +
                    "</pre>" )
    public static void sendGroupMessage(
            @GloopParameter("endpoint name in the current package") String endpointName,
            @GloopParameter("name in the chatroom") String nickname,
            @GloopParameter("jabber id of the chatroom") String roomJID,
            @GloopParameter("Leave chatroom after message delivery") boolean leaveOnFinish,
            @GloopParameter("The message to send") String message) throws ToroException {
        // Passes a null password, for rooms that need none.
        sendGroupMessage( endpointName, nickname, null, roomJID, leaveOnFinish, message );
    }

    /**
     * Sends a group message to the given chatroom
     * @param nickname                    Name of the user in the chatroom
     * @param password                    Password of the chatroom
     * @param roomJID                     Jid(jabber id) of the chatroom
     * @param leaveOnFinish               Leaves the chatroom after the message was sent
     * @param message                     Message to send to the chatroom
     * @param endpointName                name of the endpoint creating the jabber connection
     * @throws ToroException              if exception occurs with the connection
     */
    @GloopComment(
            value = "<p>Send group message to a chatroom. This will reuse the Jabber connection created by the endpoint" +
                    ".</p>\n" +
                    "<p><b>NOTE:</b> Endpoint must be started before using this method</p>\n" +
                    "<p><b>Example usage:</b></p>\n<pre>\n" +
                    "     'endpoint'.sendGroupMessage( 'john' , 'room1408' , true, ' this a sample message' )\n" +
                    "</pre>" )
    public static void sendGroupMessage(
            @GloopParameter("endpoint name in the current package") String endpointName,
            @GloopParameter("name in the chatroom") String nickname,
            @GloopParameter("password of the chatroom") String password,
            @GloopParameter("jabber id of the chatroom") String roomJID,
            @GloopParameter("Leave chatroom after message delivery") boolean leaveOnFinish,
            @GloopParameter("The message to send") String message) throws ToroException {
        final JabberConnection connection = getJabberConnection( endpointName );
        final MultiUserChat chat = MultiUserChatManager.getInstanceFor( connection ).getMultiUserChat(
                roomJID );
        try {
            // Join must come first; if joining throws, the message is never sent.
            chat.join( nickname, password );
            chat.sendMessage( message );
        } catch ( SmackException | XMPPException.XMPPErrorException e ) {
            throw new ToroException( e );
        } finally {
            // This runs after success and failure alike, so leaveOnFinish is honoured even when
            // join or send failed.
            try {
                if ( leaveOnFinish ) {
                    // A NotConnectedException from leaving is dropped, so it cannot replace the
                    // exception already being thrown or turn a successful send into a failure.
                    // Other exceptions from leave still propagate.
                    chat.leave();
                }
            } catch ( SmackException.NotConnectedException e ) {
            }
        }
    }

    /**
     * Invokes the closure with a group chat
     * @param roomJID             Jid(jabber id) of the chat room
     * @param closure             Closure to invoke
     * @param endpointName        name of the endpoint creating the jabber connection
     * @throws ToroException      if exception occurs with the connection
     */
    @GloopComment(
            value = "<p>Invoke a closure passing a {@link MultiUserChat} created from jabber connection.</p>\n" +
                    "<p><b>NOTE:</b> Endpoint must be started before using this method </p>\n" +
                    "<p><b>Example usage:</b></p>\n<pre>\n" +
                    "     'endpoint'.sendGroupMessage( 'room1408' ) { message ->\n" +
                    "         'this is a sample message'\n     }\n</pre>" )
    public static void jabberGroupchat(
            @GloopParameter("endpoint name in the current package") String endpointName,
            @GloopParameter("jabber id of the chatroom") String roomJID,
            @GloopParameter("the closure to invoke") Closure closure) throws ToroException {
        final JabberConnection connection = getJabberConnection( endpointName );
        // The room is neither joined nor left here. The closure receives the chat as is and
        // handles membership itself.
        final MultiUserChat muc = MultiUserChatManager.getInstanceFor( connection ).getMultiUserChat(
                roomJID );
        closure.call( muc );
    }

    /**
     * Invokes a closure passing a {@link JabberConnection} created from jabber connection
     * @param closure         Closure to invoke
     * @param endpointName    name of the endpoint creating the jabber connection
     * @throws ToroException  if exception occurs with the connection
     */
    @GloopComment(
            value = "<p>Invoke a closure passing a {@link JabberConnection} created from jabber connection.</p>" +
                    " <p><b>WARNING:</b>\nAvoid disconnecting the connection. To properly disconnect connection please" +
                    " stop the endpoint. <p>If connection\n" +
                    "is closed this attempts to reconnect the connection.</p> <p><b>NOTE:</b> Endpoint must be started" +
                    " to use jabber\n" +
                    "connection</br> <p><b>Example usage:</b></p>\n<pre>\n" +
                    "     'endpoint'.jabber( ) { message ->\n" +
                    "         'this is a sample message'\n" +
                    "     }\n" +
                    "</pre>" )
    public static void jabber(
            @GloopParameter("endpoint name in the current package") String endpointName,
            @GloopParameter("The closure to execute, with the JabberConnection being passed in")
                Closure closure) throws ToroException {
        // The closure runs on the shared connection the endpoint owns, so anything it changes is
        // visible to every other user of that endpoint.
        final JabberConnection connection = getJabberConnection( endpointName );
        closure.call( connection );
        // Reconnects only if the closure returned normally. If the closure throws, a connection it
        // closed stays closed.
        if ( !connection.isConnected() ) {
            try {
                // The closed stream's reader must end first, or what it still reads closes the new stream.
                String reader = "Smack Packet Reader (" + connection.getConnectionCounter() + ")";
                for ( Thread thread : Thread.getAllStackTraces().keySet() ) {
                    if ( thread.getName().equals( reader ) ) {
                        thread.join();
                    }
                }
                // Connection failures on reconnect are wrapped, so callers see only ToroException.
                connection.connect();
            } catch ( SmackException | IOException | XMPPException | InterruptedException e ) {
                throw new ToroException( e );
            }
        }
    }

    /**
     * Creates a jabber connection
     * @param name            Name of the connection
     * @param configuration   Map containing the configuration for the connection
     * @param closure         Closure to invoke
     * @return {@link JabberConnection} connection
     * @throws ToroException  if exception occurs with the connection
     */
    @GloopParameter("{@link JabberConnection}")
    @GloopComment(
            value = "<p>Creates a jabber connection based on the map configuration</p>\n" +
                    "<p><b>Example usage:</b></p>\n" +
                    "<pre>\n" +
                    "     Map configuration = [ serviceName : 'sampleService' , username: 'toro', password: 'toro']\n" +
                    "     def jabberConnection = 'example'.createJabberConnection(  configuration ) {\n" +
                    "         message -> 'this is a sample'\n" +
                    "     }\n" +
                    "</pre>" )
    public static JabberConnection createJabberConnection(
            @GloopParameter("name of the connection to be created") String name,
            @GloopParameter("configuration for jabber connection") Map configuration,
            @GloopParameter("do more stuff on jabber connection (eg. send a message )")
                Closure closure ) throws ToroException {
        // The new connection is not registered with the manager or any endpoint. The caller owns
        // it and is responsible for connecting and disconnecting it.
        JabberConnection connection = new JabberConnection( name, configuration );
        // The closure is optional. The connection is returned whether or not it ran, and the
        // closure's result is discarded.
        if ( closure != null ) {
            closure.call( connection );
        }
        return connection;
    }

    /**
     * Creates a jabber connection
     * @param name            Name of the connection
     * @param configuration   Map containing the configurations for the jabber connection
     * @return JabberConnection
     * @throws ToroException  Exception on bad configurations
     */
    @GloopParameter("{@link JabberConnection}")
    @GloopComment(
            value = "<p>Creates a jabber connection based on the map configuration</p>\n" +
                    "<p><b>Example usage:</b></p>\n" +
                    "<pre>\n" +
                    "     Map configuration = [ serviceName : 'sampleService' , username: 'toro', password: 'toro']\n" +
                    "     def jabberConnection = 'example'.createJabberConnection( configuration )\n" +
                    "</pre>" )
    public static JabberConnection createJabberConnection(
            @GloopParameter("name of the connection to be created") String name,
            @GloopParameter("configuration for jabber connection") Map configuration ) throws ToroException {
        // Delegates with a null closure, which the overload above skips.
        return createJabberConnection( name, configuration, null );
    }

}
