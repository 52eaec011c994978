/*
 * Stand-in for the phone's SMS service: the "sms://" connection that
 * MicroEmulator's Connector looks up. The SMS pays for the full version, so
 * it answers unpaid: send() sends nothing and fails, unless a test's own
 * call to accept(true) lets it pass. It keeps the last address and text
 * handed to it.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private static boolean accepting;
    public static String lastAddress;
    public static String lastText;
    private String address;

    public static void accept(boolean accept) {
        accepting = accept;
    }

    public javax.microedition.io.Connection open(String name) {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            private String text;

            public String getPayloadText() {
                return text;
            }

            public void setPayloadText(String payload) {
                text = payload;
            }
        };
    }

    public void send(Message message) throws IOException {
        lastAddress = address;
        lastText = ((TextMessage) message).getPayloadText();
        if (!accepting) {
            throw new IOException("SMS not sent: no SMS service");
        }
    }

    public void close() {
    }
}
