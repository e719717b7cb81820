/*
 * Opens an sms connection to the address and sends the content as one text message. It then
 * reports the outcome to the SendCallback given at construction, and closes any connection that
 * opened.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a text message over the Wireless Messaging API and, before send returns, tells the
 * callback whether it went.
 */
public class MessageSender {
   private SendCallback callback;

   public MessageSender(SendCallback callback) {
      this.callback = callback;
   }

   public void send(String address, String content) {
      MessageConnection connection = null;

      try {
         connection = (MessageConnection)Connector.open("sms://" + address);
         TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
         message.setPayloadText(content);
         connection.send(message);
         this.callback.setCallbackFlag(true);
      } catch (Exception exception) {
         // Any exception, whether from opening, building or sending, reports false, and the
         // connection is still closed below if it was opened.
         this.callback.setCallbackFlag(false);
      }

      if (connection != null) {
         try {
            connection.close();
         } catch (IOException exception) {
         }
      }
   }
}
