/*
 * Starts the game as a MIDlet: startApp switches the backlight on, loads saved times and settings,
 * builds the melodies and images, then creates the RaceCanvas and shows it. Saved data lives in
 * one record of the "HiScore" record store, written by saveScores and read by loadScores in the
 * same field order; on first run, defaults derived from lapTimes are written instead. Melodies and
 * images are stored in RaceCanvas statics, so loading precedes the canvas's construction. exitGame
 * reaches the running MIDlet through the static instance.
 */
package rennera;

import com.siemens.mp.color_game.Sprite;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.MelodyComposer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MainClass extends MIDlet implements GameConfig {

    /**
     * Stored after the fifteen best times; first-run default comes from computeRatio.
     */
    public static int hiScore;



    private RaceCanvas gameScreen;

	


	/**
	 * Opened and closed within each load or save.
	 */
	public static RecordStore recordStore;

	/**
	 * Three rows of five, stored row by row.
	 */
	public static int[][] bestTimes;



	/**
	 * Set by the constructor and cleared by exitGame, which needs it non-null.
	 */
	public static MainClass instance = null;
	

	
	static {
		System.gc();
		bestTimes = new int[3][5];
	}
	
	// Keeps a static reference to the running MIDlet
	public MainClass() {
		super();
		instance = this;
	}
	
	
    public void startApp() {
    	
    
        Light.setLightOn();
        System.gc();
        // Load scores, settings, melodies and images
        loadScores();
       
        // Built after loadScores so the melodies and images are already assigned.
        gameScreen = new RaceCanvas();
        Display.getDisplay(this).setCurrent(gameScreen);
        
       
    }

    public void pauseApp() {
    	
    }

    public void destroyApp(boolean unconditional) {
    	

        Light.setLightOff(); 
        
    }
    
    public static void exitGame() {
    	// destroyApp runs first to switch the light off before the platform is told the MIDlet has
    	// ended.
    	instance.destroyApp(true);
    	instance.notifyDestroyed();
    	instance = null;
    }
    
    
    // sessionCode 1 adds a new record, anything else overwrites record 1
    public void saveScores ( byte sessionCode ) {
		
    	ByteArrayOutputStream bytestream = null;
		DataOutputStream datastream = null;
		byte[] flow_record;
		bytestream = new ByteArrayOutputStream();
		datastream = new DataOutputStream(bytestream);
		
		try { 
			
			// Record layout: fifteen ints, then hiScore, then three setting bytes, 67 bytes in
			// all; loadScores reads the same order, so change both together.
			for (byte b=0; b<3; b++) {
				
			for (byte bb=0; bb<5; bb++) {
			
			datastream.writeInt(bestTimes[b][bb]);
				
			}

			}
	        datastream.writeInt(hiScore);     
            datastream.writeByte(vibrationSetting);
            datastream.writeByte(soundSetting);
			datastream.writeByte(lapSetting);
            // Closing flushes the stream before toByteArray copies it.
            datastream.close();  
			flow_record = bytestream.toByteArray();
	        recordStore = RecordStore.openRecordStore("HiScore", true );              
			// The first record added to an empty store gets ID 1, the ID that setRecord and
			// getRecord use.
			if (sessionCode == 1) {recordStore.addRecord(flow_record, 0, flow_record.length);}
			else {recordStore.setRecord(1, flow_record, 0, flow_record.length);}	
			recordStore.closeRecordStore();
		}
		catch (Exception e) {
			// On any failure nothing is saved; the inner catch absorbs a second error if the store
			// is not open.
			try { recordStore.closeRecordStore(); } catch (Exception e2) {}
		}
		
	}

    
    
    /**
     * Persisted as bytes; first-run defaults are 1, 1 and 3.
     */
    public byte soundSetting;
    public byte vibrationSetting;
    public byte lapSetting;
    
    private void loadScores () {
    	try {
			ByteArrayInputStream bytestream = null;
			DataInputStream datastream = null;
			recordStore = RecordStore.openRecordStore("HiScore",true);
			// An empty store means first run, so defaults are built and saved.
			if(recordStore.getNumRecords() == 0) {

			for (byte b=0; b<3; b++) {

			for (int bb=0; bb<5; bb++) {

			// E.g. row 2, column 4: 541600 * 7 = 3791200.
			bestTimes[b][bb] = lapTimes[bb] * (3 + 2*b);

			}

			}
				
				vibrationSetting = 1; soundSetting = 1;
				lapSetting = 3;
				// Arguments are 541600 * 9 / 5 = 974880 and 541600.
				hiScore = RaceCanvas.computeRatio ( 
										lapTimes[4] * 9 / 5,
										lapTimes[4] );
				// Closed before saveScores, which reopens the store and adds record 1.
				recordStore.closeRecordStore();  saveScores((byte) 1);
				
			} else {
				byte[] record = recordStore.getRecord(1);
				
				bytestream = new ByteArrayInputStream(record);
				datastream = new DataInputStream( bytestream );

				for (byte b=0; b<3; b++) {

				for (int bb=0; bb<5; bb++) {

				bestTimes[b][bb] = datastream.readInt();

				}

				}
				hiScore = datastream.readInt();
			vibrationSetting = datastream.readByte();
			soundSetting = datastream.readByte();
			lapSetting = datastream.readByte();
				
				datastream.close();
				recordStore.closeRecordStore();
			}
		} catch ( Exception e ) {
			
		}
		
		
		// Intro melody
    	int[] introMelodyNotes = {24, 5, 24, 5, 24, 5, 24, 5, 58, 3, 24, 5, 24, 5, 24, 5, 24, 5, 58, 3, 25, 5, 25, 5, 25, 5, 25, 5,
    							  58, 3, 24, 5, 24, 5, 24, 5, 24, 5, 58, 3, 29, 5, 29, 5, 29, 5, 29, 5, 58, 3, 24, 5, 24, 5, 24, 5, 24, 5,
    							  58, 3, 29, 5, 29, 5, 29, 5, 29, 5, 58, 3, 31, 5, 31, 5, 31, 5, 31, 5, 58, 3, 24, 5, 24, 5, 24, 5, 24, 5,
    							  24, 0, 24, 4, 58, 3, 24, 4, 58, 3, 24, 4};
		// Each melody is built once into a RaceCanvas static; the second argument is 180 here and
		// 320 for the others.
		RaceCanvas.melodyIntro = new MelodyComposer(introMelodyNotes,180);
		
		// Score melody
    	int[] scoreMelodyNotes = {28, 3, 31, 3, 24, 3, 28, 3, 31, 3, 24, 3, 29, 3, 33, 3, 24, 3, 29, 3, 33, 3, 24, 3, 28, 3, 31, 3,
    							  24, 3, 28, 3, 32, 3, 24, 3, 29, 3, 33, 3, 24, 4, 24, 4, 24, 1};
		RaceCanvas.melodyScores = new MelodyComposer(scoreMelodyNotes,320);
		
		// Menu melody
    	int[] preGameMelodyNotes = {24, 2, 24, 2, 31, 2, 36, 1, 36, 2, 36, 2, 36, 2, 34, 2, 31, 2, 29, 2, 33, 2, 34, 2, 31, 2, 29, 2,
    								24, 2, 24, 2, 31, 2, 36, 1, 40, 4, 39, 10, 38, 2, 36, 1, 24, 2, 36, 2, 24, 2, 34, 2, 24, 2, 36, 2, 34,
    								2, 24, 2, 24, 2, 31, 2, 36, 1, 36, 2, 36, 2, 36, 1, 34, 2, 31, 2, 29, 2, 33, 2, 34, 2, 31, 2, 29, 2, 24,
    								2, 39, 2, 36, 2, 34, 2, 31, 2, 29, 2, 24, 2, 27, 2, 24, 4, 24, 4, 24, 0};
		RaceCanvas.melodyMenu = new MelodyComposer(preGameMelodyNotes,320);
		
		// Winning melody
    	int[] raceWinningNotes = {26, 3, 58, 2, 29, 3, 58, 2, 26, 1, 29, 2, 31, 2, 33, 2, 24, 3, 58, 2, 28, 3, 58, 2, 24, 1, 28, 2,
    								29, 2, 31, 2, 62, 0};
		RaceCanvas.melodyWin = new MelodyComposer(raceWinningNotes,320);
		
		// Losing melody
    	int[] raceLosingNotes = {31, 2, 28, 2, 24, 2, 33, 1, 29, 2, 24, 2, 34, 1, 29, 2, 24, 2, 33, 1, 29, 2, 24, 1, 62, 0};
		RaceCanvas.melodyLose = new MelodyComposer(raceLosingNotes,320);
		
		
        // Load various images as sprites and background
		
		try {
			
			// A missing resource aborts the rest of this block, leaving later images unset.
			RaceCanvas.backdropImage = Image.createImage("/f1/Resources/alonso_scr.png");
			
			RaceCanvas.overlayImageA = Image.createImage("/f1/Resources/topgam.png");
			RaceCanvas.overlayImageB = Image.createImage("/f1/Resources/presents.png");

				// background noise images
				for (int b=0; b<4; b++) {
				
				// Files are numbered 1 to 4 while array indexes run 0 to 3.
				RaceCanvas.backgroundImages[b] = Image.createImage("/f1/Resources/ruido_" + String.valueOf(b+1)  + ".png");
				
				}
		
           
				// letter sprites, normal and dark
				for (int b=0; b<4; b++) {
				
				// Letter sheets are numbered from 0, unlike the background files.
				Image image = Image.createImage("/f1/Resources/typo_" + String.valueOf(b)  + ".png");
				// The letter sheets are cut into 8x11 frames, the same size as letterSize in
				// GameConfig.
				RaceCanvas.letterSprites[b] = new Sprite( image, letterSize[0], letterSize[1] );
								
				image = Image.createImage("/f1/Resources/typodark_" + String.valueOf(b)  + ".png");
								
				// The dark sheet goes into the parallel array at the same index.
				RaceCanvas.letterSpritesAlt[b] = new Sprite( image, letterSize[0], letterSize[1] );
								
				
				}
				
		} catch ( Exception e ) {
			
			
							
		}
		
    
    }
    
  
    
}
