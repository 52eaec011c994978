/*
 * Stand-in for JSR-120 (Wireless Messaging API), which MicroEmulator 2.0.4
 * lacks and no registry serves: only the members that SmsSender uses.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Unlike JSR-120, it has no receive, listener or addressed newMessage.
 */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
