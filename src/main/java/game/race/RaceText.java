/*
 * Collects the fixed data of a racing game into one interface, so any implementing class can use
 * each value by its bare name. It holds the Spanish on-screen text, menu and help page layouts,
 * driver labels, default records and race scoring, plus numeric layout, sprite-sheet, steering and
 * track tuning values. There are no methods and no mutable fields, though the arrays' elements can
 * still be changed by code that reaches them. Several arrays run in parallel and must keep
 * matching lengths.
 */
package game.race;

/**
 * Fields of an interface are implicitly public, static and final, so the fields written without
 * those modifiers behave the same as those that carry them.
 */
public  interface RaceText {

    /**
     * The trailing comments number each position from 0 to 76; inserting a string in the middle
     * shifts every later position, so new text belongs at the end.
     */
    static final public String []messages =
    {"Continuar",//0
            "Menu",//1
            "Cargando",//2
            "",//3
            "Volver",//4
            "Borrar",//5
            "Records",//6
            "Controles",//7
            " ",//8
            "Ok",//9
            "pulsa una tecla",//10
            "Nuevo record",//11
            "introduce tu nombre",//12
            "carrera",//13
            "ELIGE CIRCUITO",//14
            "Aceptar",//15
            "terminada",//16
            "BOXES",//17
            "neum\u00e1ticos",//18
            "desarrollo",//19
            "carga",//20
            "blandos",//21
            "medios",//22
            "duros",//23
            "corto",//24
            "largo",//25
            "Cambiar",//26
            "Terminar",//27
            "aerodin\u00e1mica",//28
            "CARRERA",//29
            "ENTRENAMIENTOS",//30
            "VUELTA RAPIDA",//31
            "PARRILLA SALIDA",//32
            "CLASIFICACION CARRERA",//33
            "CLASIFICACION MUNDIAL",//34
            "piloto",//35
            "tiempo",//36
            "punt.",//37
            "final sesi\u00f3n",//38
            "FINAL CAMPEONATO",//39
            "\u00a1Enhorabuena!",//40
            "Has terminado ",//41
            " en el mundial.",//42
            "Intenta mejorar ",//43
            "tu posicion",//44
            "tus tiempos",//45
            "Mundial",//46
            "vuelta r\u00e1pida:",//47
            "Si",//48
            "No",//49
            "Nombre de usuario",//50
            "Introduce tu nombre",//51
            "Nuevo Record!",//52
            "No",//53
            "Si",//54
            "enviando record...",//55
            "registrando usuario...",//56
            "error registrando",//57
            "error enviando",//58
            "Quieres enviar record",//59
            "al torneo F. Alonso 2004?",//60
            "record enviado!",//61
            "tu nueva puntuacion:",//62
            "tu record en",//63
            "telefonica:",//64
            " puntos",//65
            "error enviando",//66
            "Password",//67
            "Introduce password",//68
            "Registrate en la",//69
            "comunidad de juegos",//70
            "de Movistar e-mocion.",//71
            "Coste : 0,30 euros.",//72
            "Volver a intentarlo?",//73
            "Puntuacion enviada!",//74
            "Posicion en el Ranking: ",//75
            "Puntuacion del primero:"//76
    };


    /**
     * Six labels, the same count as the entries in pointsPerPlace.
     */
    static final public String [] driverNames=
    {"F Alon",
            "M Shum",
            "J Momt",
            "R Bari",
            "J Tull",
            "R Shum",
    };

    /**
     * Each inner array is one menu, and the rows differ in length (5, 3 and 4 entries), so code
     * walking a menu must use that row's own length.
     */
    static final public String [][]menuOptions =
    {
        {   //main menu options
            "records>",
            "controles>",
            "jugar>",
            "opciones>",
            "salir>"
        },
        {
            "sonido",
            "n. vueltas",
            "menu>"
        },
        { //contest menu
                "entrenar>",
                "carrera>",
                "campeonato>",
                "menu>"
        }
    };

    /**
     * Index 0 holds the negative answer and index 1 the positive one.
     */
    static final public String [] yesNoOptions =
    {
            " no>",
            " si>"
    };

    /**
     * Four pages, each led by its title line; the last page has five lines and the others six.
     */
    static final public String [][] helpScreens=
    {
        {
            "TECLAS",
            "6 : Derecha",
            "4 : Izquierda",
            "5 : Freno",
            "7 : Izqui. + Freno",
            "9 : Dere. + Freno"
        },
        {
                "TECLAS (II)",
                "El acelerador",
                "es automatico.",
                "Numero de vueltas",
                "configurable en",
                "el menu de opciones"
        },
        {
                "BOXES",
                "Neumaticos:",
                "blandos = -vueltas",
                "Desarrollo:",
                "corto = +aceleracion",
                "largo = +vel. punta"
        },

        {
                "BOXES (II)",
                "Carga aerodinamica:",
                "poca = +vel.punta",
                "mucha = +agarre en",
                "curvas"
        }
    };

