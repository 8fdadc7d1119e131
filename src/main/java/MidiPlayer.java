/*
 * Loads each MIDI resource into its own prefetched player up front, then starts one by index on a
 * new thread so the caller does not wait on audio start. play stores the index and loop count in
 * fields that run reads later. current holds the player run last started, and stop halts only that
 * one.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class MidiPlayer implements Runnable {
	   public int index;
	   public int loops;
	   public Player current;
	   public Player[] players;
	   /**
	    * Static, so setting it makes play do nothing for every instance, though it leaves a player
	    * that is already sounding running.
	    */
	   public static boolean disabled = false;

	   public MidiPlayer(String[] paths) {
	      try {
	         this.players = new Player[paths.length];

	         for(int i = 0; i < paths.length; ++i) {
	            InputStream in = this.getClass().getResourceAsStream(paths[i]);
	            this.players[i] = Manager.createPlayer(in, "audio/midi");
	            this.players[i].prefetch();
	            in.close();
	         }
	      } catch (Exception e) {
	         // Any failure ends the loop, so players for paths after the failing one stay null.
	         e.printStackTrace();
	      }

	   }

	   public final void play(int index, int loops) {
	      if(!disabled) {
	         this.index = index;
	         this.loops = loops;
	         (new Thread(this)).start();
	      }
	   }

	   public final void run() {
	      try {
	         this.current = this.players[this.index];
	         // A started player is stopped first because setLoopCount rejects a player in the
	         // STARTED state.
	         if (this.players[this.index].getState() == Player.STARTED) {
	            this.players[this.index].stop();
	         }

	         this.players[this.index].setLoopCount(this.loops);
	         this.players[this.index].start();
	      } catch (Exception e) {
	         e.printStackTrace();
	      }

	   }

	   public final void stop() {
	      try {
	         if (this.current == null) {
	            return;
	         }

	         this.current.stop();
	      } catch (Exception e) {
	         e.printStackTrace();
	      }

	   }
	}
