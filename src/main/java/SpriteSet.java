/*
 * Holds sprite data read by load: source rectangles, frames built from positioned parts, and
 * per-cell byte lists. paintFrame and paintAligned walk a frame's parts, combine the sprite flip
 * with each part's flip flags, skip parts off screen and pass the rest to drawRegion. drawRegion
 * clips to the part and draws the shared image, flipped through DirectGraphics when needed. load
 * does not set image, imageWidth or imageHeight, so they must be assigned before painting.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSet {
	/**
	 * Read in load and passed to drawPart as its baseX.
	 */
	int cellWidth;
	  /**
	   * Four entries per rectangle (source x, source y, width, height), each loaded from an
	   * unsigned byte, so 0 to 255.
	   */
	  short[] partRects;
	  /**
	   * Each frame is a run of 4-byte parts: rectangle index (unsigned), flip flags (bit 0
	   * horizontal, bit 1 vertical), then signed x and y offsets from the anchor.
	   */
	  public byte[][] frames;
	  /**
	   * Per cell, count byte pairs; getCellValue reads only the first byte of each pair.
	   */
	  byte[][] cellMap;
	  byte[] cellCounts;
	  byte[] cellKinds;
	  short[] offsets;
	  public Image image;
	  public int imageHeight;
	  public int imageWidth;

	  public final void paintFrame(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame) {
	      byte[] parts = this.frames[frame];

	      for(int p = 0; p < parts.length; p += 4) {
	         int rect = (parts[p] & 255) * 4;
	         int flags = parts[p + 1] & 255;
	         short srcX = this.partRects[rect];
	         short srcY = this.partRects[rect + 1];
	         short width = this.partRects[rect + 2];
	         short height = this.partRects[rect + 3];
	         // A part is flipped when exactly one of the sprite flip and its own flag is set, so a
	         // flipped part in a flipped sprite draws unflipped.
	         boolean partFlipX = flipX ^ (flags & 1) != 0;
	         boolean partFlipY = flipY ^ (flags & 2) != 0;
	         int drawX;
	         // Flipping mirrors the offset around the anchor: x 100 and offset 10 give 90 instead
	         // of 110.
	         if (flipX) {
	            drawX = x - parts[p + 2];
	         } else {
	            drawX = x + parts[p + 2];
	         }

	         int drawY;
	         if (flipY) {
	            drawY = y - parts[p + 3];
	         } else {
	            drawY = y + parts[p + 3];
	         }

	         // A flipped part moves left by its width to fill the mirrored span: width 20 starting
	         // from 90 gives 70 to 90, the mirror of 110 to 130.
	         drawX -= partFlipX ? width : 0;
	         drawY -= partFlipY ? height : 0;
	         int mode = getFlipMode(partFlipX, partFlipY);
	         if (drawY <= MainCanvas.screenHeight && drawY + height >= 0 && drawX <= MainCanvas.screenWidth && drawX + width >= 0) {
	            drawPart(g, this.cellWidth, 0, srcX, srcY, width, height, mode, drawX, drawY);
	         }
	      }

	   }

	   // Draws the frame mirrored horizontally; the destination x is derived from the given bounds.
	   public final void paintAligned(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame, int offset, int right, int left) {
	      byte[] parts = this.frames[frame];

	      for(int p = 0; p < parts.length; p += 4) {
	         int rect = (parts[p] & 255) * 4;
	         int flags = parts[p + 1] & 255;
	         short srcX = this.partRects[rect];
	         short srcY = this.partRects[rect + 1];
	         short width = this.partRects[rect + 2];
	         short height = this.partRects[rect + 3];
	         boolean partFlipX = flipX ^ (flags & 1) != 0;
	         boolean partFlipY = flipY ^ (flags & 2) != 0;
	         int drawX;
	         if (flipX) {
	            drawX = x - parts[p + 2];
	         } else {
	            drawX = x + parts[p + 2];
	         }

	         int drawY;
	         if (flipY) {
	            drawY = y - parts[p + 3];
	         } else {
	            drawY = y + parts[p + 3];
	         }

	         drawX -= partFlipX ? width : 0;
	         drawY -= partFlipY ? height : 0;
	         // The horizontal flip is the opposite of paintFrame's for the same part.
	         int mode = getFlipMode(!partFlipX, partFlipY);
	         // With x 100, right 60, left 20, offset 0 and a part ending at 130, this gives 60 -
	         // 130 + 0 + 100 - 20 + 100 - 17 = 93.
	         int mirroredX = right - (drawX + width) + offset + x - left + x - 17;
	         // The screen test uses drawX, the position before mirroring.
	         if (drawY <= MainCanvas.screenHeight && drawY + height >= 0 && drawX <= MainCanvas.screenWidth && drawX + width >= 0) {
	            drawPart(g, this.cellWidth, 0, srcX, srcY, width, height, mode, mirroredX, drawY);
	         }
	      }

	   }

	   /**
	    * Returns the pair's first byte as 0 to 255, or -1 when cell or index is out of range;
	    * index 3 reads byte 6.
	    */
	   public final int getCellValue(int cell, int index) {
	      if (cell >= 0 && cell < this.cellCounts.length) {
	         if (index >= 0 && index < this.cellCounts[cell]) {
	            return this.cellMap[cell][index << 1] & 255;
	         } else {
	            return -1;
	         }
	      } else {
	         return -1;
	      }
	   }

	   /**
	    * Returns {min, max} of the absolute x offset and offset plus width, so offsets -5 (width
	    * 10) and 8 (width 4) give {5, 15}; a frame with no parts gives {0, 0}.
	    */
	   public final int[] getBounds(int frame) {
	      int[] bounds = new int[2];
	      byte[] parts = this.frames[frame];
	      int min = 0;
	      int max = 0;

	      for(int p = 0; p < parts.length; p += 4) {
	         int rect = (parts[p] & 255) * 4;
	         short width = this.partRects[rect + 2];
	         int offsetX = Math.abs(parts[p + 2]);
	         if (p == 0) {
	            min = offsetX;
	            max = offsetX + width;
	         } else {
	            if (min > offsetX) {
	               min = offsetX;
	            }

	            if (max < offsetX + width) {
	               max = offsetX + width;
	            }
	         }
	      }

	      bounds[0] = min;
	      bounds[1] = max;
	      return bounds;
	   }

	   /**
	    * Sections are read in fixed order, so any size mismatch shifts every later read. The first
	    * short, one byte per frame header and two 4-byte blocks after each frame's parts are read
	    * and dropped.
	    */
	   public final void load(DataInputStream in) throws Exception {
	      in.readUnsignedShort();
	      this.cellWidth = in.readUnsignedShort();
	      int rectCount = in.readUnsignedShort();
	      this.partRects = new short[rectCount * 4];

	      int i;
	      for(i = 0; i < rectCount; ++i) {
	         this.partRects[i * 4] = (short)(in.readByte() & 255);
	         this.partRects[i * 4 + 1] = (short)(in.readByte() & 255);
	         this.partRects[i * 4 + 2] = (short)(in.readByte() & 255);
	         this.partRects[i * 4 + 3] = (short)(in.readByte() & 255);
	      }

	      int frameCount = in.readUnsignedShort();
	      this.frames = new byte[frameCount][];

	      for(i = 0; i < frameCount; ++i) {
	         in.readUnsignedByte();
	         int partCount = in.readUnsignedByte();
	         this.frames[i] = StreamUtil.readBytes(in, partCount * 4);
	         StreamUtil.readBytes(in, 4);
	         StreamUtil.readBytes(in, 4);
	      }

	      int cellTotal = in.readUnsignedShort();
	      this.cellCounts = new byte[cellTotal];
	      this.cellMap = new byte[cellTotal][];
	      this.cellKinds = new byte[cellTotal];
	      this.offsets = new short[cellTotal * 4];

	      for(int cell = 0; cell < cellTotal; ++cell) {
	         int recordLength = in.readUnsignedByte();
	         int count = in.readUnsignedByte();
	         this.cellCounts[cell] = (byte)count;
	         this.cellMap[cell] = StreamUtil.readBytes(in, count * 2);
	         this.cellKinds[cell] = (byte)in.readUnsignedByte();
	         // The record length covers the count byte, the pairs, the kind byte and the offsets,
	         // so length 8 with count 1 leaves (8 - 1 - 2 - 1) / 2 = 2 shorts.
	         int offsetCount = (recordLength - 1 - count * 2 - 1) / 2;

	         for(int k = 0; k < offsetCount; ++k) {
	            this.offsets[cell * 4 + k] = in.readShort();
	         }
	      }

	   }

	   // 0 = none, 1 = vertical flip, 2 = horizontal flip, 3 = both
	   private static int getFlipMode(boolean flipX, boolean flipY) {
	      if (flipX || flipY) {
	         if (flipX && !flipY) {
	            return 2;
	         } else if (!flipX && flipY) {
	            return 1;
	         } else {
	        	 return 3;}
	        }
	      return 0;
	   }
	   
	   /**
	    * Draws the whole sheet shifted so that only the source region falls inside the destination
	    * clip, then restores the caller's clip.
	    */
	   private void drawRegion(Graphics g, int srcX, int srcY, int width, int height, int mode, int destX, int destY) {
		      int clipX = g.getClipX();
		      int clipY = g.getClipY();
		      int clipWidth = g.getClipWidth();
		      int clipHeight = g.getClipHeight();
		      g.setClip(destX, destY, width, height);
		      int fullWidth = 0;
		      int fullHeight = 0;
		      DirectGraphics dg = null;
		      if (mode != 0) {
		         fullWidth = this.imageWidth;
		         fullHeight = this.imageHeight;
		         dg = DirectUtils.getDirectGraphics(g);
		      }

		      switch(mode) {
		      case 0:
		         g.drawImage(image, destX - srcX, destY - srcY, 0);
		         break;
		      case 1:
		         // 16384 and 8192 are the DirectGraphics vertical and horizontal flips, which
		         // mirror the whole image.
		         dg.drawImage(image, destX - srcX, destY - (fullHeight - srcY - height), 0, 16384);
		         break;
		      case 2:
		         // After a whole-image flip the region's x is fullWidth - srcX - width: a 128-wide
		         // sheet with srcX 16 and width 24 puts it at 88, so the image is drawn at destX -
		         // 88.
		         dg.drawImage(image, destX - (fullWidth - srcX - width), destY - srcY, 0, 8192);
		         break;
		      case 3:
		         // A 180-degree turn equals both flips, so both coordinates are mirrored.
		         dg.drawImage(image, destX - (fullWidth - srcX - width), destY - (fullHeight - srcY - height), 0, 180);
		         break;
		      default:
		         break;
		      }

		      g.setClip(clipX, clipY, clipWidth, clipHeight);
		  }

	  // baseX and baseY are not used
	  private void drawPart(Graphics g, int baseX, int baseY, int srcX, int srcY, int width, int height, int mode, int destX, int destY) {
		  drawRegion(g, srcX, srcY, width, height, mode, destX, destY);
	   }
}
