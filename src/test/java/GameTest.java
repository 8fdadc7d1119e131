/*
 * Tests the game's parts against the shipped resources: looping music, tile sheet sizing and
 * drawing, sprite data, and frame painting plain, flipped and aligned. Every test uses the one
 * MainMIDlet the host starts. Each draws into a new 100x100 image, which starts white, and checks
 * single pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alsalin.billing.midp.Host;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The game's music, tiles and sprite, as MainCanvas joins them, behind the trial check. */
public class GameTest {
	static final int WHITE = 0xffffff, RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, YELLOW = 0xffff00;
	static final int MAGENTA = 0xff00ff, CYAN = 0x00ffff, BLACK = 0x000000;
	MainCanvas canvas;
	Image screen;
	Graphics g;

	@Before
	public void startGame() throws Exception {
		canvas = ((MainMIDlet) Host.game()).canvas;
		screen = Image.createImage(100, 100);
		g = screen.getGraphics();
	}

	int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is masked off so pixels compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	long playing(Player player) throws Exception {
		// Polls up to 100 × 20 ms = 2 s for the player to reach STARTED.
		for (int i = 0; i < 100 && player.getState() != Player.STARTED; i++) {
			Thread.sleep(20);
		}
		assertEquals(Player.STARTED, player.getState());
		long time = player.getMediaTime();
		Thread.sleep(300);
		// Media time must move over 300 ms, which shows playback is running and not only flagged
		// as started.
		assertTrue(player.getMediaTime() > time);
		return player.getMediaTime();
	}

	@Test
	public void musicPlaysLoopingAndStops() throws Exception {
		MidiPlayer music = canvas.music;
		long time = playing(music.players[0]);
		assertEquals(music.players[0], music.current);

		music.play(0, -1);
		// Calling play again on the playing track keeps its time moving past the earlier reading.
		assertTrue(playing(music.players[0]) > time);

		music.stop();
		// After stop the player is expected back in PREFETCHED with its media time frozen.
		assertEquals(Player.PREFETCHED, music.current.getState());
		time = music.current.getMediaTime();
		Thread.sleep(300);
		assertEquals(time, music.current.getMediaTime());
	}

	@Test
	public void tileSheetCountsPartialTilesAndDrawsOneCell() {
		TileSheet partial = new TileSheet("/tiles.png", 20, 20);
		// With 20-pixel cells, partial cells at the sheet's edges are counted.
		assertEquals(3, partial.cols);
		assertEquals(2, partial.rows);

		canvas.tiles.drawTile(g, 30, 40, 2, 3);
		// Arguments follow MainCanvas's order, row 2 then column 3. The 16x16 cell covers (30,40)
		// to (45,55), and each pixel just outside stays white.
		assertEquals(0xf9a825, pixel(30, 40));
		assertEquals(0xf9a825, pixel(45, 55));
		assertEquals(WHITE, pixel(29, 40));
		assertEquals(WHITE, pixel(46, 40));
		assertEquals(WHITE, pixel(30, 39));
		assertEquals(WHITE, pixel(30, 56));
	}

	@Test
	public void spriteSetLoadsTheShippedAnimation() {
		SpriteSet sprite = canvas.sprite;
		assertEquals(16, sprite.cellWidth);
		// Four shorts per part, x, y, width and height: two 16x16 cells side by side.
		assertArrayEquals(new short[] {0, 0, 16, 16, 16, 0, 16, 16}, sprite.partRects);
		assertArrayEquals(new byte[] {0, 0, 0, 0}, sprite.frames[0]);
		// Four bytes per frame entry; by the comment below, frame 1 puts cell 1 at (0,0) and cell
		// 0 at (16,4).
		assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0, 16, 4}, sprite.frames[1]);
		assertEquals(0, sprite.getCellValue(0, 0));
		assertEquals(1, sprite.getCellValue(0, 1));
		// Any row or column outside the table gives -1, which is what MainCanvas uses to wrap its
		// step.
		assertEquals(-1, sprite.getCellValue(0, 2));
		assertEquals(-1, sprite.getCellValue(0, -1));
		assertEquals(-1, sprite.getCellValue(1, 0));
		assertEquals(-1, sprite.getCellValue(-1, 0));
	}

	@Test
	public void paintFramePlacesPartsPlainAndFlipped() {
		// frame 1: cell 1 at (0, 0), cell 0 at (16, 4); each cell holds four flat 8x8 quadrants
		int[][] expected = {{0, 0, MAGENTA}, {8, 0, CYAN}, {0, 8, WHITE}, {8, 8, BLACK},
				{16, 4, RED}, {24, 4, GREEN}, {16, 12, BLUE}, {24, 12, YELLOW}};
		for (int mode = 0; mode < 4; mode++) {
			// Bits 0 and 1 of mode pick flipX and flipY, so all four combinations are run.
			boolean flipX = (mode & 1) != 0, flipY = (mode & 2) != 0;
			g.setColor(0x808080);
			g.fillRect(0, 0, 100, 100);
			canvas.sprite.paintFrame(g, 50, 50, flipX, flipY, 1);
			for (int[] at : expected) {
				// d takes 0 and 7, sampling opposite corners of each 8x8 quadrant.
				for (int d = 0; d < 8; d += 7) {
					// A flipped frame extends left or up from the anchor: RED at offset 16, d 0,
					// flipped lands at 49 - 16 = 33.
					int x = flipX ? 49 - at[0] - d : 50 + at[0] + d;
					int y = flipY ? 49 - at[1] - d : 50 + at[1] + d;
					assertEquals("mode " + mode + " at " + at[0] + "," + at[1], at[2], pixel(x, y));
				}
			}
			// (66,50) falls in the 4-pixel gap above the offset cell, so it must stay grey.
			assertEquals(0x808080, pixel(flipX ? 33 : 66, flipY ? 49 : 50));
		}
	}

	@Test
	public void paintAlignedMirrorsTheFrameWithinItsBounds() {
		SpriteSet sprite = canvas.sprite;
		assertArrayEquals(new int[] {0, 16}, sprite.getBounds(0));
		int[] bounds = sprite.getBounds(1);
		assertArrayEquals(new int[] {0, 32}, bounds);

		sprite.paintAligned(g, 50, 50, false, false, 1, 0, bounds[1], bounds[0]);
		// a part at offset ox, width w lands mirrored at x + right - left - ox - w + offset - 17
		assertEquals(CYAN, pixel(49, 50));
		assertEquals(MAGENTA, pixel(64, 50));
		assertEquals(WHITE, pixel(48, 50));
		assertEquals(GREEN, pixel(33, 54));
		assertEquals(RED, pixel(48, 54));
		assertEquals(YELLOW, pixel(33, 62));
	}
}
