/*
 * Decodes palette-indexed sprite frames from a binary stream into one of three storage forms
 * chosen by the format byte, and can later expand packed frames into colour arrays. The
 * constructor first skips the frames before firstFrame. It then hands the stream to readPacked,
 * readDecoded or readImages, and only afterwards rebases the per-frame sizes, palette and flag
 * arrays so that index 0 means the first loaded frame. Bits 0-1 of the format set the bits per
 * pixel, and each reader and skipper derives bytes per frame or per row from them by the same
 * rule. unpackRows is the row decoder shared by the two row-based readers, while unpackTile
 * decodes whole packed frames with the same bit layouts.
 */
package game.race;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads frameCount frames of palette-indexed pixels from a stream. It keeps them as packed bytes, as
 * decoded colour arrays or as Images. Colours come from RaceCanvas.palettes, which must already
 * be loaded.
 */
public class SpriteSheet
    implements RaceText
{

    /**
     * Reads frameCount frames from frame firstFrame of the file. The sizes, palette and flag arrays
     * hold one entry shared by all frames, or one per frame counted from frame 0 of the file.
     */
    public SpriteSheet(InputStream inputstream, String path, short frameCount, short firstFrame, byte paletteRows[], boolean transparency[], byte formatCode, 
            short frameSizes[])
    {
        // The caller's arrays are kept by reference until rebasing replaces them; when firstFrame
        // is 0, the caller's arrays stay in use.
        sizes = frameSizes;
        format = formatCode;
        paletteIndex = paletteRows;
        flags = transparency;
        // Any failure, including a missing resource or a short file, is swallowed. The sheet then
        // keeps whatever arrays were filled, and rebasing may not have run.
        try
        {
            // A caller's stream is read from its current position, and skipFrames moves past
            // firstFrame frames relative to that position.
            if(inputstream == null)
                inputstream = getClass().getResourceAsStream(path);
            // skipFrames indexes sizes from 0, which matches the file's frame numbering because
            // rebasing hasn't happened yet.
            skipFrames(inputstream, firstFrame);
            // Bits 2-4 of the format select the storage: packed bytes, decoded pixels or images
            if((format & 0x1c) == 8)
                readPacked(inputstream, frameCount, firstFrame);
            else
            if((format & 0x1c) == 16)
                readDecoded(inputstream, frameCount, firstFrame);
            else
                readImages(inputstream, frameCount, firstFrame, false);
            // Rebasing happens after reading, because the readers index with k + firstFrame. After
            // this, entry 0 belongs to the first loaded frame.
            if(sizes.length > 2 && firstFrame != 0)
            {
                // Example: with firstFrame 2 and frameCount 3, the pairs of file frames 2, 3 and 4
                // are copied into entries 0 to 2. Arrays holding one shared entry (length 2 for
                // sizes, 1 for the others) are left as they are.
                sizes = new short[frameCount * 2];
                for(int i = 0; i < frameCount; i++)
                {
                    sizes[i * 2] = frameSizes[(i + firstFrame) * 2];
                    sizes[i * 2 + 1] = frameSizes[(i + firstFrame) * 2 + 1];
                }

            }
            if(paletteIndex.length > 1 && firstFrame != 0)
            {
                paletteIndex = new byte[frameCount];
                for(int j = 0; j < frameCount; j++)
                    paletteIndex[j] = paletteRows[j + firstFrame];

            }
            if(flags.length > 1 && firstFrame != 0)
            {
                flags = new boolean[frameCount];
                for(int k = 0; k < frameCount; k++)
                    flags[k] = transparency[k + firstFrame];

            }
            // The stream is closed whenever a path is given, even one the caller supplied. Pass path
            // as null to keep reading a shared stream.
            if(path != null)
            {
                inputstream.close();
                inputstream = null;
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Needs packed storage. Writes width*height colours of the frame into pixels, starting at
     * palette row paletteIndex*16.
     */
    public void unpackTile(short pixels[], byte frame)
    {
        // The pixel count comes from the shared size pair, or from the frame's own pair when sizes
        // holds one per frame; frame counts from the first loaded frame, the same index packedData
        // uses.
        int i = sizes[0] * sizes[1];
        if(sizes.length > 2)
            i = sizes[frame * 2] * sizes[frame * 2 + 1];
        // paletteBase is the first colour of a 16-entry row, so row 3 starts at 48.
        int paletteBase = paletteIndex[0] * 16;
        if(paletteIndex.length > 1)
            paletteBase = paletteIndex[frame] * 16;
        int k = 0;
        // Bits 0-1 of the format give the bits per pixel: 2, 3, 4 or 8
        if((format & 3) == 0)
        {
            // Each byte holds four 2-bit indices, with the first pixel in the top two bits;
            // masking with 3 makes the byte's sign irrelevant. The pixel count must be a multiple
            // of 4, since each pass writes four pixels.
            for(int l = 0; l < i; l += 4)
            {
                int i1 = packedData[frame][k];
                pixels[l + 3] = RaceCanvas.palettes[paletteBase + (i1 & 3)];
                i1 >>= 2;
                pixels[l + 2] = RaceCanvas.palettes[paletteBase + (i1 & 3)];
                i1 >>= 2;
                pixels[l + 1] = RaceCanvas.palettes[paletteBase + (i1 & 3)];
                i1 >>= 2;
                pixels[l] = RaceCanvas.palettes[paletteBase + (i1 & 3)];
                i1 >>= 2;
                k++;
            }

        } else
        if((format & 3) == 1)
        {
            // Three bytes form one 24-bit value holding eight 3-bit indices from the top, with
            // pixel 0 in bits 23-21. Pixels 2 and 5 straddle byte edges: pixel 2 joins the low two
            // bits of the first byte with the top bit of the second, and pixel 5 joins the low bit
            // of the second with the top two bits of the third.
            for(int j1 = 0; j1 < i; j1 += 8)
            {
                int k1 = packedData[frame][k] & 0xff;
                int j2 = packedData[frame][k + 1] & 0xff;
                int k2 = packedData[frame][k + 2] & 0xff;
                pixels[j1 + 7] = RaceCanvas.palettes[paletteBase + (k2 & 7)];
                k2 >>= 3;
                pixels[j1 + 6] = RaceCanvas.palettes[paletteBase + (k2 & 7)];
                k2 >>= 3;
                pixels[j1 + 5] = RaceCanvas.palettes[paletteBase + (k2 & 3 | (j2 << 2) & 4)];
                k2 >>= 3;
                j2 >>= 1;
                pixels[j1 + 4] = RaceCanvas.palettes[paletteBase + (j2 & 7)];
                j2 >>= 3;
                pixels[j1 + 3] = RaceCanvas.palettes[paletteBase + (j2 & 7)];
                j2 >>= 3;
                pixels[j1 + 2] = RaceCanvas.palettes[paletteBase + (j2 & 1 | (k1 << 1) & 6)];
                j2 >>= 1;
                k1 >>= 2;
                pixels[j1 + 1] = RaceCanvas.palettes[paletteBase + (k1 & 7)];
                k1 >>= 3;
                pixels[j1] = RaceCanvas.palettes[paletteBase + (k1 & 7)];
                k1 >>= 3;
                k += 3;
            }

        } else
        if((format & 3) == 2)
        {
            // High nibble first, so byte 0x3A gives index 3 and then index 10.
            for(int k1 = 0; k1 < i; k1 += 2)
            {
                int l1 = packedData[frame][k] & 0xff;
                pixels[k1] = RaceCanvas.palettes[paletteBase + ((l1 & 0xff) >> 4)];
                pixels[k1 + 1] = RaceCanvas.palettes[paletteBase + (l1 & 0xf)];
                k++;
            }

        } else
        {
            // One byte per pixel, so the source index equals the pixel index. An index up to 255
            // reaches 15 rows past paletteBase, so the chosen row must leave that room in
            // palettes.
            for(int l1 = 0; l1 < i; l1++)
            {
                int i2 = packedData[frame][l1] & 0xff;
                pixels[l1] = RaceCanvas.palettes[paletteBase + i2];
            }

        }
    }

    /**
     * Decodes j pixels with palette row i, starting at pixel k of the packed source and writing
     * from index l of the destination, using the same bit layouts as unpackTile, selected by bits
     * 0-1 of byte0.
     */
    public static void unpackRows(byte abyte0[], short aword0[], int i, int j, int k, int l, byte byte0)
    {
        int i1 = i * 16;
        int j1 = 0;
        if((byte0 & 3) == 0)
        {
            // k is a pixel offset converted to a byte offset: k >> 2 here, (k >> 3) * 3 at 3 bits,
            // k >> 1 at 4 bits and k itself at 8 bits. At 3 bits, k of 16 starts at byte 6, and
            // any remainder below a whole byte group is dropped.
            j1 = k >> 2;
            int i2 = 0;
            int j3 = 0;
            // j must be a multiple of the group size (4, 8 or 2 pixels), because each pass writes
            // a whole group.
            while(i2 < j) 
            {
                int j2 = l + i2;
                int k1 = abyte0[j1 + j3] & 0xff;
                aword0[j2 + 3] = RaceCanvas.palettes[i1 + (k1 & 3)];
                k1 >>= 2;
                aword0[j2 + 2] = RaceCanvas.palettes[i1 + (k1 & 3)];
                k1 >>= 2;
                aword0[j2 + 1] = RaceCanvas.palettes[i1 + (k1 & 3)];
                k1 >>= 2;
                aword0[j2] = RaceCanvas.palettes[i1 + (k1 & 3)];
                k1 >>= 2;
                i2 += 4;
                j3++;
            }
        } else
        if((byte0 & 3) == 1)
        {
            j1 = k >> 3;
            j1 *= 3;
            int l2 = 0;
            int k3 = 0;
            while(l2 < j) 
            {
                int k2 = j1 + k3;
                int l3 = l + l2;
                int k4 = abyte0[k2] & 0xff;
                int i5 = abyte0[k2 + 1] & 0xff;
                int k5 = abyte0[k2 + 2] & 0xff;
                aword0[l3 + 7] = RaceCanvas.palettes[i1 + (k5 & 7)];
                k5 >>= 3;
                aword0[l3 + 6] = RaceCanvas.palettes[i1 + (k5 & 7)];
                k5 >>= 3;
                aword0[l3 + 5] = RaceCanvas.palettes[i1 + (k5 & 3 | (i5 << 2) & 4)];
                k5 >>= 3;
                i5 >>= 1;
                aword0[l3 + 4] = RaceCanvas.palettes[i1 + (i5 & 7)];
                i5 >>= 3;
                aword0[l3 + 3] = RaceCanvas.palettes[i1 + (i5 & 7)];
                i5 >>= 3;
                aword0[l3 + 2] = RaceCanvas.palettes[i1 + (i5 & 1 | (k4 << 1) & 6)];
                i5 >>= 1;
                k4 >>= 2;
                aword0[l3 + 1] = RaceCanvas.palettes[i1 + (k4 & 7)];
                k4 >>= 3;
                aword0[l3] = RaceCanvas.palettes[i1 + (k4 & 7)];
                k4 >>= 3;
                l2 += 8;
                k3 += 3;
            }
        } else
        if((byte0 & 3) == 2)
        {
            j1 = k >> 1;
            int l1 = 0;
            int i4 = 0;
            while(l1 < j) 
            {
                int l4 = l + l1;
                int i3 = abyte0[j1 + i4] & 0xff;
                aword0[l4] = RaceCanvas.palettes[i1 + ((i3 & 0xff) >> 4)];
                aword0[l4 + 1] = RaceCanvas.palettes[i1 + (i3 & 0xf)];
                l1 += 2;
                i4++;
            }
        } else
        {
            for(int j2 = 0; j2 < j; j2++)
            {
                int i3 = abyte0[k + j2] & 0xff;
                aword0[l + j2] = RaceCanvas.palettes[i1 + i3];
            }

        }
    }

    /**
     * Replaces tiles with freshly decoded colours for count frames starting at frame firstFrame. Needs
     * packed storage.
     */
    public void decodeFrames(byte firstFrame, byte count)
    {
        // The previous tiles array is dropped, so afterwards tiles[0] is frame firstFrame, not
        // frame 0. Frame numbers are relative to the loaded set, because sizes has been rebased
        // and packedData starts at the first loaded frame.
        tiles = new short[count][];
        for(int i = 0; i < count; i++)
        {
            int j = sizes[0] * sizes[1];
            if(sizes.length > 2)
                j = sizes[(i + firstFrame) * 2] * sizes[(i + firstFrame) * 2 + 1];
            tiles[i] = new short[j];
            unpackTile(tiles[i], (byte)(i + firstFrame));
        }

    }

    private void skipFrames(InputStream inputstream, short frameCount)
        throws Exception
    {
        // Skips the packed bytes of the first frameCount frames in the file; the constructor
        // passes firstFrame here. The shift j and multiplier i give bytes per frame: 2 bits is
        // pixels >> 2, 3 bits is (pixels >> 3) * 3, 4 bits keeps the default shift of 1 and 8 bits
        // uses no shift. An 8x8 frame therefore takes 16, 24, 32 or 64 bytes.
        int i = 1;
        int j = 1;
        if((format & 3) == 1)
        {
            j = 3;
            i = 3;
        } else
        if((format & 3) == 0)
        {
            j = 2;
            i = 1;
        } else
        if((format & 3) == 3)
            j = 0;
        for(int k = 0; k < frameCount; k++)
        {
            int l = sizes[0] * sizes[1];
            if(sizes.length > 2)
                l = sizes[k * 2] * sizes[k * 2 + 1];
            inputstream.skip((l >> j) * i);
        }

    }

    private void readPacked(InputStream inputstream, short frameCount, short firstFrame)
        throws Exception
    {
        DataInputStream datainputstream = new DataInputStream(inputstream);
        // sizes has not been rebased yet, so per-frame entries are read at k + firstFrame.
        packedData = new byte[frameCount][];
        // Uses the same bytes-per-frame rule as skipFrames, so each frame's array holds exactly
        // the bytes unpackTile expects.
        int i = 1;
        int j = 1;
        if((format & 3) == 1)
        {
            j = 3;
            i = 3;
        } else
        if((format & 3) == 0)
        {
            j = 2;
            i = 1;
        } else
        if((format & 3) == 3)
            j = 0;
        for(int k = 0; k < frameCount; k++)
        {
            int l = sizes[0] * sizes[1];
            if(sizes.length > 2)
                l = sizes[(k + firstFrame) * 2] * sizes[(k + firstFrame) * 2 + 1];
            packedData[k] = new byte[(l >> j) * i];
            // readFully throws at end of stream, and the constructor's catch absorbs it, leaving
            // the later entries null.
            datainputstream.readFully(packedData[k]);
        }

    }

    private void readDecoded(InputStream inputstream, short frameCount, short firstFrame)
        throws Exception
    {
        DataInputStream datainputstream = new DataInputStream(inputstream);
        // Frames are decoded row by row, so only one row of packed bytes is held at a time. A row
        // takes (width >> j) * i bytes, so the width itself must suit the bit depth, for example a
        // multiple of 8 at 3 bits per pixel.
        tiles = new short[frameCount][];
        int i = 1;
        int j = 1;
        if((format & 3) == 1)
        {
            j = 3;
            i = 3;
        } else
        if((format & 3) == 0)
        {
            j = 2;
            i = 1;
        } else
        if((format & 3) == 3)
            j = 0;
        for(int k = 0; k < frameCount; k++)
        {
            short width = sizes[0];
            short height = sizes[1];
            if(sizes.length > 2)
            {
                width = sizes[(k + firstFrame) * 2];
                height = sizes[(k + firstFrame) * 2 + 1];
            }
            tiles[k] = new short[width * height];
            byte byte0 = paletteIndex[0];
            if(paletteIndex.length > 1)
                byte0 = paletteIndex[k + firstFrame];
            byte abyte0[] = new byte[(width >> j) * i];
            for(int l = 0; l < height; l++)
            {
                datainputstream.readFully(abyte0);
                // Each row lands at offset width * l of the frame's array, so row 2 of a 16-wide
                // frame starts at 32.
                unpackRows(abyte0, tiles[k], byte0, width, 0, width * l, format);
            }

            abyte0 = null;
        }

    }

    private void readImages(InputStream inputstream, short frameCount, short firstFrame, boolean flag)
        throws Exception
    {
        DataInputStream datainputstream = new DataInputStream(inputstream);
        // With flag false, new images are made. With flag true, the rows are drawn again into
        // existing images at k + firstFrame, which must already exist; the constructor passes
        // false.
        if(!flag)
            images = new Image[frameCount];
        int i = 1;
        int j = 1;
        if((format & 3) == 1)
        {
            j = 3;
            i = 3;
        } else
        if((format & 3) == 0)
        {
            j = 2;
            i = 1;
        } else
        if((format & 3) == 3)
            j = 0;
        for(int k = 0; k < frameCount; k++)
        {
            short width = sizes[0];
            short height = sizes[1];
            if(sizes.length > 2)
            {
                width = sizes[(k + firstFrame) * 2];
                height = sizes[(k + firstFrame) * 2 + 1];
            }
            DirectGraphics directgraphics;
            if(!flag)
            {
                // DirectUtils.createImage with colour 0 starts each image fully transparent.
                images[k] = DirectUtils.createImage(width, height, 0);
                directgraphics = DirectUtils.getDirectGraphics(images[k].getGraphics());
            } else
            {
                directgraphics = DirectUtils.getDirectGraphics(images[k + firstFrame].getGraphics());
            }
            byte byte0 = paletteIndex[0];
            if(paletteIndex.length > 1)
                byte0 = paletteIndex[k + firstFrame];
            // Either one transparency flag shared by all frames or one per frame; it is passed on
            // to drawPixels.
            boolean flag1 = flags[0];
            if(flags.length > 1)
                flag1 = flags[k + firstFrame];
            byte abyte0[] = new byte[(width >> j) * i];
            short aword0[] = new short[width];
            // Decode and draw one row at a time
            for(int l = 0; l < height; l++)
            {
                datainputstream.readFully(abyte0);
                unpackRows(abyte0, aword0, byte0, width, 0, 0, format);
                // Draws a strip one pixel high at y = l from aword0, which is reused for every
                // row; 4444 selects 16-bit ARGB input, matching the palette shorts.
                directgraphics.drawPixels(aword0, flag1, 0, width, 0, l, width, 1, 0, 4444);
            }

            directgraphics = null;
            aword0 = null;
            abyte0 = null;
        }

    }

    /**
     * One packed byte array per loaded frame, filled only by readPacked and needed by unpackTile
     * and decodeFrames.
     */
    public byte packedData[][];
    /**
     * Decoded colours per frame, set by readDecoded or replaced by decodeFrames.
     */
    public short tiles[][];
    public Image images[];
    public byte paletteIndex[];
    public boolean flags[];
    /**
     * Either one width and height pair for all frames or one pair per frame; a length above 2
     * selects the per-frame form.
     */
    public short sizes[];
    /**
     * Bits 0-1 give the bit-depth code and bits 2-4 give the storage choice.
     */
    public byte format;
}
