/*
 * A static client holding one socket shared by the whole app. login opens it, sends a type-10
 * message with the user id and authToken, waits for the reply and marks the state connected. Every
 * other sender checks isConnected, builds a Message with a type code and fields, writes it through
 * writeBytes, and closes on failure. readMessage reads one framed reply whose length sits in a
 * 12-byte header. Byte counters in ChatEngine and CDService are updated on each read and write.
 */
package cd_service;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public class NetworkClient {

  public final static int STATE_IDLE = 1;
  public final static int STATE_CONNECTED = 2;
  public final static int STATE_CONNECTING = 3;
  public final static int STATE_ERROR = 4;

  static byte[] sessionKey;

  /**
   * Sent as record 1 of the login message, so it must be set before login.
   */
  static byte[] authToken;

  static SocketConnection connection = null;

  static InputStream inputStream = null;
  static OutputStream outputStream = null;

  /**
   * login moves this from IDLE to CONNECTING to CONNECTED; close puts it back to IDLE.
   */
  static int state = STATE_IDLE;

  /**
   * A name record is added only when roomId is not positive, so the name is sent in place of
   * an id.
   */
  static boolean sendJoin(int roomId, int flags, String roomName) {
    if (!isConnected()) return false;

    // The first addField argument follows the encoding used in this file: 0 for UTF-8 text, 1 for
    // intToBytes, 3 for longToBytes.
    Message message = new Message();
    message.type = 37;
    try
    {
      message.addField(1, 0, ChatEngine.intToBytes(roomId));
      message.addField(1, 1, ChatEngine.intToBytes(flags));
      // For example, roomId 0 sends three records with the name as record 2, while roomId 7 sends
      // only the id and flags.
      if (roomId <= 0) {
        message.addField(0, 2, roomName.getBytes("UTF-8"));
      }
    }
    catch (Exception ex) {}
    // writeBytes has already closed on failure; the extra close is harmless because close is
    // null-safe.
    if (!writeBytes(message.toBytes())) {
      close();
      return false;
    }
    return true;
  }

  public static boolean open()
  {
    boolean error = true;
    // The body runs once: error is cleared at the top, an exception breaks out, and otherwise the
    // loop condition is false.
    do
    {
      error = false;
      try
      {
        // The third argument asks for timeout exceptions on blocked reads and writes.
        connection = (SocketConnection)Connector.open(ChatEngine.serverAddress, Connector.READ_WRITE, true);

        connection.setSocketOption(SocketConnection.LINGER, 20);
        inputStream = connection.openInputStream();
        outputStream = connection.openOutputStream();
      }
      catch (Exception ex)
      {
        error = true;break;
      }

      // A fixed estimate of connection overhead is added to the traffic counters.
      ChatEngine.bytesReceived += 100;
      CDService.trafficBytes += 200L;
      ChatEngine.bytesSent += 100;
    }
    while (error);
    return !error;
  }

  public static void close()
  {
    // The state is reset first, so isConnected is false even if a close throws; each close has its
    // own try so the rest still run.
    state = STATE_IDLE;
    try {
      if (inputStream != null) {
        inputStream.close();inputStream = null;
      }
    } catch (Exception e) {}
    try {
      if (outputStream != null) {
        outputStream.close();outputStream = null;
      }
    } catch (Exception e) {}
    try {
      if (connection != null) {
        connection.close();connection = null;
      }
    } catch (Exception e) {}
  }

  /**
   * Synchronized so that two senders cannot interleave the bytes of their messages. The counters
   * grow before the write, so a failed write is still counted.
   */
  public static synchronized boolean writeBytes(byte[] messageBytes) {
    try {
      ChatEngine.bytesSent += messageBytes.length;
      CDService.trafficBytes += messageBytes.length;

      outputStream.write(messageBytes);
      outputStream.flush();
      return true;
    }
    catch (Exception ex) {
      close();
    }
    return false;
  }

  public static byte[] readMessage(boolean wait)
  {
    byte[] answer = null;
    byte[] info = new byte[4];
    byte[] header = new byte[12];
    try
    {
      // With wait false this is a non-blocking poll: it returns null at once when nothing is
      // buffered instead of waiting in read().
      if ((!wait) && (inputStream.available() == 0))
      {
        return null;
      }
      // 12-byte header; bytes 6..9 hold the total message length
      for (int i = 0; i < header.length; i++) {
        // An end of stream inside the header returns null without closing.
        int value = inputStream.read();
        if (value == -1) return null;
        header[i] = (byte)value;
      }

      for (int j = 0; j < info.length; j++) {
        // Header bytes 6 to 9 carry the total length, header included; a value of 40 means 28 more
        // bytes follow.
        info[j] = header[(6 + j)];
      }
      int len = ChatEngine.bytesToInt(info);
      // A length smaller than the header cannot be valid, so the connection is dropped.
      if (len < header.length) {
        close();
        return null;
      }

      // grow the buffer only as bytes actually arrive
      ByteArrayOutputStream received = new ByteArrayOutputStream(header.length);
      received.write(header, 0, header.length);
      for (int i = header.length; i < len; i++) {
        int value = inputStream.read();
        if (value == -1) {
          // An end of stream mid-body shows an alert and returns null; the partial message is not
          // counted.
          CDService.showAlert("-1 error", "", null); return null;
        }
        received.write(value);
      }
      answer = received.toByteArray();
    }
    catch (Exception ex) {
      close();
      return null;
    }

    ChatEngine.bytesReceived += answer.length;
    CDService.trafficBytes += answer.length;

    return answer;
  }

  static boolean requestMail(long id, Draft mail)
  {
    if (!isConnected()) return false;

    Message message = new Message();
    message.type = 9;
    // Requests the mail with this id as a long, plus a fixed int 1 in record 1.
    message.addField(3, 0, ChatEngine.longToBytes(id));
    message.addField(1, 1, ChatEngine.intToBytes(1));

    if (!writeBytes(message.toBytes()))
    {
      close();
      return false;
    }
    return true;
  }

  public static boolean fetchInfo(int userId, ServerResponse response)
  {
    if (!isConnected()) return false;

    Message message = new Message();
    message.type = 0;
    try
    {
      message.addField(1, 0, ChatEngine.intToBytes(userId));
    }
    catch (Exception e) {}
    if (!writeBytes(message.toBytes()))
    {
      close();
      return false;
    }
    // The next incoming message is taken as the reply; only type 20 is treated as an error.
    byte[] messageBytes = readMessage(true);
    if (messageBytes == null)
    {
      close();
      return false;
    }
    message.parse(messageBytes);
    if (message.type == 20)
    {
      ChatEngine.handleError(message);
      return false;
    }
    // Records are matched by subKind: 0 is the code, 1 the message, 2 the name and 3 extra; other
    // subKinds are ignored.
    for (int i = 0; i < message.records.size(); i++) {
      Chunk chunk = (Chunk)message.records.elementAt(i);
      switch (chunk.subKind) {
      case 0:
        response.code = ChatEngine.bytesToInt(chunk.data);
        break;
      case 1:
        try { response.message = new String(chunk.data, "UTF-8"); } catch (Exception e) {
          response.message = ""; } break;
      case 2:
        try {
          response.name = new String(chunk.data, "UTF-8"); } catch (Exception e) {
          response.message = ""; } break;
      case 3:
        try {
          response.extra = new String(chunk.data, "UTF-8"); } catch (Exception e) {  } break;
      }

    }

    return true;
  }

  public static boolean sendMailStatus(long mailId, int status)
  {
    if (!isConnected()) return false;

    Message message = new Message();
    message.type = 19;
    message.addField(3, 0, ChatEngine.longToBytes(mailId));
    message.addField(1, 1, ChatEngine.intToBytes(status));

    if (!writeBytes(message.toBytes()))
    {
      close();
      return false;
    }
    return true;
  }

  static boolean sendStatus(int action, int status) {
    if (!isConnected()) return false;

    Message message = new Message();
    message.type = 42;

    message.addField(1, 0, ChatEngine.intToBytes(action));
    message.addField(1, 1, ChatEngine.intToBytes(status));

    try {
      // Status 18 also carries the user's status note.
      if (status == 18) {
        message.addField(0, 2, ChatEngine.currentUser.note.getBytes("UTF-8"));
      }
    } catch (Exception ex) {}
    if (!writeBytes(message.toBytes())) {
      close();
      return false;
    }
    return true;
  }

  static boolean sendDelete(String ids, int flags) {
    if (!isConnected()) return false;

    Message message = new Message();
    message.type = 31;
    // Empties the record list before the fields are added, so the ids are record 0.
    message.records.setSize(0);
    try
    {
      message.addField(0, 0, ids.getBytes("UTF-8"));
    }
    catch (Exception ex) {
    }
    // The int flags are widened to a long to match the long field kind.
    message.addField(3, 1, ChatEngine.longToBytes(flags));

    if (!writeBytes(message.toBytes())) {
      close();
      return false;
    }
    return true;
  }

  public static boolean requestContactList()
  {
    if (!isConnected()) return false;

    Message message = new Message();
    message.type = 6;

    if (!writeBytes(message.toBytes()))
    {
      close();
      return false;
    }
    return true;
  }

  public static boolean sendMail(Draft mail)
  {
    if (!isConnected()) return false;

    Message message = new Message();
    message.type = 7;
    // ChatEngine.writeRecord fills the message fields from the draft.
    ChatEngine.writeRecord(message, mail);
    if (!writeBytes(message.toBytes()))
    {
      close();
      return false;
    }
    return true;
  }

  public static boolean isConnected() {
    return state == STATE_CONNECTED;
  }

  public static boolean login()
  {
    // A connected session is closed and rebuilt; a call made while a login is in progress returns
    // false, so two sockets are not opened.
    switch (state) {
    default:
      break;
    case STATE_CONNECTED:
      close();
      break;
    case STATE_CONNECTING:
      return false;
    }

    state = STATE_CONNECTING;

    if (!open()) {
      // Error code 1 marks a failure to open the socket, as opposed to a server refusal.
      ChatEngine.errorCode = 1;
      state = STATE_IDLE;
      return false;
    }

    Message message = new Message();
    message.type = 10;
    message.addField(3, 0, ChatEngine.longToBytes(ChatEngine.currentUser.id));

    message.addField(0, 1, authToken);
    if (!writeBytes(message.toBytes())) {
      close();
      return false;
    }

    byte[] data = readMessage(true);
    if (data == null) {
      close();
      return false;
    }
    message.parse(data);
    // A type-20 reply is a refusal; the socket is closed before the error is handled.
    if (message.type == 20) {
      close();
      ChatEngine.handleError(message);
      return false;
    }
    // The contact list request and status below check isConnected(), so they must follow this
    // assignment.
    state = STATE_CONNECTED;

    // Their results are ignored; login success depends only on the login reply.
    requestContactList();
    sendStatus(0, CDService.options.statusCode);

    return true;
  }

  public static boolean sendChatLine(int targetId, String text, String targetName, int flags)
  {
    if (!isConnected()) return false;

    Message message = new Message();
    message.type = 39;

    // Records go in order: target id, UTF-8 text, UTF-8 target name, then flags.
    message.addField(1, 0, ChatEngine.intToBytes(targetId));
    try
    {
      message.addField(0, 1, text.getBytes("UTF-8"));
      message.addField(0, 2, targetName.getBytes("UTF-8"));
    } catch (Exception ex) {}
    message.addField(1, 3, ChatEngine.intToBytes(flags));

    if (!writeBytes(message.toBytes())) {
      close();
      return false;
    }
    return true;
  }
}