    /**
     * menu, game, qualify and championship take the consecutive values 0 to 3.
     */
    static final byte menu=0;

    static final byte game=1;
    static final byte qualify=2;
    static final byte championship=3;
    static final byte [] menuDefaults = {2,0,1,0};

    static final short panelWidth=188;

    /**
     * The help pages bind keys to the first five of these moves and state that the accelerator is
     * automatic.
     */
    static final byte left=0;
    static final byte right=1;
    static final byte brake=2;
    static final byte leftBrake=3;
    static final byte rightBrake=4;
    static final byte accelerate=5;

    static final byte maxLaps=20;
    static final byte maxSectors=4;
    static final byte timerLength=16;
    static final byte fontSize=39;
    static final byte off=0;
    static final byte on=1;
    static final byte weak=2;
    static final byte medium=3;
    static final byte strong=4;
    static final byte maxThreshold=8;
    static final byte rpmMax=16;
    /**
     * Compound, gear and wing codes continue one number range (0 to 2, then 3 and 4, then 5 and 7,
     * then 8 to 10 below), so no two of these codes are equal.
     */
    static final byte softCompound=0;
    static final byte mediumCompound=1;
    static final byte hardCompound=2;
    static final byte shortGear=3;
    static final byte longGear=4;

    static final byte lowWing=5;
    static final byte highWing=7;
    static final byte pitTraffic=8;
    static final byte qualifySet=9;
    static final byte raceSet=10;
    /**
     * 127 is the largest value a byte can hold, so this capacity cannot be raised without widening
     * the type.
     */
    static final byte ringListCapacity=127;

    /**
     * bestLaps and mistakes, like active and inactive, are both 0 and 1, so each pair only
     * distinguishes two cases.
     */
    static final byte bestLaps=0;
    static final byte mistakes=1;
    static final byte active=0;
    static final byte inactive=1;

    static final boolean [] opaqueFlags = {false};
    static final byte [] backdropPalette = {35};
    static final short [] backdropSize = {176,188};
    /**
     * Twelve values, two for each of the six entries in titlePalettes and titleTransparency; the
     * three arrays must change together.
     */
    static final short [] titleSizes = {176,32,88,16,32,32,32,32,32,32,32,32};
    static final byte [] titlePalettes = {0,1,2,2,2,2};
    static final boolean [] titleTransparency = {true,true,false,false,false,false};
    static final byte [] fontPalette = {4};
    static final byte menuColumns=3;
    static final byte menuRows=4;
    static final short [] glyphSize = {8,16};
    static final boolean [] transparentFlags = {true};

    /**
     * Holds 91 widths across three source lines (34, 36 and 21 values), ranging from 3 to 9, one
     * of them wider than the 8 in glyphSize.
     */
    static final byte [] charWidths = {5,7,8,7,7,7,7,3,7,7,7,7,7,9,7,7,6,6,6,6,6,6,6,6,6,6,7,7,7,7,7,8,7,6,
            6,6,6,6,6,6,6,3,6,6,5,7,6,6,6,6,6,6,5,6,6,7,6,6,6,7,7,7,7,7,4,6,6,6,6,6,
            6,6,6,3,5,6,3,7,6,6,6,6,6,6,6,6,6,7,6,6,6};

    // one record per circuit, the last entry is their sum
    static final int [] defaultRecords = {115100,146800,145200,134500,541600};
    /**
     * Matches the five entries of defaultRecords, whose last value is the sum of the other four:
     * 115100 + 146800 + 145200 + 134500 = 541600.
     */
    static final byte recordCount=5;
    static final byte [] loadBarSize = {68,6};
    static final byte recordRowHeight=14;
    static final byte recordLineSpacing=14;

    /**
     * The view is square, 168 by 168, inside a screen height of 216.
     */
    static final short viewWidth=168;
    static final short viewHeight=168;
    static final short horizonY=40;
    static final short horizonStep=4;
    static final byte stripHeight=12;
    static final byte numberWidth=8;
    static final short screenHeight=216;
    static final short edgeWidth=64;
    static final byte stripCount=6;
    static final short roadScale=322;
    static final short fixedOne=256;
    /**
     * laneStep and laneCount both equal 1 << laneShift, so shifting by laneShift multiplies or
     * divides by four; the three must change together.
     */
    static final int laneCount=4;
    static final int laneStep=4;
    static final byte laneShift=2;
    static final int carWidth=48;
    static final int carHeight=48;
    static final int carSpriteWidth=64;
    static final public int sliderWidth=32;

