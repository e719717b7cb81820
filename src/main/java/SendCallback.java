/**
 * Told by MessageSender whether a message went: true when it was sent, false when it failed.
 */
public interface SendCallback {
   void setCallbackFlag(boolean value);
}
