/*
 * Shows a full-screen game canvas that draws a tiled background and an animated sprite over it,
 * and starts looping music. The constructor loads a tile sheet, the sprite's data and image, and
 * the music, then starts a thread. That thread advances step five times a second and repaints.
 * paint tiles the whole screen, then draws the current frame three ways: plain, flipped
 * horizontally, and mirrored within its bounds.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {
	   static int screenWidth;
	   static int screenHeight;
	   TileSheet tiles;
	   SpriteSet sprite;
	   MidiPlayer music;
	   int step;

	   public MainCanvas() {
	      this.setFullScreenMode(true);
	      screenWidth = this.getWidth();
	      screenHeight = this.getHeight();
	      this.tiles = new TileSheet("/tiles.png", 16, 16);
	      this.sprite = new SpriteSet();
	      try {
	         // The data file is read before the image fields are set; any failure is only printed
	         // and construction goes on.
	         this.sprite.load(new DataInputStream(this.getClass().getResourceAsStream("/sprite.dat")));
	         this.sprite.image = Image.createImage("/sprite.png");
	         this.sprite.imageWidth = this.sprite.image.getWidth();
	         this.sprite.imageHeight = this.sprite.image.getHeight();
	      } catch (Exception e) {
	         e.printStackTrace();
	      }
	      this.music = new MidiPlayer(new String[] {"/music.mid"});
	      this.music.play(0, -1);
	      (new Thread(this)).start();
	   }

	   public final void run() {
	      while (true) {
	         try {
	            // 200 ms per step gives five animation steps a second; interrupts are ignored.
	            Thread.sleep(200);
	         } catch (InterruptedException e) {
	         }
	         ++this.step;
	         this.repaint();
	      }
	   }

	   protected final void paint(Graphics g) {
	      for (int y = 0; y < screenHeight; y += this.tiles.tileHeight) {
	         for (int x = 0; x < screenWidth; x += this.tiles.tileWidth) {
	            // i is column plus row, so every cell on one anti-diagonal gets the same tile;
	            // with 16-pixel tiles, x 32 and y 16 give i = 2 + 1 = 3.
	            int i = x / this.tiles.tileWidth + y / this.tiles.tileHeight;
	            this.tiles.drawTile(g, x, y, 1 + i % this.tiles.rows, 1 + i % this.tiles.cols);
	         }
	      }

	      int frame = this.sprite.getCellValue(0, this.step);
	      // getCellValue gives -1 past the end of row 0, so step wraps here: with the shipped two
	      // frames, step 2 restarts at frame 0.
	      if (frame < 0) {
	         this.step = 0;
	         frame = this.sprite.getCellValue(0, 0);
	      }
	      int y = screenHeight / 2;
	      this.sprite.paintFrame(g, screenWidth / 8, y, false, false, frame);
	      this.sprite.paintFrame(g, screenWidth / 2, y, true, false, frame);
	      int[] bounds = this.sprite.getBounds(frame);
	      // For the shipped frame 1, getBounds gives {0, 32}, and the frame is drawn mirrored
	      // within that span.
	      this.sprite.paintAligned(g, screenWidth * 3 / 4, y, false, false, frame, 0, bounds[1], bounds[0]);
	   }
	}
