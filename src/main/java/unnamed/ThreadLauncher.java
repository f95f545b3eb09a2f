package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends the request as an HTTP POST to the method URL and hands the response, or the failure,
 * to the owner.
 */
public class ThreadLauncher extends RequestWorker {

  public ThreadLauncher() {
  }

  public void run() {
    try {
      HttpConnection http = (HttpConnection) Connector.open(method);
      connection = http;
      http.setRequestMethod(HttpConnection.POST);
      output = http.openOutputStream();
      writeArgs();
      input = http.openInputStream();
      owner.setResult(readResponse());
    } catch (Exception e) {
      owner.setResult(e);
    } finally {
      close();
    }
  }
}
