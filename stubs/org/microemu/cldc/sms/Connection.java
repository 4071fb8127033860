/*
 * Stand-in for the handset's SMS service: MicroEmulator's Connector opens "sms://" addresses
 * through this class. It sends nothing; it prints each message, number and text, to standard
 * output.
 */
package org.microemu.cldc.sms;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection, TextMessage {
    private String address;
    private String text;

    public javax.microedition.io.Connection open(String name) {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return this;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPayloadText(String text) {
        this.text = text;
    }

    public void send(Message message) {
        System.out.println("SMS to " + address.substring("sms://".length()) + ": " + text);
    }

    public void close() {
    }
}
