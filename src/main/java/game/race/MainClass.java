/*
 * Runs the game as a MIDlet. Construction picks steering key codes and help text for the device.
 * startApp loads shared resources into RaceCanvas statics and then shows a new RaceCanvas, and
 * destroyApp drops those statics again. The scores, best score, sound setting and lap count
 * persist in record 1 of the "HiScore" record store; initResources either reads them or, on first
 * run, builds defaults and calls saveScores to create the record. Sounds come from one packed tune
 * file and palettes from another, and the palettes must load before the title and font sprite
 * sheets that decode against them.
 */
package game.race;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MainClass extends MIDlet
    implements RaceText
{

    public MainClass()
    {
        // midlet is the static handle that exit works through; it holds this instance until exit
        // clears it.
        midlet = this;
        platform = System.getProperty("microedition.platform");
        // The Nokia 7650 uses a different key layout for steering with brake
        if(platform.equals("Nokia7650"))
        {
            // 55 and 57 are the MIDP key codes of the 7 and 9 keys, which is why the help lines
            // name 7 and 9; the other branch uses 51 and 55, the 3 and 7 keys.
            leftKey = 55;
            rightKey = 57;
            // These writes change the shared RaceText array in place, so every reader of
            // helpScreens sees the keys chosen for this device.
            RaceText.helpScreens[0][4] = "7 : Izqui. + Freno";
            RaceText.helpScreens[0][5] = "9 : Dere. + Freno";
        } else
        {
            leftKey = 51;
            rightKey = 55;
            RaceText.helpScreens[0][4] = "3 : Izqui. + Freno";
            RaceText.helpScreens[0][5] = "7 : Dere. + Freno";
        }
    }

    public void startApp()
    {
        System.gc();
        // Resources load first, so the RaceCanvas statics that initResources fills are already set
        // when the canvas is created and shown.
        initResources();
        canvas = new RaceCanvas();
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean flag)
    {
        // Releases the statics filled by initResources and the game so the VM can reclaim them;
        // every step is a plain assignment, so nothing here throws.
        RaceCanvas.fontSprites = null;
        RaceCanvas.trackBytes = null;
        RaceCanvas.charSpritesHigh = null;
        RaceCanvas.trackTable = null;
        RaceCanvas.charSpritesHigh = null;
        RaceCanvas.charSprites = null;
        RaceCanvas.arcTable = null;
        RaceCanvas.panelSprites = null;
        RaceCanvas.mapImageBack = null;
        RaceCanvas.trailSegments = null;
        RaceCanvas.trailPoints = null;
        RaceCanvas.digitSprites = null;
        RaceCanvas.cars = null;
        RaceCanvas.sideSprites = null;
        RaceCanvas.trackSprites = null;
        RaceCanvas.introSound = null;
        RaceCanvas.titleSound = null;
        RaceCanvas.menuSound = null;
        RaceCanvas.engineSound = null;
        RaceCanvas.resultSound = null;
        RaceCanvas.rankSound = null;
        RaceCanvas.trackImageA = null;
        RaceCanvas.trackImageB = null;
        RaceCanvas.menuSprites = null;
        RaceCanvas.spareSprites = null;
        RaceCanvas.cosTable = null;
        RaceCanvas.flagBytes = null;
        RaceCanvas.flagPixels = null;
        RaceCanvas.palettes = null;
        RaceCanvas.sideImage = null;
        RaceCanvas.mapImage = null;
        RaceCanvas.mapImageBack = null;
    }

    public static void exit()
    {
        // midlet is cleared last because destroyApp and notifyDestroyed both go through it; once
        // it is null, exit can't run again.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
        midlet = null;
    }

    /**
     * Writes 66 bytes: 15 ints of scores in row order, bestScore, then sound and lapCount. Pass 1 only
     * when the store has no record yet.
     */
    public void saveScores(byte firstSave)
    {
        // The record is built in memory first, so the store is opened only once all 66 bytes
        // exist.
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
            // Row-major order: scores[0][0..4], then rows 1 and 2. initResources reads the record
            // back in this same order, so the two sets of loops must change together.
            for(byte byte1 = 0; byte1 < 3; byte1++)
            {
                for(byte byte2 = 0; byte2 < 5; byte2++)
                    dataoutputstream.writeInt(scores[byte1][byte2]);

            }

            dataoutputstream.writeInt(bestScore);
            dataoutputstream.writeByte(sound);
            dataoutputstream.writeByte(lapCount);
            dataoutputstream.close();
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            // Opened with create set to true, so a missing store is made; this static handle is
            // closed on both the success path and the failure path.
            hiScoreStore = RecordStore.openRecordStore("HiScore", true);
            // 1 creates the record, anything else overwrites record 1
            if(firstSave == 1)
                hiScoreStore.addRecord(abyte0, 0, abyte0.length);
            else
                hiScoreStore.setRecord(1, abyte0, 0, abyte0.length);
            hiScoreStore.closeRecordStore();
        }
        catch(Exception exception)
        {
            // Any failure, including one in addRecord or setRecord, is swallowed and the save is
            // lost; this close is a best effort and its own exception is ignored too.
            try
            {
                hiScoreStore.closeRecordStore();
            }
            catch(Exception exception1) { }
        }
    }

    private void initResources()
    {
        // Two 168x168 mutable images, each with its Graphics and a Nokia DirectGraphics wrapper
        // built from that same Graphics, so both forms draw into the same image.
        RaceCanvas.trackImageA = Image.createImage(168, 168);
        RaceCanvas.trackImageB = Image.createImage(168, 168);
        RaceCanvas.bufferGraphicsA = RaceCanvas.trackImageA.getGraphics();
        RaceCanvas.bufferGraphicsB = RaceCanvas.trackImageB.getGraphics();
        RaceCanvas.bufferDirectA = DirectUtils.getDirectGraphics(RaceCanvas.bufferGraphicsA);
        RaceCanvas.bufferDirectB = DirectUtils.getDirectGraphics(RaceCanvas.bufferGraphicsB);
        try
        {
            hiScoreStore = RecordStore.openRecordStore("HiScore", true);
            // An empty store means nothing was saved yet; the record is then added as the store's
            // first record, id 1, which the read branch and setRecord in saveScores rely on.
            if(hiScoreStore.getNumRecords() == 0)
            {
                // First run: fill in default scores and create the record
                for(byte byte0 = 0; byte0 < 3; byte0++)
                {
                    // Row r scales each default by 3 + 2r, that is 3, 5 and 7; a default of 1000
                    // gives 3000, 5000 and 7000 in the three rows.
                    for(int k = 0; k < 5; k++)
                        scores[byte0][k] = RaceText.defaultRecords[k] * (3 + byte0 * 2);

                }

                sound = 1;
                lapCount = 3;
                // The int maths gives 9/5 of the lap time, so 50000 becomes 90000.
                bestScore = RaceCanvas.computeRating(RaceText.defaultRecords[4] * 9 / 5, RaceText.defaultRecords[4]);
                // Closed before saveScores, which opens and closes the store itself, so each open
                // is matched by its own close.
                hiScoreStore.closeRecordStore();
                saveScores((byte)1);
            } else
            {
                // Fields are read in exactly the order saveScores writes them. A short record
                // throws into the empty catch below, and every unread field keeps its prior value,
                // zero on a fresh start.
                byte abyte0[] = hiScoreStore.getRecord(1);
                DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
                for(byte byte1 = 0; byte1 < 3; byte1++)
                {
                    for(int l = 0; l < 5; l++)
                        scores[byte1][l] = datainputstream.readInt();

                }

                bestScore = datainputstream.readInt();
                sound = datainputstream.readByte();
                lapCount = datainputstream.readByte();
                datainputstream.close();
                hiScoreStore.closeRecordStore();
            }
        }
        catch(Exception exception) { }
        // tunes.bin is read in sequence, so the six fixed lengths 114, 114, 36, 29, 55 and 44 (392
        // bytes) decide which bytes become which sound. Each Sound gets its own array, and type 1
        // is the Nokia tone format. After an IOException, the sounds not yet read stay as they
        // were.
        byte abyte1[] = new byte[114];
        try
        {
            DataInputStream inputstream = new DataInputStream(getClass().getResourceAsStream("/f1/Resources/tunes.bin"));
            inputstream.readFully(abyte1);
            RaceCanvas.introSound = new Sound(abyte1, 1);
            abyte1 = new byte[114];
            inputstream.readFully(abyte1);
            RaceCanvas.titleSound = new Sound(abyte1, 1);
            abyte1 = new byte[36];
            inputstream.readFully(abyte1);
            RaceCanvas.rankSound = new Sound(abyte1, 1);
            abyte1 = new byte[29];
            inputstream.readFully(abyte1);
            RaceCanvas.engineSound = new Sound(abyte1, 1);
            abyte1 = new byte[55];
            inputstream.readFully(abyte1);
            RaceCanvas.menuSound = new Sound(abyte1, 1);
            abyte1 = new byte[44];
            inputstream.readFully(abyte1);
            RaceCanvas.resultSound = new Sound(abyte1, 1);
            inputstream.close();
        }
        catch(IOException ioexception) { }
        try
        {
            // 624 shorts make 39 palette rows of 16 colours, and SpriteSheet picks a row by
            // multiplying its palette index by 16. The same shorts go to drawPixels with format
            // 4444, so each one is a 16-bit ARGB colour.
            DataInputStream datainputstream1 = new DataInputStream(getClass().getResourceAsStream("/f1/Resources/paletas.bin"));
            RaceCanvas.palettes = new short[624];
            for(int i1 = 0; i1 < 624; i1++)
                RaceCanvas.palettes[i1] = datainputstream1.readShort();

            datainputstream1.close();
        }
        catch(Exception exception1) { }
        // These sheets must follow the palette load, because they decode through
        // RaceCanvas.palettes as they read. Format 6 has storage bits 4, so the six title frames
        // become Images at 4 bits per pixel; format 8 keeps the 91 font glyphs packed at 2 bits
        // per pixel. With a null stream, each sheet opens and closes its own file.
        RaceCanvas.titleSprites = new SpriteSheet(null, "/f1/Resources/topgam_total.bin", (short)6, (short)0, RaceText.titlePalettes, RaceText.titleTransparency, (byte)6, RaceText.titleSizes);
        RaceCanvas.fontSprites = new SpriteSheet(null, "/f1/Resources/typo.bin", (short)91, (short)0, RaceText.fontPalette, RaceText.transparentFlags, (byte)8, RaceText.glyphSize);
    }

    private RaceCanvas canvas;
    public static MainClass midlet;
    /**
     * A shared handle, reopened by each load and each save and closed after it.
     */
    public static RecordStore hiScoreStore;
    /**
     * Three rows of five scores, persisted as 15 ints.
     */
    public static int scores[][];
    public static int bestScore;
    /**
     * The sound setting and lap count are instance fields but persist as the last two bytes of the
     * record; on first run they default to 1 and 3.
     */
    public byte sound;
    public byte lapCount;
    public static String platform;
    /**
     * MIDP key codes chosen in the constructor for steering combined with the brake.
     */
    public static int leftKey;
    public static int rightKey;

    static 
    {
        // Runs at class load, before the constructor, so scores exists whichever path
        // initResources takes and stays all zero if loading fails early.
        System.gc();
        scores = new int[3][5];
    }
}
