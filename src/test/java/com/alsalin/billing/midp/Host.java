package com.alsalin.billing.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** MicroEmulator, headless, in the tests' own JVM: started once with MainMIDlet on fresh stores. */
public class Host {
	/**
	 * Shared by every test class in the JVM, so the emulator starts only once.
	 */
	static MIDlet game;

	public static synchronized MIDlet game() throws Exception {
		if (game == null) {
			// The system class loader shares the tests' classes, so the MIDlet's statics are the
			// ones the tests read.
			Headless.main(new String[] {"--appclassloader", "system", "MainMIDlet"});
			game = MIDletBridge.getCurrentMIDlet();
			// Returns once the trial has passed and the canvas shows, failing after 5 s otherwise.
			current(game, Class.forName("MainCanvas"));
		}
		return game;
	}

	/** Waits until the MIDlet shows a screen of the given type and returns it. */
	public static Displayable current(MIDlet midlet, Class<?> type) throws Exception {
		for (int i = 0; i < 100; i++) {
			Displayable shown = Display.getDisplay(midlet).getCurrent();
			if (type.isInstance(shown)) {
				return shown;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getName() + " shown");
	}

	/** Deletes every record store, as a new install would have none. */
	public static void freshStores() throws Exception {
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			RecordStore store = RecordStore.openRecordStore(names[i], false);
			try {
				// Close until it throws, undoing opens left by earlier code; deleting a store that
				// is still open fails.
				while (true) {
					store.closeRecordStore();
				}
			} catch (Exception closedAsOftenAsOpened) {
				RecordStore.deleteRecordStore(names[i]);
			}
		}
	}
}
