/*
 * Collects the game's constants in one interface: Spanish screen texts, menu and help pages,
 * driver names, and numeric values for states, pit and car options, timings, scoring and drawing.
 * Interface fields are implicitly public static final, so MainClass reaches them unqualified by
 * implementing the interface, as it does with lapTimes and letterSize.
 */
package rennera;

// Shared text tables and numeric constants
public interface GameConfig {



	/**
	 * Callers pick labels by position, so inserting or removing an entry shifts every later label;
	 * "Ok" appears twice and some entries are empty or a single space.
	 */
	static final String[] menuLabels = {

			"Continuar", "Menu", "Cargando",

			"", "Volver", "Borrar", 

			"Records", "Controles", " ", "Ok", "pulsa una tecla",

			"Nuevo record", "introduce tu nombre",

			"carrera",

			"ELIGE CIRCUITO", "Aceptar", 

			"fin",

			"BOXES", "neumaticos", "desarrollo",

			"carga", "blandos", "medios", "duros",
			"corto", "largo", "Cambiar", "Ok", "aero.",

			"CARRERA",

			"ENTRENAMIENTOS", "VUELTA RAPIDA",
			
			"PARRILLA SALIDA",
			
			"CLASIFICACION CARRERA",

			"CLASIFICACION MUNDIAL",
			"piloto", "tiempo", "pnt.",
			"final sesi\u00f3n", "FINAL CAMPEONATO",
			"\u00a1Enhorabuena!", "Has terminado ", "",

			"Intenta mejorar ","tu posicion","tus tiempos",

			"Mundial", "vuelta r\u00e1pida:",
			"Si", "No",

			"Nombre de usuario", "Introduce tu nombre",
			"enviando record...", "registrando usuario...",
			"error registrando",  "error enviando",
			"record enviado!", "Siguiente",
			" puntos", "Deseas enviarlo?", "Coste: 0,30 euros.",
			"tu pt. en redejemplo", " pt.", "Password",
			"Introduce password", "Registrate en portalejemplo.",
			"Volver a intentarlo?",
			"Enviado. Pos: ", "Puntos del primero:"

	};
	
	
	static final String[] pilotNames = {
	    "F Alon", "M Shum",	"J Momt", "R Bari", "J Tull", "R Shum"
	    
	};
	
	
 	/**
 	 * Three menus as rows of item labels: the first has five items and the other two have four,
 	 * each of those ending in a "menu>" item.
 	 */
 	static final String[][] menuTable = {
		{ "records>", "controles>", 
		  "jugar>",
		"opciones>", "salir>" },
		{ "vibracion", "sonido", "n. vueltas", "menu>" },
		{ "entrenar>", "carrera>", "campeonato>", "menu>" } 

	};

	 /**
	  * Index 0 holds the no label and index 1 the yes label, so a 0/1 setting can index it
	  * directly.
	  */
	 static final String[] yesNoLabels = {" no>"," si>"};

	
	 /**
	  * Six help pages; element 0 of each is its title and the remaining two to four strings are
	  * its body lines.
	  */
	 static final String[][] helpPages = {
	
	    {"TECLAS",
	    	    
	    "6 : Derecha",
	    "4 : Izquierda",
	    "5 : Freno"
	    
	    },
	    
	    {"TECLAS (II)",
	    	    
	    "7 : Izqui. + Freno",
	    "9 : Dere. + Freno",
	    "El acelerador es",
	    "automatico."		    	    	   
	    	    
	    },
	    
	    {"TECLAS (III)",
	    	    
	    "Numero de vueltas",
	    "configurable en",
	    "el menu de opciones."		    	    	   
	    	    
	    },    
	    {"BOXES",
	    	    
	    "Neumaticos:",
	    "blandos = -vueltas"    	    
	    	    
	    },    
	    {"BOXES (II)",
	    	    
	    "Desarrollo:",
	    "corto = +aceleracion",
	    "largo = +vel. punta"
	    	    
	    	    
	    },
	    
	    {"BOXES (III)",
	    	    
	    "Carga aerodinamica:",
	    "poca = +vel.punta",
	    "mucha = +grip curvas"
	    	    
	    	    
	    }


	};


	 final int gridRows = 34;

	final byte noneState = 0, firstState = 1, secondState = 2,
	thirdState = 3;
	
	/**
	 * With noneState to thirdState valued 0 to 3, this holds the values 2, 0, 1, 0.
	 */
	final byte[] defaultItems = { secondState, noneState, firstState, noneState };

	final short titleY = 66;
	
	final byte pitWindow = 0, pitEntry = 1, pitExit = 2,
	pitLane = 3, pitStop = 4, pitLimit = 5;

	final byte modeNormal = 0, controlRange = 16,
	trackOvalB = 35;

	final byte driverMenu = 0, raceMenu = 1,
	rankMenu = 2, tyreCount = 4, fuelCapacity = 8,
	engineLimit = 16;

	final byte optionTyres = 0, optionGear = 1, optionWing = 2,
	optionBrake = 3, optionRear = 4, optionFront = 5,
	optionSpeed = 7, optionGrip = 8, optionLoad = 9,
	optionAir = 10, optionSoft = 11;

