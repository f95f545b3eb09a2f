/*
 * Lets a caller start a request on a ThreadLauncher worker and poll for what the worker hands back
 * through setResult. The volatile field makes a result set by the worker visible to the polling
 * thread.
 */
package unnamed;

import java.util.Vector;

public final class ResultHolder {

  private volatile Object result;

  public final void start(Object request, String method, Vector args) {
    // Clearing first keeps an earlier result from being returned for this request.
    this.result = null;
    new ThreadLauncher().start(this, request, method, args);
  }

  // must set this.result in another thread from the one calling waitForResult()
  public final ObjectStreamer waitForResult(long timeout) {
    try {
      long t = timeout;
      for ( ; (t -= 50) > 0 && this.result == null; ) {
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
          throw e;
        }
      }
      // check if an error occured 
      if (this.result != null && this.result instanceof Exception) {
        if (this.result instanceof SecurityException) {
          throw (Exception) this.result;
        } else {
          throw CodedException.wrap(10, (Exception) this.result);
        }
      }
      return (ObjectStreamer) this.result;
    } catch (Throwable undeclared) {
      throw sneakyThrow(undeclared);
    }
  }

  public final void setResult(Object result) {
    this.result = result;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(
      Throwable thrown) throws T {
    throw (T) thrown;
  }

}
