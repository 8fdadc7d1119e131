/*
 * Starts the game only after a launch-count trial check passes, ending the MIDlet otherwise, and
 * stops the music on pause or destroy.
 */
import com.alsalin.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMIDlet extends MIDlet implements Runnable {
	   MainCanvas canvas;
	   Thread starter;

	   protected void startApp() {
	      // The guard keeps a later startApp, after a pause, from running the check again.
	      if (this.starter == null) {
	         this.starter = new Thread(this);
	         this.starter.start();
	      }
	   }

	   // the trial check waits on its form for the user's answer, so it runs off startApp's thread
	   public final void run() {
	      if (TrialOnLaunches.checkOnLaunchesBilling(this)) {
	         this.canvas = new MainCanvas();
	         Display.getDisplay(this).setCurrent(this.canvas);
	      } else {
	         this.notifyDestroyed();
	      }
	   }

	   protected void pauseApp() {
	      // canvas stays null until the check passes, and for good if it fails.
	      if (this.canvas != null) {
	         this.canvas.music.stop();
	      }
	   }

	   protected void destroyApp(boolean unconditional) {
	      this.pauseApp();
	   }
	}