    static final public int serverIndex=100663296;
    static final public int sliderOffset=1536;
    static final public int descHeight=201326592;
    static final public int deviceParam=3072;

    //screen
    static final public byte COLISION=0;

    /**
     * Entry 0 is first place and the values fall as place rises, so a driver placed first then
     * third gets 10 + 6 = 16 points.
     */
    static final byte [] pointsPerPlace = {10,8,6,5,4,3};
    static final byte carSpacing=32;
    static final public short friction=10;
    static final public short viscosity=6;
    static final public byte wheelPlumb=9;
    static final public short weight=9;
    /**
     * angularDrag is 1365 and steerConst is 2048, values on the same integer scale as the other
     * steering terms.
     */
    static final public short angularDrag=1365;
    static final public short steerConst=2048;


    static final short steerSpeedFactor=108;

    /**
     * These codes share one byte range with timer and slip below, and some of them hold equal
     * values.
     */
    static final byte engineFlags= 9;
    static final byte off2=0;
    static final byte on2=1;
    static final byte natAspVar=2;
    static final byte steerMotorVar=3;
    static final byte pitVar=4;
    static final byte usePits=6;
    static final int maskS=51;
    static final byte timer=0;
    static final byte slip=1;
    static final byte temp=27;
    static final byte damage=17;
    static final byte wear=18;
    static final byte rain=22;
    static final byte speed=27;
    static final byte laps=28;
    static final byte scannerFreq =2;

    static final byte [] palettes4Bit = {19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,22,34,34,34,34,33,33,33,33,
            33,26,21};
    /**
     * Holds 58 values, two for each of the 29 palettes4Bit entries. Keep that 2:1 ratio when a frame
     * is added or removed.
     */
    static final short [] sizes4Bit = {24,23,24,24,24,23,24,24,24,23,24,21,24,21,24,20,24,21,24,21,24,20,24,17,24,
            15,24,13,24,16,24,19,24,21,176,12,8,8,8,8,8,8,8,8,16,16,16,16,16,16,16,16,16,16,
            164,68,176,28};
    /**
     * Each rival palette list has a single entry.
     */
    static final byte [] rivalPaletteA = {20};
    static final byte [] rivalPaletteB = {32};
    /**
     * Lap and time readouts both use five digits, each 8 wide and 18 high.
     */
    static final byte lapDigits=5;
    static final byte digitWidth=8;
    static final byte digitHeight=18;
    static final public byte track =1;
    static final byte timeDigits=5;
    static final byte timeSpacing=6;
    static final byte lightsX=19;
    static final byte lightsY=18;

    /**
     * Twenty-three palette numbers, one per frame, which sizes3Bit and transparency3Bit follow
     * position by position.
     */
    static final byte [] palettes3Bit = {23,25,25,25,25,28,30,31,24,24,24,24,24,24,24,24,24,24,27,29,29,29,29};
    /**
     * Holds 46 values, two for each of the 23 palettes3Bit entries, just as transparency3Bit has
     * one flag per entry. All three arrays must change together.
     */
    static final short [] sizes3Bit = {128,12,8,8,8,8,8,8,8,8,24,24,8,8,8,8,8,13,8,13,8,13,8,13,8,13,8,13,8,13,
            8,13,8,13,8,13,176,24,160,107,160,107,160,107,160,107};
    /**
     * Only positions 1 to 5 are true; the rest are false.
     */
    static final boolean [] transparency3Bit = {false,true,true,true,true,true,false,false,false,false,false,false,false,false,false,
            false,false,false,false,false,false,false,false};
    /**
     * sceneryRange of 96 equals sceneryStep of 64 plus half of it again.
     */
    static final short sceneryWidth=16;
    static final short sceneryHeight=12;
    static final short sceneryRange=96;
    static final short sceneryStep=64;
    static final byte [] flagPalette = {29};

    /**
     * Sixteen signed values, some negative, so readers must treat each as a signed byte and not
     * mask it to 0 to 255.
     */
    static final byte [] trackWraps = {2,1,0,5,1,1,1,5,-2,1,2,3,-1,1,1,3};
    static final public byte objSize=4;
    /**
     * collisionStep of 2 goes ten times into collisionRange of 20.
     */
    static final byte collisionStep=2;
    static final byte collisionRange=20;
}
