package unnamed;

import javax.microedition.lcdui.Display;

/**
 * Delivers keys to the canvas from a worker thread, which a serial UI callback wakes.
 */
final class KeyRepeater
   implements Runnable
{
   private Thread thread;
   private boolean pending;
   private AlarmClockScreen owner;
   private ClockCanvas listener;
   private int key;

   // Create with owner and the canvas receiving the keys
   KeyRepeater(AlarmClockScreen owner, ClockCanvas listener)
   {
      this.owner = owner;
      this.listener = listener;
      this.thread = null;
    
   }

   public final void sendKey(int keyCode)
   {
      // Set before scheduling, so the worker parks in wait until the UI callback clears it.
      this.pending = true;
      if (this.thread == null) {
         this.thread = new Thread(this);
         this.thread.start();
      }
      this.key = keyCode;
      Display disp = this.owner.getHost().getDisplay();
      // When run() executes on the UI thread it is not the worker, so it only clears pending and
      // notifies.
      disp.callSerially(this);
   }
 
   public final void stop()
   {
      // Clearing thread makes the worker's loop test fail once notify wakes it.
      this.thread = null;
      synchronized (this) {
         this.notify();
      }
   }


   public final void run()
   {
      // We have been called but are not actually running so wake up thread
      if (this.thread != Thread.currentThread()) {
         synchronized (this) {
            this.pending = false;
            this.notify();
         }
         return;
      }
      try { 
         while (this.thread != null 
             && this.thread == Thread.currentThread()) {

            // Wait unless stopping; pending is tested under the lock, so the UI callback's
            // notify cannot come between the test and the wait.
            synchronized (this) {
               if (this.pending) {
                  this.wait();
               }
            }

            if (this.key == 0 || this.thread != Thread.currentThread())
               continue;

            // Inject key
            this.listener.keyPressed(this.key);
            this.listener.clearPendingKey();
            this.key = 0;
            // Re-arms the wait for the next sendKey.
            this.pending = true;

            // Don't repaint if dead
            if (this.thread != Thread.currentThread())
               return;

            // Set repaint request 
            this.listener.repaint();
         }
      }
      catch (Exception e) {
         // Stop thread
         this.thread = null;
         // With thread cleared, the next sendKey starts a fresh worker.
         this.key = 0;
      }
      catch (Throwable e) {
         ClockCanvas.rethrow(e);
      }
   }

}
