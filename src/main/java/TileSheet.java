/*
 * Splits an image into fixed-size tiles and draws one tile at a time by clipping to the tile and
 * shifting the whole image under the clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSheet {
	public Image image;
	public int tileWidth;
	public int tileHeight;
	public byte rows;
	public byte cols;

	public TileSheet(String path, int tileWidth, int tileHeight) {
	      try {
	         this.image = Image.createImage(path);
	         this.tileWidth = tileWidth;
	         this.tileHeight = tileHeight;
	         // A partial tile counts as a whole one, so a 100-pixel width with 32-pixel tiles
	         // gives 3 + 1 = 4 columns.
	         this.cols = (byte)(this.image.getWidth() / tileWidth);
	         if (this.image.getWidth() % tileWidth != 0) {
	            this.cols +=1;
	         }

	         this.rows = (byte)(this.image.getHeight() / tileHeight);
	         if (this.image.getHeight() % tileHeight != 0) {
	            this.rows +=1;
	         }
	      } catch (Exception e) {
	         e.printStackTrace();
	      }
	   }

	   // row and col are 1-based
	   public final void drawTile(Graphics g, int x, int y, int row, int col) {
		  g.setClip(x, y, this.tileWidth, this.tileHeight);
	      // For row 2, column 3 and 16-pixel tiles, the image is drawn at (x - 32, y - 16), which
	      // puts that tile at (x, y).
	      g.drawImage(this.image, x - (col - 1) * this.tileWidth, y - (row - 1) * this.tileHeight, 0);
	      // The clip is reset to the full screen, not to the caller's earlier clip.
	      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	   }

 
}