	/**
	 * Equals 127, the largest byte value.
	 */
	final byte maxValue = Byte.MAX_VALUE;	

	final byte keyUp = 0, keyDown = 1;

	/**
	 * These share the values 0 and 1 with keyUp and keyDown, so the two pairs cannot be told apart
	 * by value alone.
	 */
	final byte keyNone = 0, keyLeft = 1;

	/**
	 * Final fixes only the array reference, so the single element of this and the other
	 * one-element arrays below can still be rewritten while the game runs.
	 */
	final boolean[] pitFlags = { false };

	final byte[] pitCornerSpeed = { 5 };
	
	final short pitSpeed =  51;
	
	final short[] sectorLimits = { 96, 19, 88, 16, 32, 32 };

	final static byte[] stageIndex = { 0, 1, 2 };

	final static boolean[] stageEnabled = { true, true, false };

	final static byte[] stageCount = { 4 };

	/**
	 * stageRepeat copies stageCount[0] once, when the interface is initialised, so it stays 4 even
	 * if that element later changes.
	 */
	final byte stageLength = 3, stageRepeat = stageCount[ 0 ];

	final short[] letterSize = { 8, 11 };

	final static boolean[] soundFlags = { true };
	
	/**
	 * Every entry lies between 2 and 8, so none exceeds the 8 in letterSize[0].
	 */
	final byte[] charWidths = { 4, 6, 8, 8, 8, 8, 8, 4, 5, 7, 8, 8, 6, 7, 6, 8, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 6, 6, 6, 7, 6, 8, 8, 4, 4, 4, 4, 4, 4, 5, 4, 2, 4, 4, 4, 6, 4, 4, 4, 4, 4, 4, 4, 4, 4, 6, 4, 4, 4, 5, 7, 7, 6, 6, 3, 4, 4, 4, 4, 4, 4, 4, 4, 2, 3, 4, 2, 6, 4, 4, 4, 4, 4, 4, 4, 4, 4, 6, 4, 4, 4 };

	/**
	 * MainClass seeds the best-time table from these, multiplying entry bb by 3, 5 or 7 for rows 0
	 * to 2, e.g. 115100 * 3 = 345300, and derives the default high score from index 4.
	 */
	final int[] lapTimes = { 115100, 146800, 145200, 134500, 541600 };

	final byte trackWidth = 9, trackHeight = 6;

	final byte barSize[] = { 50, 5 };

	final byte rankLimit = 15;
	
	
		final byte lapCount = 9;
		
	final short turnLimit = 90, turnOffset = 54, turnWindow = 23, turnCount = 5;
	
	final byte turnIndex = 6, gearCount = 8;
	
	final byte frameRate = 6;
	
	final short frameLimit = 322;
	
	final int colorRed = 4;
	
	final int colorGreen = 4;

	final byte colorBlue = 2;
	
	final int fontSize = 24, fontHeight = 24;
	
	final int imageSize = 64, imageOffset = 32, maskRed = 50331648,
	maskGreen = 768, maskBlue = 100663296, maskAlpha = 1536;

	final byte fillMode = 0;
	
	/**
	 * Six descending entries, one per name in pilotNames.
	 */
	final byte[] pointsPerPlace = { 10, 8, 6, 5, 4, 3 };
	
	final byte carWidth = 32;
	
	final short carHeight = 10, carSpeed = 6;

	final byte carLimit = 9;

	final short carPower = 768,

	carTorque = 1152;

	final byte carWeight = 14;

	final short carGrip = 54;

	final byte dirNone = 0, dirUp = 1, dirRight = 2,
	dirDown = 3, dirLeft = 4, dirMax = 6;

	final byte stateNone = 0,
	stateRun = 1, stateEnd = 28, stateMenu = 17, stateRace = 18, stateResult = 22, stateOver = 27;

	final short[] frameSizes = { 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
                                          	  12, 11, 12, 12, 12, 12, 12, 12, 12, 12, 12, 10, 12, 10, 12, 9, 12, 9, 12, 10,
                                          	  12, 10, 12, 11, 78, 5, 8, 8, 8, 8, 8, 8, 8, 8, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 18,
                                          	  65
                                          	  
                                          	  };

	final byte penaltyTime = 5, penaltyLimit = 8, warnLevel = 1, warnCount = 5, warnLimit = 6;

	

	final short blockCosts[] = { 64, 5, 8, 8, 8, 8, 8, 8, 8, 8, 16,
				    9, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8 }, blockSize = 16, blockStep = 9;

	final short blockLimit = 64;

	final short blockRows = 40, blockCols = 14, blockWidth = 104,
	blockHeight = 56, blockOffset = 24;

   /**
    * Sixteen signed values laid out as four groups of four.
    */
   final byte[] trackWraps = { 2, 1, 0, 5,
                                                      		                    1, 1, 1, 5,
                                                      		                    -2, 1, 2, 3,
                                                      		                    -1, 1, 1, 3 };

	final byte deltaLimit = 4, deltaStep = 2, deltaCount = 20,

	deltaMax = 35 ;





}
