/*
 * Checks a first launch end to end: the trial passes, the canvas is current at the device's full
 * screen size, and its music starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.alsalin.billing.midp.Host;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

public class StartTest {
	@Test
	public void firstLaunchPassesTheTrialAndStartsTheGame() throws Exception {
		MainMIDlet game = (MainMIDlet) Host.game();
		MainCanvas canvas = game.canvas;
		assertSame(canvas, Display.getDisplay(game).getCurrent());
		assertEquals(DeviceFactory.getDevice().getDeviceDisplay().getFullWidth(), MainCanvas.screenWidth);
		assertEquals(DeviceFactory.getDevice().getDeviceDisplay().getFullHeight(), MainCanvas.screenHeight);
		// Polls up to 100 × 50 ms = 5 s for a current player.
		for (int i = 0; i < 100 && canvas.music.current == null; i++) {
			Thread.sleep(50);
		}
		assertEquals(Player.STARTED, canvas.music.current.getState());
	}
}
