package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS service, a billing service: MicroEmulator's Connector opens
 * "sms://number" through this class. It answers unpaid: every message is refused. Nothing but
 * test code sets paid.
 */
public class Connection implements ClosedConnection, MessageConnection {
   public static boolean paid = false;
   private String address;

   public javax.microedition.io.Connection open(String name) throws IOException {
      Connection connection = new Connection();
      connection.address = name.substring("sms://".length());
      return connection;
   }

   public Message newMessage(String type) {
      return new Text();
   }

   public void send(Message message) throws IOException {
      if (!paid) {
         throw new IOException("message to " + this.address + " refused: unpaid");
      }
   }

   public void close() {
   }

   private static class Text implements TextMessage {
      private String text;

      public void setPayloadText(String text) {
         this.text = text;
      }
   }
}
