/*
 * Runs a remote request on its own thread: start saves owner, request, method name and arguments,
 * then starts a thread running the subclass's run. The subclass opens connection, input and
 * output; writeArgs serializes each argument onto output, and readResponse buffers all of input
 * into an ObjectStreamer. close releases whatever is still open.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;

public abstract class RequestWorker implements Runnable {
  protected ResultHolder owner;
  private Thread thread;

  protected Object request;
  private Vector args;
  protected String method;

  protected Connection connection = null;
  protected InputStream input = null;
  protected OutputStream output = null;

  public final void start(ResultHolder owner, Object request, String method,
                          Vector args) {
    this.owner = owner;
    this.request = request;
    this.args = args;
    this.method = method;
    this.thread = new Thread(this);
    this.thread.start();
  }

  protected final void writeArgs() {
    // write method call message
    ObjectStreamer call = new ObjectStreamer();
    call.setOutput(new DataOutputStream(this.output));
    // Arguments are written in list order; args must not be null.
    for (int i = 0; i < args.size(); i++)
      call.writeObject(args.elementAt(i));
  }

  /**
   * Returns either an ObjectStreamer over the full response or the exception caught, the two cases
   * that ResultHolder.waitForResult tells apart.
   */
  protected final Object readResponse() {
    Object result = null;
    try {
      ObjectStreamer response = new ObjectStreamer();
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] tmp = new byte[100];
      int c;
      // Reads in 100-byte chunks until end of stream, so it only returns once the other side has
      // finished sending.
      while ((c = this.input.read(tmp)) != -1)
        buf.write(tmp, 0, c);
      buf.flush();
      byte[] bytes = buf.toByteArray();
      ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
      DataInputStream inputData = new DataInputStream(stream);
      response.setInput(inputData);
      result = response;
    } catch (Exception e) {
      result = e;
    }
    return result;
  }

  /**
   * Each handle is cleared only after its close succeeds; a failing close is ignored and leaves
   * the handle set.
   */
  protected final void close() {
    if (this.input != null) {
      try {
        this.input.close();
        this.input = null;
      } catch (Exception e) {}
    }
    if (this.output != null) {
      try {
        this.output.close();
        this.output = null;
      } catch (Exception e) {}
    }
    if (this.connection != null) {
      try {
        this.connection.close();
        this.connection = null;
      } catch (Exception e) {}
    }
  }

}
