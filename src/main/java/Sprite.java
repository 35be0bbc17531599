/*
 * Loads PNG images, optionally rewriting their palette, and draws them whole, as a rectangular
 * cell of a larger image, or mirrored or rotated. Sprites made by the region and transform
 * constructors share the source's Image and only record where and how to draw it. setAnchor and
 * translate move the draw offset, and drawAnchored chooses drawRegion or drawImage from the
 * clipped flag and flipMode. recolorPng edits the palette chunk bytes in place and recomputes its
 * CRC so the modified file still decodes. imageCache is shared by all sprites made with the cached
 * constructor.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    /**
     * Keyed by the image name with "1" appended.
     */
    public static Hashtable imageCache = new Hashtable();
    private Image image;
    private boolean clipped = false;
    /**
     * regionX and regionY give the top-left of the drawn area inside image; they are nonzero only
     * for sprites made by the region constructor or copied from one.
     */
    private int regionX;
    private int regionY;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    /**
     * A MIDP transform code passed to Graphics.drawRegion; 0 means untransformed.
     */
    private int flipMode;
    /**
     * Each entry is a list of RGB triples. recolorPng treats entry n as the colours to find and
     * entry n + 1 as their replacements at the same positions, so the replacement entry must have
     * at least as many triples as the entry searched.
     */
    private static short recolorTable[][][] = {
        
            {
                    {
                                44, 61, 124
                    }
                    ,
                    {
                                72, 96, 184
                    }
                    ,
                    {
                                95, 161, 223
            
                    }
            }
            ,
            {
                    {
                                0, 109, 104
                    }
                    ,
                    {
                                0, 164, 157
                    }
                    ,
                    {
                                136, 201, 157
            
                    }
            }
            ,
            {
                    {
                                44, 61, 124
                    }
                    ,
                    {
                                72, 96, 184
                    }
                    ,
                    {
                                95, 161, 223
            
                    }
            }
            ,
            {
                    {
                                98, 29, 29
                    }
                    ,
                    {
                                185, 52, 52
                    }
                    ,
                    {
                                240, 90, 66
            
                    }
            }
            ,
            {
                    {
                                255, 84, 0
                    }
                    ,
                    {
                                255, 143, 53
                    }
                    ,
                    {
                                255, 244, 104
                    }
                    ,
                    {
                                10, 140, 108
                    }
                    ,
                    {
                                39, 197, 158
                    }
                    ,
                    {
                                119, 245, 214
            
                    }
            }
            ,
            {
                    {
                                10, 140, 108
                    }
                    ,
                    {
                                39, 197, 158
                    }
                    ,
                    {
                                119, 245, 214
                    }
                    ,
                    {
                                255, 84, 0
                    }
                    ,
                    {
                                255, 143, 53
                    }
                    ,
                    {
                                255, 244, 104
            
                    }
            }
            ,
            {
                    {
                                255, 84, 0
                    }
                    ,
                    {
                                255, 143, 53
                    }
                    ,
                    {
                                255, 244, 104
                    }
                    ,
                    {
                                114, 80, 214
                    }
                    ,
                    {
                                156, 109, 243
                    }
                    ,
                    {
                                235, 211, 253
            
                    }
            }
            ,
            {
                    {
                                114, 80, 214
                    }
                    ,
                    {
                                156, 109, 243
                    }
                    ,
                    {
                                235, 211, 253
                    }
                    ,
                    {
                                255, 84, 0
                    }
                    ,
                    {
                                255, 143, 53
                    }
                    ,
                    {
                                255, 244, 104
            
                    }
            }
            ,
            {
                    {
                                228, 239, 96
                    }
                    ,
                    {
                                153, 204, 51
                    }
                    ,
                    {
                                137, 224, 72
                    }
                    ,
                    {
                                166, 213, 134
                    }
                    ,
                    {
                                107, 191, 79
                    }
                    ,
                    {
                                33, 167, 140
                    }
                    ,
                    {
                                70, 135, 26
                    }
                    ,
                    {
                                53, 96, 43
            
                    }
            }
            ,
            {
                    {
                                167, 70, 108
                    }
                    ,
                    {
                                144, 70, 73
                    }
                    ,
                    {
                                157, 111, 90
                    }
                    ,
                    {
                                179, 129, 157
                    }
                    ,
                    {
                                141, 106, 118
                    }
                    ,
                    {
                                80, 82, 155
                    }
                    ,
                    {
                                109, 56, 67
                    }
                    ,
                    {
                                95, 32, 82
            
                    }
            }
            ,
            {
                    {
                                148, 162, 171
                    }
                    ,
                    {
                                116, 132, 142
                    }
                    ,
                    {
                                102, 147, 121
                    }
                    ,
                    {
                                70, 91, 72
                    }
                    ,
                    {
                                208, 223, 224
            
                    }
            }
            ,
    {
                    {
                                29, 76, 130
                    }
                    ,
                    {
                                0, 39, 109
                    }
                    ,
                    {
                                0, 78, 83
                    }
                    ,
                    {
                                0, 0, 45
                    }
                    ,
                    {
                                93, 152, 166
            
                    }
            }
            ,
            {
                    {
                                228, 239, 96
                    }
                    ,
                    {
                                153, 204, 51
                    }
                    ,
                    {
                                137, 224, 72
                    }
                    ,
                    {
                                166, 213, 134
                    }
                    ,
                    {
                                107, 191, 79
                    }
                    ,
                    {
                                33, 167, 140
                    }
                    ,
                    {
                                70, 135, 26
                    }
                    ,
                    {
                                53, 96, 43
            
                    }
            }
            ,
            {
                    {
                                131, 133, 54
                    }
                    ,
                    {
                                89, 114, 29
                    }
                    ,
                    {
                                80, 125, 40
                    }
                    ,
                    {
                                116, 149, 94
                    }
                    ,
                    {
                                94, 138, 64
                    }
                    ,
                    {
                                23, 117, 98
                    }
                    ,
                    {
                                49, 94, 18
                    }
                    ,
                    {
                                37, 67, 30
            
                    }
            }
    } ;

    /**
     * Cell (column, row) of a grid of w by h cells inside source; e.g. column 2, row 1 with 16x16
     * cells of an unclipped source gives region (32, 16). Offsets start at 0 and the sprite is
     * marked clipped, so it is always drawn with drawRegion and setAnchor ignores it.
     */
    public Sprite(Sprite source, int column, int row, int w, int h)
    {
        image = source.image;
        width = w;
        height = h;
        regionX = column * w + source.regionX;
        regionY = row * h + source.regionY;
        clipped = true;
    }

    /**
     * Copies source and picks one transform from the bits of transform, lowest bit first. Bit 1
     * gives 2 (mirror), 2 gives 1 (mirror rotated 180, a vertical flip), 4 gives 6 (rotate 270), 8
     * gives 3 (rotate 180) and 16 gives 5 (rotate 90); no bit leaves 0. Any nonzero flipMode makes
     * drawAnchored use drawRegion.
     */
    public Sprite(Sprite source, int transform)
    {
        image = source.image;
        width = source.width;
        height = source.height;
        offsetX = source.offsetX;
        offsetY = source.offsetY;
        regionX = source.regionX;
        regionY = source.regionY;
        clipped = source.clipped;
        flipMode = 0;
        if((transform & 1) != 0)
            flipMode = 2;
        else if((transform & 2) != 0)
            flipMode = 1;
        else if((transform & 4) != 0)
            flipMode = 6;
        else if((transform & 8) != 0)
            flipMode = 3;
        else if((transform & 0x10) != 0)
            flipMode = 5;
    }

    /**
     * Loads without the cache; if the image fails to load, getWidth throws NullPointerException.
     */
    public Sprite(String name)
    {
        if(image == null)
            image = loadImage(name);
        width = image.getWidth();
        height = image.getHeight();
        clipped = false;
    }
    /**
     * Sprites built this way with the same name share one Image. A failed load makes put throw
     * NullPointerException, because Hashtable rejects null values.
     */
    public Sprite(String name, boolean cached)
    {
    	String key = name + 1;
        image = (Image)imageCache.get(key);
         if(image == null){
        	 image = loadImage(name);
        	 imageCache.put(key, image);
        }
        width = image.getWidth();
        height = image.getHeight();
        clipped = false;
    }
    /**
     * Palette 1 loads the image as is. Any other value loads a recoloured copy: -1 means
     * grayscale, and n uses recolorTable entries n and n + 1. Neither result is cached, and a
     * failed load throws NullPointerException with an empty message.
     */
    public Sprite(String name, int palette)
    {
        if(image == null)
        {
            if(palette != 1)
                image = loadRecoloredImage(name, palette);
            else
                image = loadImage(name);
        }
        if(image == null)
            throw new NullPointerException("");
        width = image.getWidth();
        height = image.getHeight();
    }

    /**
     * Sets offsetX and offsetY so the sprite sits at the anchor inside an area of areaWidth by
     * areaHeight; clipped sprites are left alone. A mirrored sprite (flipMode 2) swaps LEFT and
     * RIGHT, and a vertically flipped one (1) swaps TOP and BOTTOM, so the visible image keeps the
     * requested edge.
     */
    public final void setAnchor(int anchor, int areaWidth, int areaHeight)
    {
        if(clipped)
            return;
        int horizontal = anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);
        int vertical = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER);
        if(flipMode == 2)
        {
            if((horizontal & Graphics.LEFT) != 0)
                horizontal = Graphics.RIGHT;
            else
            if((horizontal & Graphics.RIGHT) != 0)
                horizontal = Graphics.LEFT;
        } else
        if(flipMode == 1)
            if((vertical & Graphics.TOP) != 0)
                vertical = Graphics.BOTTOM;
            else
            if((vertical & Graphics.BOTTOM) != 0)
                vertical = Graphics.TOP;
        // RIGHT keeps the existing offsetX as a margin from the right edge: area width 176, width
        // 40, offsetX 4 gives 176 - 4 - 40 = 132. HCENTER ignores the old offset: (176 - 40) >> 1
        // = 68. LEFT leaves offsetX unchanged.
        if(((anchor = horizontal | vertical) & Graphics.RIGHT) != 0)
        {
            offsetX = areaWidth - offsetX - width;
        } else
        if((anchor & Graphics.HCENTER) != 0)
        {
            areaWidth -= width;
            offsetX = areaWidth >> 1;
        }
        // BOTTOM sets offsetY to areaHeight - height with no margin, e.g. 208 - 30 = 178; VCENTER
        // gives (208 - 30) >> 1 = 89; TOP leaves offsetY unchanged.
        if((anchor & Graphics.BOTTOM) != 0)
            offsetY = areaHeight - height;
        else
        if((anchor & Graphics.VCENTER) != 0)
        {
            areaHeight -= height;
            offsetY = areaHeight >> 1;
        }
    }

    public final void translate(int dx, int dy)
    {
        // Offsets accumulate across calls, and a later setAnchor with RIGHT keeps the shifted
        // offsetX as its margin.
        offsetX += dx;
        offsetY += dy;
    }
    public final void drawAt(Graphics g, int x, int y)
    {
        drawAnchored(g, x, y, Graphics.TOP | Graphics.LEFT);
    }
    public final void drawAnchored(Graphics g, int x, int y, int anchor)
    {
        // Offsets are added to x and y before the anchor applies. Region and transformed sprites
        // need drawRegion with their stored rectangle; plain sprites draw the whole image.
        if(clipped || flipMode != 0)
        {
            g.drawRegion(image, regionX, regionY, width, height, flipMode, x +
                offsetX, y + offsetY, anchor);
            return;
        } else
        {
            g.drawImage(image, x + offsetX, y + offsetY, anchor);
            return;
        }
    }
  
    /**
     * Finds the first chunk typed by the four bytes 0x50 0x4C 0x54 0x45 (the PNG palette chunk)
     * and rewrites each three-byte palette entry. It then stores a new CRC, computed over the four
     * type bytes and all palette bytes, starting from -1 and inverted at the end. Any exception is
     * swallowed. A missing chunk leaves pos at 0, so reading data[pos - 4] fails before anything
     * is written.
     */
    private static void recolorPng(byte[] data, int paletteSet) {
		try {

			int pos = 0;
			for (int i = 0; i < data.length - 3; i++) {

				if (data[i] == 0x50 && data[i + 1] == 0x4c && data[i + 2] == 0x54 && data[i + 3] == 0x45) {
					pos = i;
					break;
				}
			}

			int checksum = -1;
			for (int i = 0; i < 4; i++) {
				checksum = updateCrc(data[pos + i], checksum);
			}

			// The chunk length is the big-endian int in the four bytes just before the type; e.g.
			// bytes 0, 0, 0, 9 give 9, three palette entries.
			int length = (data[pos - 4] & 0xff) << 24 | (data[pos - 3] & 0xff) << 16
					| (data[pos - 2] & 0xff) << 8 | (data[pos - 1] & 0xff);

			for (int i = 0; i < length; i += 3) {

				int r = data[pos + 4 + i] & 0xff;
				int g = data[pos + 4 + i + 1] & 0xff;
				int b = data[pos + 4 + i + 2] & 0xff;

				// 팔레트를 변경한다.
				if (paletteSet != -1) {
					short oldColor[][] = recolorTable[paletteSet];
					short newColor[][] = recolorTable[paletteSet + 1];
					// The first matching colour wins; unlisted colours stay as they are but still
					// enter the CRC.
					for (int j = 0; j < oldColor.length; j++) {
						if (oldColor[j][0] == r && oldColor[j][1] == g && oldColor[j][2] == b) {
							data[pos + 4 + i] = (byte) newColor[j][0];
							data[pos + 4 + i + 1] = (byte) newColor[j][1];
							data[pos + 4 + i + 2] = (byte) newColor[j][2];
							break;
						}
					}
				} else {

					// 흑백으로 변경한다.
					int gray = (r + g + b) / 3;
					// Grayscale uses the plain integer average, e.g. (200, 100, 50) gives 116 for
					// all three channels.
					data[pos + 4 + i] = (byte) gray;
					data[pos + 4 + i + 1] = (byte) gray;
					data[pos + 4 + i + 2] = (byte) gray;
				}

				// 체크썸 계산
				checksum = updateCrc(data[pos + 4 + i], checksum);
				checksum = updateCrc(data[pos + 4 + i + 1], checksum);
				checksum = updateCrc(data[pos + 4 + i + 2], checksum);
			}

			// 변경된 체크썸을 적용
			checksum = ~checksum;
			// Written big-endian right after the palette data, where the chunk's stored CRC sits.
			data[pos + 4 + length] = (byte) (checksum >> 24);
			data[pos + 4 + length + 1] = (byte) (checksum >> 16);
			data[pos + 4 + length + 2] = (byte) (checksum >> 8);
			data[pos + 4 + length + 3] = (byte) (checksum);
		} catch (Exception e) {

		}
	}

	// 1 바이트에 대한 crc 계산
	private static int updateCrc(byte b, int crc) {
		// A reflected CRC-32 step with polynomial 0xedb88320: the byte is XORed into the low bits,
		// then each of eight rounds shifts right and folds in the polynomial when the dropped bit
		// was 1. The caller supplies the running value and applies the final inversion.
		crc = crc ^ (b & 0xff);
		for (int i = 0; i < 8; i++) {
			if ((crc & 0x01) != 0) {
				crc = (crc >>> 1) ^ 0xedb88320;
			} else {
				crc = crc >>> 1;
			}
		}
		return crc;
	}
    /**
     * Prefers bytes from GameCanvas.getResource and falls back to the "/name.png" resource. Any
     * exception returns null, which the constructors in this class then hit as a
     * NullPointerException.
     */
    private static Image loadImage(String name)
    {
        Image image = null;
        try
        {
            byte data[];
            if((data = GameCanvas.getResource(name + ".png")) == null)
                image = Image.createImage("/" + name + ".png");
            else
                image = Image.createImage(data, 0, data.length);
        }
        catch(Exception exception)
        {
            return null;
        }
        return image;
    }

    private static Image loadRecoloredImage(String name, int paletteSet)
    {
        byte recolored[];
        try
        {
            byte data[];
            if((data = GameCanvas.getResource(name + ".png")) == null)
                data = GameCanvas.readPng(name);
            if(data == null)
                return null;
            // Works on a copy, so the array returned by getResource or readPng is left unchanged.
            recolored = new byte[data.length];
            System.arraycopy(data, 0, recolored, 0, data.length);
            recolorPng(recolored, paletteSet);
        }
        catch(Exception exception)
        {
            return null;
        }
        // createImage runs outside the try, so bytes the platform cannot decode throw to the
        // caller instead of returning null.
        return Image.createImage(recolored, 0, recolored.length);
    }
}
