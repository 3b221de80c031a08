/*
 * Stand-in for the SMS billing service (JSR 120, javax.wireless.messaging), which this project
 * cannot have: no package serves it. Only the members SmsPayCanvas calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
