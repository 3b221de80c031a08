/*
 * Stand-in for the SMS billing service (JSR 120, javax.wireless.messaging), which this project
 * cannot have: no package serves it. Only the members SmsPayCanvas calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
