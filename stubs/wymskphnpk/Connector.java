/*
 * Stand-in for the pay SDK's connector of the SMS billing service, which this project cannot
 * have. open("sms://...") gives a message connection whose send is refused with an IOException,
 * as a send the network refuses would be, so nothing is ever paid. Only a test may set accept to
 * make sends succeed.
 */
package wymskphnpk;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class Connector {
    /**
     * Set only by tests: true makes send() succeed.
     */
    public static boolean accept = false;

    public static Connection open(String name) throws IOException {
        if (!name.startsWith("sms://")) {
            throw new ConnectionNotFoundException(name);
        }
        return new MessageConnection() {
            public Message newMessage(String type) {
                return new TextMessage() {
                    // The address and text are dropped here, unlike a JSR 120 TextMessage, which
                    // keeps them.
                    public void setAddress(String address) {
                    }

                    public void setPayloadText(String text) {
                    }
                };
            }

            public void send(Message message) throws IOException {
                if (!accept) {
                    throw new IOException("send refused");
                }
            }

            public void close() {
            }
        };
    }
}
