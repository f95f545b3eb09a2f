/*
 * Forwards the MIDlet lifecycle to the LicenceManager from createController, holding one lock so
 * start, pause and destroy never overlap. A start failure is logged, not thrown, and destroy
 * refuses the state change when stop returns false.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class MidletBase
   extends MIDlet
{
   protected MidletBase()
   {
      // createController runs inside this constructor, so subclass field initialisers have not yet
      // run when it is called.
      this.app = createController(new DefaultPlatform(this));
   }
   private LicenceManager app;

   private Object lock = new String("AMLock");

   protected abstract LicenceManager createController(MidletHost host);

   protected final void startApp()
   {
      synchronized (this.lock) {
         try {
            this.app.startSession();
         }
         catch (Throwable e) {
            this.app.logError("startApp", e);
         }
      }
   }

   protected final void pauseApp()
   {
      synchronized (this.lock) {
         this.app.closeSession();
      }
   }

   protected final void destroyApp(boolean unconditional)
      throws MIDletStateChangeException
   {
      synchronized (this.lock) {
         if (!this.app.stop(unconditional)) {
            throw new MIDletStateChangeException();
         }
      }
   }
}
