/*
 * Runs one of four background animations per button, chosen by a type string in prep_back and
 * advanced one frame by each call to animate: a rippling water surface that refracts an image,
 * metaball blobs blended through a 128-entry palette, a steady hue rotation of an image, and a
 * polar warp of an image. Each *_prep_back reads parameters from the button (names carry the
 * button index), clamps them and precomputes tables into shared instance fields. The matching
 * *_animate then writes pixels straight into the int array returned by
 * button.getScreen(buttonIndex). prep_back must therefore run before animate, and animate draws
 * nothing while mode is still -1.
 */
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.PixelGrabber;

class anfybuttonplugin
{

  /**
   * Host object that supplies parameters, images, sizes and the per-button screen array every
   * effect draws into.
   */
  anfybutton button;
  /**
   * Index appended to parameter names and passed to getMySize and getScreen; stays -1 until
   * prep_back sets it.
   */
  private int buttonIndex = -1 ;
  /**
   * Effect selector: 0 water, 1 blobs, 2 hue rotation, 3 warp; -1 means no type matched and
   * animate does nothing.
   */
  private int mode = -1 ;
  /**
   * When true, Water flips bufferSwap once per frame; when false, Water runs a second update pass
   * into the other buffer within the same call.
   */
  boolean buffered;
  boolean fastMode;
  int gridWidth;
  int gridHeight;
  int displayWidth;
  int displayHeight;
  /**
   * Cell size in screen pixels for the water effect, clamped to 1..8 in aw_prep_back.
   */
  int scale = 1;
  /**
   * Source image pixels for the water effect, row-major with gridWidth entries per row;
   * black-water mode copies from it by refracted index.
   */
  int[] pixels;
  /**
   * When true, the water effect drops only a fixed circle at dropCenterX/dropCenterY, and the
   * orbit, random and pattern disturbances are skipped.
   */
  boolean fixedDrops;
  int dropCenterX;
  int dropCenterY;
  int dropInterval;
  int fixedRadius;
  /**
   * The two water height fields; bufferSwap picks which one Water writes, and every disturbance
   * method writes that same one.
   */
  float[] waveBufA;
  float[] waveBufB;
  /**
   * Equal to 2 to the power dampShift; each update subtracts height/damping, so dampShift 2 gives
   * 4 and removes a quarter of the wave per step.
   */
  float damping;
  int spotX;
  int spotY;
  int vx;
  /**
   * Either 0 or 1; selects waveBufA or waveBufB as the buffer being written this frame.
   */
  int bufferSwap;
  int vy;
  double angle;
  double angle2 = -0.6;
  int northOffset;
  int outColor;
  int dampShift;
  /**
   * Height added by a drop; half and quarter of it are used for the softer edges of orbits,
   * squares and patterns.
   */
  float amplitude;
  int i;
  boolean colorMode;
  int orbitMode;
  int dropRadius;
  /**
   * Frame counters for the random circle, square and pattern drops; each is compared before its
   * post-increment and reset to 0 when its drop fires.
   */
  int dropTick;
  int dropDelay;
  int squareSize;
  int squareTick;
  int squareDelay;
  boolean patternEnabled;
  int patternTick;
  int patternDelay;
  boolean timedMode = false;
  int timedTick;
  int count;
  int numDrops;
  int cellCount;
  /**
   * Per-channel copy of the source image, used only in colour mode so shading can be added and
   * clamped per channel.
   */
  short[] redChannel;
  short[] greenChannel;
  short[] blueChannel;
  int factor;
  int factor2;
  int sweep;
  int sweep2;
  int phase;
  int colorPhase;
  int numFrames;
  int quasiInfinito;
  int maxRad;
  int patternX;
  int patternY;
  int dx;
  int dy;
  int dy2;
  private Image sourceImage;
  private Graphics sourceGraphics;
  String imageName;
  String scaleParam;
  String colorParam;
  String timedParam;
  String bitDepthParam;
  String orbitParam;
  String patternParam;
  String patternDelayParam;
  String dropRadiusParam;
  String dropDelayParam;
  String squareSizeParam;
  String squareDelayParam;
  String unusability4Param;
  String unusability3Param;
  private Image offscreenImage;
  private Graphics offscreenGraphics;
  boolean paintError = false;
  String energylib2;
  int shadeMin;
  int shadeMax;
  int dropTimer;
  double timeA;
  double timeB;
  /**
   * 128 opaque ARGB colours indexed by the blob map values.
   */
  int[] palette;
  int mapWidth;
  int mapHeight;
  boolean reversePalette;
  boolean useAbsDistance;
  String reverseParam;
  String paletteParam;
  String sineMotionParam;
  byte[] palettered;
  byte[] palettegreen;
  byte[] paletteblue;
  /**
   * Blob intensity per screen pixel, 0..127, rebuilt each frame and used as the palette index.
   */
  byte[] blobMap;
  int blobSpeed;
  int pixelTotal;
  /**
   * Falloff table of (2*mapWidth) by (2*mapHeight) entries, each 0..127, shared by all blobs.
   */
  short[] blobField;
  int blobCount = 3;
  /**
   * Blob positions are fixed point with this many fractional bits, so a speed of 1 moves a blob
   * 1/16 of a pixel per frame.
   */
  static final int BLOB_SHIFT = 4;
  int delx;
  int dely;
  int cx;
  int cy;
  int loopIndex;
  /**
   * Margin in pixels that bouncing blobs keep from the left/top; maxX and maxY hold the matching
   * right/bottom limits.
   */
  static final int BORDER_X = 6;
  static final int BORDER_Y = 6;
  int maxX;
  int maxY;
  /**
   * Moving blobs; only their x, y, sx and sy are used here.
   */
  mmblob[] blobs;
  /**
   * Per-blob read position into blobField, recomputed each frame because the blob routines advance
   * it in place.
   */
  int[] blobOffsets;
  boolean sineMotion;
  int paletteIndex;
  /**
   * Centre points for sine motion, stored multiplied by 22 and used directly as fixed-point blob
   * positions.
   */
  int[] baseX;
  int[] baseY;
  int[] posXs;
  int[] posYs;
  double falloffScale;
  double falloffBase;
  double falloffK;
  int maxVal;
  int displayWindowWidth;
  int displayWindowHeight;
  int scaledHueWidth;
  int scaledHueHeight;
  int hueScale = 1;
  float hueSpeed;
  private Image overlayImage;
  int overlayX;
  int overlayY;
  int[] screenBuffer;
  /**
   * Cached hue, saturation and brightness of each source pixel, so each frame only shifts the hue
   * and converts back to RGB.
   */
  float[] hues;
  float[] saturations;
  int[] brightnesses;
  /**
   * Lowest channel value for each pixel, brightness * (1 - saturation), the same for every hue and
   * therefore cached.
   */
  int[] minBrightnesses;
  int deltaE;
  int deltaF;
  int pixelCount;
  private Image hueSourceImage;
  private Graphics othergrafico;
  private Image backBuffer;
  private Graphics backGraphics;
  boolean flame = false;
  /**
   * Hue shift accumulated over all frames; only its fractional part affects the colour.
   */
  float hueOffset;
  int warpWidth;
  int warpHeight;
  int warpScale = 1;
  int[] sourcePixels;
  int[] warpScreen;
  private Image sourceImage8;
  private Image warpImage;
  private Graphics gbuf;
  /**
   * Distance and angle of each destination pixel from the warp area centre, precomputed so each
   * frame needs only one trig pair per pixel.
   */
  float[] warpRadius;
  float[] warpAngle;
  Frame ownerFrame;
  int sourceWidth;
  int sourceHeight;
  int warpCount;
  int scaledWarpWidth;
  int scaledWarpHeight;
  private Image bufferImage;
  private Graphics bufferGraphics;
  float warpPhase;
  float warpOffset;
  float warpPhaseMin;
  float warpPhaseMax;
  float warpOffsetMin;
  float warpOffsetMax;
  int midx;
  int midy;
  float zoomx;
  float zoomy;
  int dampcount;
  int updatecounter;
  float relX;
  float relY;
  float warpPhaseStep;
  float warpOffsetStep;
  boolean freecam = false;
  int warpMode;
  int warpIndex;
  int warpOffsetOffset;
  /**
   * Constants used by warpx to shape its sine easing.
   */
  double piValue = Math.PI;
  double halfPi = Math.PI / 2;
  public static boolean debug;

public String prep_back( anfybutton button, int buttonIndex , String backType ) {

  this.button = button ;
  this.buttonIndex = buttonIndex ;

  // Each name is compared case-insensitively; a type matching none leaves mode as it was, so a
  // fresh instance keeps -1.
  if ( backType.equalsIgnoreCase(decodeString("\0230X!=")))
    mode = 0 ;
  if ( backType.equalsIgnoreCase(decodeString("\006=C&<")))
    mode = 1 ;
  if ( backType.equalsIgnoreCase(decodeString("\014$I")))
    mode = 2 ;
  if ( backType.equalsIgnoreCase(decodeString("\0230^4")))
    mode = 3 ;

  // Runs the setup for the selected effect; it fills the fields that the matching *_animate method
  // later reads.
  switch ( mode ) {

  case 0:
    aw_prep_back() ;
    break;

  case 1:
    bb_prep_back() ;
    break;

  case 2:
    hr_prep_back() ;
    break;

  case 3:
    wp_prep_back() ;
    break ;

  }

  // Always returns an empty string, whatever the type.
  return "" ;
}

public String animate() {

  // Advances the effect chosen in prep_back by one frame; with mode -1 no case matches and nothing
  // is drawn.
  switch ( mode) {

  case 0:
    aw_animate() ;
    break;

  case 1:
    bb_animate() ;
    break;

  case 2:
    hr_animate() ;
    break;

  case 3:
    wp_animate() ;
    break;

  }

  return "" ;
}

public String animate2() {
  // Returns an empty string without drawing.
  return "" ;
}

  byte wrapIndex( int index, int max, int width, int height )
  {
    // Subtracts max and, when the result falls below width, maps it to height - (width - rot1 -
    // 1); for index 5, max 3, width 4, height 10, rot1 is 2 and the result is 9. The byte cast
    // keeps only the low 8 bits.
    int rot1 = index - max;

    if ( rot1 < width ) return ( (byte) ( height - ( ( width - rot1 ) - 1 ) ) );

    else return ( (byte)rot1 );
  }

  public String aw_prep_back() {

    // read plugin parameters
    imageName = button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230X!=\015<M#*")) ;
    // A missing scale defaults to 1 here and is parsed to an int further down.
    scaleParam = button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230X!=\0272M(*")) ;
    if (scaleParam==null) scaleParam = "1" ;

    // The grid size is taken from the button size and divided by the current scale field before
    // the scale parameter is parsed further down.
    gridWidth  = button.getMySize("w",buttonIndex)/scale;
    gridHeight = button.getMySize("h",buttonIndex)/scale;
    colorParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230X!=\007>@+=")) ;
    if ( colorParam.equalsIgnoreCase(decodeString("\0354_"))) {
      colorMode=true;
    } else {
      colorMode=false ;
    }

    // A missing value defaults to the same string tested for true elsewhere; only the other
    // decoded value turns buffering off.
    colorParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230X!=\006$J\042*\026")) ;
    if ( colorParam == null )
      colorParam = decodeString("\0354_") ;
    if ( colorParam.equalsIgnoreCase(decodeString("\012>"))) {
      buffered = false;
    } else {
      buffered = true ;
    }

    timedParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230X!=\0004A+")) ;
    if ( timedParam.equalsIgnoreCase(decodeString("\0354_"))) {
      timedMode = true;
    } else {
      timedMode = false ;
    }

    bitDepthParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230X!=\0000A4")) ;
    if (bitDepthParam==null) bitDepthParam="4" ;
    orbitParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230X!=\013#N-;")) ;
    if (orbitParam==null) orbitParam="0" ;
    patternParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230X!=\0108B!<")) ;
    if ( patternParam.equalsIgnoreCase(decodeString("\0354_"))) {
      patternEnabled = true;
    } else {
      patternEnabled = false ;
    }
    patternDelayParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230X!=\0108B!<\0004@%6")) ;
    if (patternDelayParam==null) patternDelayParam=decodeString("Ua") ;
    dropRadiusParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230X!=\000#C4")) ;
    if (dropRadiusParam==null) dropRadiusParam="2" ;
    dropDelayParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230X!=\000#C4+\001=M=")) ;
    if (dropDelayParam==null) dropDelayParam=decodeString("Ua") ;
    squareSizeParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230X!=\027 Y%=\001")) ;
    if (squareSizeParam==null) squareSizeParam="0" ;
    squareDelayParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230X!=\027 Y%=\0015I(.\035")) ;
    if (squareDelayParam==null) squareDelayParam=decodeString("Ua") ;

    // Integer.valueOf throws NumberFormatException on non-numeric text, so every value parsed here
    // must be a plain integer.
    scale=Integer.valueOf(scaleParam).intValue();
    dampShift=Integer.valueOf(bitDepthParam).intValue();
    orbitMode=Integer.valueOf(orbitParam).intValue();
    patternDelay=Integer.valueOf(patternDelayParam).intValue();
    dropRadius=Integer.valueOf(dropRadiusParam).intValue();
    dropDelay=Integer.valueOf(dropDelayParam).intValue();
    squareSize=Integer.valueOf(squareSizeParam).intValue();
    squareDelay=Integer.valueOf(squareDelayParam).intValue();

    patternParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230X!=\0028T!+")) ;
    if (patternParam==null) patternParam=decodeString("\012>") ;
    if ( patternParam.equalsIgnoreCase(decodeString("\0354_"))) {
      fixedDrops = true;
    } else {
      fixedDrops = false ;
    }

    squareDelayParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230X!=\0028T!+\034")) ;
    if (squareDelayParam==null) squareDelayParam="0" ;
    dropCenterX=Integer.valueOf(squareDelayParam).intValue();
    squareDelayParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230X!=\0028T!+\035")) ;
    if (squareDelayParam==null) squareDelayParam="0" ;
    dropCenterY=Integer.valueOf(squareDelayParam).intValue();

    squareDelayParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230X!=\0028T!+\0004@%6")) ;
    if (squareDelayParam==null) squareDelayParam="5" ;
    dropInterval=Integer.valueOf(squareDelayParam).intValue();
    // aw_animate increments dropTimer before testing it against dropInterval, so starting at
    // dropInterval - 10 makes the first fixed drop fire on the 11th frame; with interval 5 the
    // timer runs from -5 to 6.
    dropTimer = dropInterval - 10;
    squareDelayParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230X!=\0028T!+\0260H-:\027")) ;
    if (squareDelayParam==null) squareDelayParam="2" ;
    fixedRadius=Integer.valueOf(squareDelayParam).intValue();
    squareDelayParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230X!=\027%^!!\003%D")) ;
    if (squareDelayParam==null) squareDelayParam=decodeString("Ua\034") ;
    amplitude=Float.valueOf(squareDelayParam).floatValue();
    squareDelayParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230X!=\0279M *\0118B")) ;
    if (squareDelayParam==null) squareDelayParam=decodeString("Ie\034") ;
    shadeMin=Integer.valueOf(squareDelayParam).intValue();
    squareDelayParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230X!=\0279M *\0110T")) ;
    if (squareDelayParam==null) squareDelayParam=decodeString("Pa") ;
    shadeMax=Integer.valueOf(squareDelayParam).intValue();
    String fastParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230X!=\0020_0")) ;
    if (fastParam==null) fastParam=decodeString("\012>") ;
    if ( fastParam.equalsIgnoreCase(decodeString("\0354_"))) {
      fastMode = true;
    } else {
      fastMode = false ;
    }

    // some nice bounds checks
    if (scale > 8) {
      scale = 8;
    } else if (scale < 1) {
      scale = 1;
    }
    displayWidth = gridWidth * scale;
    displayHeight = gridHeight * scale;
    // dampShift is kept in 2..6, so damping lies between 4 and 64.
    if (dampShift > 6) {
      dampShift = 6;
    } else if (dampShift < 2) {
      dampShift = 2;
    }
    if (orbitMode > 2) {
      orbitMode = 2;
    } else if (orbitMode < 0) {
      orbitMode = 0;
    }
    if (patternDelay < 0) {
      patternDelay = 0;
    }
    if (dropDelay < 0) {
      dropDelay = 0;
    }
    if (squareDelay < 0) {
      squareDelay = 0;
    }
    // A radius above the grid width becomes gridWidth - 1; the random drop methods then clamp the
    // spot so the circle fits.
    if (dropRadius > gridWidth) {
      dropRadius = gridWidth-1;
    } else if (dropRadius < 0) {
      dropRadius = 0;
    }
    if (squareSize > gridWidth) {
      squareSize = gridWidth-1;
    } else if (squareSize < 0) {
      squareSize = 0;
    }

    // Timed mode starts from a quiet state; aw_animate's schedule then switches settings on as
    // timedTick grows.
    if (timedMode) {
      // this cycles the demo through all the effects.
      amplitude = 10;
      orbitMode = 0;
      dropRadius = 0;
      squareSize = 0;
      patternEnabled = false;
    }

    // load the background image
    sourceImage = button.loadImage(imageName);
    // Without a loadable image a blank image of grid size is used, so the grab below still has a
    // source.
    if (sourceImage == null) sourceImage = button.createImage(gridWidth, gridHeight);
    damping = (float) Math.pow(2.0, dampShift);

    // Each buffer has extra padding past the grid, so neighbour reads up to two rows below the
    // last cell stay inside the array.
    cellCount=gridWidth*gridHeight;
    int rowLen=gridWidth+1;
    waveBufA = new float [gridWidth*(gridHeight+2)+rowLen +1];
    waveBufB = new float [gridWidth*(gridHeight+2)+rowLen +1];

    pixels = new int[gridWidth*gridHeight];

    // grab pixels from the source image
    PixelGrabber grabber1 = new PixelGrabber(sourceImage,
                                             0, 0, gridWidth, gridHeight,
                                             pixels, 0, gridWidth );
    // An interruption is swallowed, so setup continues with whatever pixels were grabbed.
    try { grabber1.grabPixels(); } catch (InterruptedException e) { }

    // color water
    if (colorMode) {
      // Channels are stored as shorts so that adding a negative or positive shade in Water can be
      // clamped to 0..255 afterwards.
      redChannel=new short[gridWidth*gridHeight + 2];
      greenChannel=new short[gridWidth*gridHeight + 2];
      blueChannel=new short[gridWidth*gridHeight + 2];
      for (i=0;i<cellCount;i++) {
        int pixel = pixels[i];
        redChannel[i] = (short)((pixel>>16)&0xff);
        greenChannel[i] = (short)((pixel>>8)&0xff);
        blueChannel[i] = (short)((pixel)&0xff);
      }
      return "" ;
    }

    return "" ;
  }

  public String aw_animate2() {
    return "" ;
  }

  public String aw_animate() {
    // The frame is rendered from the current heights first; disturbances added below take effect
    // on the next Water call.
    Water();
    if ( timedMode ) {

      // The schedule raises amplitude and changes the disturbance type every 50 to 100 frames.
      // Setting timedTick to 1200 in the last branch makes every test fail from then on, so the
      // final settings stay in place.
      if (timedTick<50) {
        amplitude = 50;
        dropRadius = 1;
        dropDelay = 5;
      } else if (timedTick<100) {
        amplitude = 100;
        dropRadius = 2;
        dropDelay = 5;
      } else if (timedTick<200) {
        amplitude = 200;
        dropRadius = 3;
        dropDelay = 4;
      } else if (timedTick<300) {
        amplitude = 300;
        dropRadius = 3;
        dropDelay = 5;
      } else if (timedTick<400) {
        amplitude = 350;
        dropRadius = 4;
        dropDelay = 3;
      } else if (timedTick <500){
        amplitude = 380;
        dropRadius = 2;
        dropDelay = 20;
      } else if (timedTick<600) {
        amplitude = 400;
        dropRadius = 0;
        orbitMode = 1;
      } else if (timedTick<700) {
        orbitMode = 2;
        squareSize = 2;
        squareDelay = 20;
      } else if (timedTick<800) {
        orbitMode = 1;
        squareSize = 4;
        squareDelay = 10;
      } else if (timedTick<900) {
        orbitMode = 0;
        squareSize = 2;
        squareDelay = 20;
      } else if (timedTick<1000) {
        dropRadius = 1;
      } else if (timedTick<1100) {
        orbitMode = 1;
        dropRadius = 2;
        dropDelay = 30;
        timedTick = 1200;
      }
      timedTick++;
    }
    // Fixed drops fire when the timer exceeds dropInterval; with interval 5 that is every 6th
    // frame after the first.
    if (fixedDrops) {
      dropTimer++;
      if (dropTimer > dropInterval) {
        dropCircle(fixedRadius);
        dropTimer = 0;
      }
    }
    // dropTick++ >= dropDelay fires on the call where the counter reaches the delay, so delay 5
    // drops every 6th frame and delay 0 drops every frame; the square and pattern counters work
    // the same way.
    if (!fixedDrops) {
      if (orbitMode > 0) {
        drawOrbit(orbitMode);
      }

      if (dropRadius > 0) {
        if (dropTick++ >= dropDelay) {
          dropRandomCircle(dropRadius);
          dropTick = 0;
        }
      }
      if (squareSize > 0) {
        if (squareTick++ >= squareDelay) {
          dropRandomSquare(squareSize);
          squareTick = 0;
        }
      }

      if (patternEnabled) {
        if (patternTick++ >= patternDelay) {
          dropPattern();
          patternTick = 0;
        }
      }
    }

    // Water writes RGB without alpha, so every pixel of the grid gets a full alpha byte here
    // before it is shown.
    int screen[]=button.getScreen(buttonIndex) ;

    int screenCont=0;

    while (screenCont<gridWidth*gridHeight) {
      screen[screenCont] = 0xFF000000 | screen[screenCont] ;
      screenCont++;
    }

    return "" ;
  }

  public final void Water() {
    // cur is written and prev is read; the buffered flag decides whether the roles swap between
    // frames or within this call.
    int[] screen=button.getScreen(buttonIndex);
    int[] pixels=this.pixels;
    // cur receives the new heights, prev holds the heights being read
    float[] cur=waveBufA;
    float[] prev=waveBufB;

    if (bufferSwap == 1) {
      cur=waveBufB;
      prev=waveBufA;
    }

    short[] redChannel = this.redChannel;
    short[] greenChannel= this.greenChannel;
    short[] blueChannel = this.blueChannel;

    // cellCountMinus + stride works out to cellCount - 1; for a 10 by 10 grid cellCount is 100,
    // cellCountMinus is 89 and the edge loops below start at 99.
    int cellCount = this.cellCount;
    int stride = gridWidth;
    int rowLen=gridWidth+1;
    int cellCountMinus = cellCount - rowLen;
    int lengthMinus1=cellCount-1;
    int twoRows= gridWidth*2 ;
    float damping = this.damping;
    int shadeMin = this.shadeMin;
    int shadeMax = this.shadeMax;

    if (colorMode) {

      // Colour mode: the height slope between neighbouring cells offsets the source index to
      // imitate refraction, and the slope doubled becomes a shade added to each channel.
      int inx=stride;
      for (int y=0;y<rowLen;y++) {
        float diff=cur.length > 0 ? prev[y+inx]-prev[y+inx+2] : 0;
        // The index is wrapped with % lengthMinus1 and made non-negative, so any slope gives a
        // valid source pixel.
        int src=(stride*(int)((prev[y+inx]-prev[y+twoRows])/2.8f)+(int)(diff/13.0f)+y)%lengthMinus1;
        if (src<0) src=-src;
        // The shade is clamped to shadeMin..shadeMax before it is added, and each channel is
        // clamped again to 0..255 so the packed colour stays valid.
        int shade=(int)(diff/1.7f)<<1;

        if (shade<shadeMin) {
          shade=shadeMin;
        } else if (shade>shadeMax) {
          shade=shadeMax;
        }
        int red = redChannel[src]+shade;
        int green = greenChannel[src]+shade;
        int blue = blueChannel[src]+shade;
        if (red > 255) {
          red=255;
        } else if (red < 0) {
          red=0;
        }
        if (green > 255) {
          green=255;
        } else if (green < 0) {
          green=0;
        }
        if (blue > 255) {
          blue=255;
        } else if (blue < 0) {
          blue=0;
        }

        screen[y]= (red<<16)|(green<<8)|blue;
        // The first row of cur is zeroed, which keeps the top edge flat.
        cur[y]=0;
      }
      for (int y=rowLen;y<lengthMinus1 ;y++) {
        // For height slope 16 between a cell and the one two to its right, and 16 against the cell
        // two rows below, the source moves by 2 columns and 2 rows: src = y + 2*stride + 2.
        float diff=prev[y]-prev[y+2];
        int src=(stride*(int)((prev[y]-prev[y+twoRows])/8.0f)+(int)(diff/8.0f)+y)%lengthMinus1;
        if (src<0) src=-src;
        int shade=(int)diff<<1;
        if (shade<shadeMin) {
          shade=shadeMin;
        } else if (shade>shadeMax) {
          shade=shadeMax;
        }

        int red = redChannel[src]+shade;
        int green = greenChannel[src]+shade;
        int blue = blueChannel[src]+shade;
        if (red > 255) {
          red=255;
        } else if (red < 0) {
          red=0;
        }
        if (green > 255) {
          green=255;
        } else if (green < 0) {
          green=0;
        }
        if (blue > 255) {
          blue=255;
        } else if (blue < 0) {
          blue=0;
        }
        screen[y] = (red<<16) | (green<<8) | blue;
        // Wave step: half the sum of the four neighbours minus this cell's value from two steps
        // back. With neighbours 4 each and old value 2, the result is 16/2 - 2 = 6, and damping 4
        // reduces it to 4.5.
        cur[y]=(prev[y+stride]+prev[y-stride]+prev[y+1]+prev[y-1])/2-cur[y];
        cur[y]-=cur[y]/damping;
      }
    } else {
      //black water
      int inx=rowLen ;
      // In the first row y - stride would be negative, so the update uses only the cells below and
      // to the right.
      for (int y=0;y<rowLen;y++) {
        float diff=prev[y+inx]-prev[y+inx+2];
        int src=(stride*(int)((prev[y]-prev[y+twoRows])/8.0f)+(int)(diff/8.0f)+y)%lengthMinus1;
        if (src<0) src=-src;

        screen[y] = pixels[src];

        cur[y]=( prev[y + stride] + prev[y + 1])/2-cur[y];
        cur[y]-=cur[y]/damping;
      }

      // Black water copies the refracted source pixel unchanged; only colour mode adds shading.
      for (int y=rowLen;y<lengthMinus1 ;y++) {
        int src=(stride*(int)((prev[y]-prev[y+twoRows])/8.0f)+(int)((prev[y]-prev[y+2])/8.0f)+y)%lengthMinus1;
        if (src<0) src=-src;

        screen[y] = pixels[src];
        cur[y]=(prev[y+stride]+prev[y-stride]+prev[y+1]+prev[y-1])/2-cur[y];
        cur[y]-=cur[y]/damping;
      }
    }

    // The loops stop before the last cell, so it is copied straight from the source.
    screen[lengthMinus1] = pixels[lengthMinus1];

    // Because the start index is cellCount - 1, this touches only the final cell, dividing it by
    // 8, and the padding cell one row below it, set to 0.
    for (int y=cellCountMinus+stride;y<cellCount;y++) {
      cur[y + stride]= 0; //bottom edge
      cur[y] /= 8;
    }

    // Without buffering, a second step runs at once from cur back into prev, so each call advances
    // the wave two steps and the buffers never swap.
    if ( !buffered ) {
      for (int y=0;y<rowLen;y++) {
        prev[y]=0;//top edge
      }
      for (int y=rowLen;y<cellCount;y++) {
        prev[y]=(cur[y + stride] + cur[y - stride] + cur[y + 1] + cur[y - 1])/2 - prev[y];
        prev[y]-=prev[y]/damping;
      }
      for (int y=cellCountMinus+stride;y<cellCount;y++) {
        prev[y + stride] = 0; //bottom edge
        prev[y] /= 8;
      }
    }
    // With buffering, the buffer written now is read on the next call, advancing the wave one step
    // per frame.
    if (buffered) bufferSwap = 1 - bufferSwap;
  }

  // rotating drops on an orbit
  final void drawOrbit(int type) {
    // Disturbances go into the buffer chosen by bufferSwap, which Water treats as cur on its next
    // call, so they enter as the older value that the neighbour-average step subtracts.
    float strength = amplitude;
    float half = amplitude/2;
    float[] bg;
    if (bufferSwap == 1) {
      bg=waveBufB;
    } else {
      bg=waveBufA;
    }
    // calculate coordinates of orbital dot
    int cx = gridWidth/2;
    int cy = gridHeight/2;
    double radH = gridWidth/3d;
    double radV = gridHeight/2.5d;
    int offset1 = cx + (int)(radH*Math.cos(angle));
    int offset2 = cy + (int)(radV*Math.sin(angle*1.2d+1.0d));
    angle += 0.05d; // rotation speed
    int offset=offset1 + gridWidth*offset2;
    //splash in a cross
    bg[offset]=strength;

    // These two rows are the same cells as offset - gridWidth and offset + gridWidth below, so the
    // cells above and below gain the full amplitude in two halves.
    bg[gridWidth*(offset2-1)+offset1]+=half;
    bg[gridWidth*(offset2+1)+offset1]+=half;
    bg[offset+gridWidth]+=half;
    bg[offset-gridWidth]+=half;

    // Type 1 draws one moving dot; type 2 also draws a second one whose angle starts at -0.6 and
    // uses the swapped formula.
    if (type == 1) {
      return;
    }

    int offset12 = cx + (int)(radH*Math.cos(angle2*1.3d+1.0d));
    int offset22 = cy + (int)(radV*Math.sin(angle2));

    int offset2c=offset12+gridWidth*offset22;
    angle2 += 0.05d; // rotation speed
    bg[offset2c]=strength;

    bg[gridWidth*(offset22-1)+offset12]+=half;
    bg[gridWidth*(offset22+1)+offset12]+=half;
    bg[offset2c+gridWidth]+=half;
    bg[offset2c-gridWidth]+=half;
  }

  final synchronized void dropCircle(int radius) {
    // The radius is increased by one first, so a parameter of 1 takes the single-dot branch and
    // larger values draw a disk.
    radius++;
    float strength = amplitude;
    float[] bg;
    if (bufferSwap == 1) {
      bg=waveBufB;
    } else {
      bg=waveBufA;
    }
    float inner = radius - 1.5f;
    // fixed spot
    spotX = dropCenterX;
    spotY = dropCenterY;
    if (radius == 2) {
      //only do one dot instead of a circle
      bg[gridWidth*spotY + spotX]=(int)(Math.random()*strength) % strength;
      return;
    }

    // precompute some stuff
    maxRad = radius*radius;
    float minRad = inner*inner;
    float radDelta = maxRad-minRad;

    // The loops run from -radius to radius - 1, so the disk is one cell wider on its negative
    // sides.
    for (dy=-radius;dy<radius;dy++) {
      dy2=dy*dy;
      for (dx=-radius;dx<radius;dx++) {
        int rad = dx*dx + dy2;
        if (rad < maxRad) {
          if (rad > minRad) {
            bg[gridWidth*(dy + spotY) + (dx + spotX)] += strength - (rad - minRad)/radDelta*strength;
          } else {
            bg[gridWidth*(dy + spotY) + (dx + spotX)] += strength;
          }
        }
      }
    }
  }

  final void dropRandomCircle(int radius) {
    radius++;
    float strength = amplitude;
    float[] bg;
    if (bufferSwap == 1) {
      bg =waveBufB;
    } else {
      bg=waveBufA;
    }
    float inner = radius - 1.5f;
    // pick a random spot
    int max1=gridWidth - radius - 1;
    int max2=gridHeight - radius - 1;
    spotX=(int)(Math.random()*gridWidth);
    spotY=(int)(Math.random()*gridHeight);
    if (spotX < radius) {
      spotX = radius;
    } else if (spotX > max1) {
      spotX = max1;
    }
    if (spotY < radius) {
      spotY = radius;
    } else if (spotY > max2) {
      spotY = max2;
    }
    // As in dropCircle, a radius parameter of 1 becomes 2 here and sets only a single cell.
    if (radius == 2) {
      bg[gridWidth*spotY + spotX]=(int)(Math.random()*strength) % strength;
      return;
    }

    // precompute some stuff
    maxRad = radius*radius;
    float minRad = inner*inner;
    float radDelta = maxRad-minRad;
    for (dy=-radius;dy<radius;dy++) {
      dy2=dy*dy;
      for (dx=-radius;dx<radius;dx++) {
        int rad = dx*dx + dy2;
        if (rad < maxRad) {
          if (rad > minRad) {
            bg[gridWidth*(dy + spotY) + (dx + spotX)] += strength - (rad - minRad)/radDelta*strength;
          } else {
            bg[gridWidth*(dy + spotY) + (dx + spotX)] += strength;
          }
        }
      }
    }
  }

  final void dropRandomSquare(int size) {
    float strength = amplitude;
    float[] bg;
    if (bufferSwap == 1) {
      bg=waveBufB;
    } else {
      bg=waveBufA;
    }
    int dropOffset=0;
    // pick a random spot
    int max1=gridWidth - size*2 - 1;
    int max2=gridHeight - size*2 - 1;
    spotX=(int)(Math.random()*gridWidth);
    spotY=(int)(Math.random()*gridHeight);
    if (spotX < 1) {
      spotX = 1;
    } else if (spotX > max1) {
      spotX = max1;
    }
    if (spotY < 1) {
      spotY = 1;
    } else if (spotY > max2) {
      spotY = max2;
    }
    // draw the inside
    int size2 = size*2 - 1;
    for (int y=spotY+1;y<spotY + size2;y++) {
      for (int x=spotX+1;x<spotX + size2;x++) {
        dropOffset=x + gridWidth*y;
        bg[dropOffset] += strength;
      }
    }
    // draw the border
    float half=strength/2;
    size2++;
    // The four edges overlap at the corners, so each corner gains the full amplitude in two
    // halves.
    for (int y=spotY;y<spotY + size2;y++) {
      dropOffset=spotX + gridWidth*y;
      bg[dropOffset] += half;
    }
    for (int y=spotY;y<spotY + size2;y++) {
      dropOffset=(spotX+size2-1) + gridWidth*y;
      bg[dropOffset] += half;
    }
    dropOffset=spotX + gridWidth*spotY;
    int dropOffset2=spotX + gridWidth*(spotY+size2-1);
    for (int x=spotX;x<spotX + size2;x++) {
      bg[dropOffset]+=half;
      dropOffset++;
    }
    for (int x=spotX;x<spotX + size2;x++) {
      bg[dropOffset2]+=half;
      dropOffset2++;
    }
  }

  final void dropPattern() {
    float strength = amplitude;
    float[] bg;
    if (bufferSwap == 1) {
      bg=waveBufB;
    } else {
      bg=waveBufA;
    }
    int dropOffset=0;

    // The spotX and spotY fields are reused as loop counters here and are left at the grid size
    // afterwards.
    int i=-2;
    float weight=0;
    // calculate the spot position
    patternX=6 + (int)(Math.random()*gridWidth) % (gridWidth-12);
    patternY=6 + (int)(Math.random()*gridHeight) % (gridHeight-14);
    // vertical lines
    for (i=-2;i<3;i++) {
      for (spotY=0;spotY<gridHeight;spotY++) {
        if (i == 0) { weight=strength; }
        else if (i == 1) { weight=strength/2; }
        else if (i == 2) { weight=strength/4; }
        else if (i == -1) { weight=strength/2; }
        else if (i == -2) { weight=strength/4; }
        dropOffset=gridWidth*spotY + patternX + i;
        bg[dropOffset] += weight;
      }
    }
    // horizontal lines
    for (i=-2;i<3;i++) {
      for (spotX=0;spotX<gridWidth;spotX++) {
        if (i == 0) { weight=strength; }
        else if (i == 1) { weight=strength/2; }
        else if (i == 2) { weight=strength/4; }
        else if (i == -1) { weight=strength/2; }
        else if (i == -2) { weight=strength/4; }
        dropOffset=gridWidth*(patternY+i) + spotX;
        bg[dropOffset] += weight;
      }
    }
  }

  /********************************BLOBBERS*************************************/

  public String bb_prep_back() {

    // Blob count and speed are read as integers, the three falloff values as doubles; any
    // unparsable value throws from valueOf.
    bitDepthParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\006=C&,\013$B0")) ;
    if (bitDepthParam==null) bitDepthParam="3" ;

    orbitParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\006=C&<\0244I ")) ;
    if (orbitParam==null) orbitParam=decodeString("P") ;

    reverseParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\006=C&=\001'I6<\001")) ;
    if ( reverseParam.equalsIgnoreCase(decodeString("\0354_"))) {
      reversePalette = true;
    } else {
      reversePalette = false ;
    }
    reverseParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\006=C&+\0150A+!\000")) ;
    if ( reverseParam.equalsIgnoreCase(decodeString("\0354_"))) {
      useAbsDistance = true;
    } else {
      useAbsDistance = false ;
    }

    sineMotionParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\006=C&<\015?I")) ;
    if ( sineMotionParam.equalsIgnoreCase(decodeString("\0354_"))) {
      sineMotion = true;
    } else {
      sineMotion = false ;
    }

    paletteParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\006=C&?\005=I0;\001")) ;
    if (paletteParam==null) paletteParam="1" ;
    paletteIndex= Integer.valueOf(paletteParam).intValue();

    patternDelayParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\006=C&)\005=@+)\002")) ;
    if (patternDelayParam==null) patternDelayParam=decodeString("Ua") ;
    dropRadiusParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\006=C&-\005\042I")) ;
    if (dropRadiusParam==null) dropRadiusParam=decodeString("V\177\034") ;
    dropDelayParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\006=C&<\015+I")) ;
    if (dropDelayParam==null) dropDelayParam=decodeString("Ua\034t\177") ;

    falloffScale= Double.valueOf(patternDelayParam).doubleValue();
    falloffBase= Double.valueOf(dropRadiusParam).doubleValue();
    falloffK= Double.valueOf(dropDelayParam).doubleValue();
    blobCount= Integer.valueOf(bitDepthParam).intValue();
    blobSpeed= Integer.valueOf(orbitParam).intValue();
    // At most eight blobs are allowed because bb_animate has routines for 2 to 8 and the sine
    // tables have eight entries.
    if ( blobCount>8) blobCount=8;
    else if ( blobCount<2 ) blobCount = 2 ;
    if (blobSpeed>15) blobSpeed=15;
    else if ( blobSpeed<1 ) blobSpeed = 1 ;

    mapWidth = button.getMySize("w",buttonIndex);
    mapHeight = button.getMySize("h",buttonIndex);

    maxX = mapWidth - BORDER_X;
    maxY = mapHeight - BORDER_Y;
    palettered = new byte[128];
    palettegreen = new byte[128];
    paletteblue = new byte[128];

    // prepare the palette colors
    switch ( paletteIndex) {
    case 1:
      dopalette1();
      break;
    case 2:
      dopalette2();
      break;
    case 3:
      dopalette3();
      break;
    case 4:
      dopalette4();
      break;
    case 5:
      dopalette5();
      break;
    case 6:
      dopalette6();
      break;
    }
    // Reversing goes through temporary arrays, so entry 0 takes the old entry 127 and so on
    // without overwriting values still needed.
    if (reversePalette) {
      int src=128;
      byte [] destRed= new byte[128];
      byte [] destGreen= new byte[128];
      byte [] destBlue= new byte[128];
      for (int dst=0;dst<128;dst++) {
        src--;
        destRed[dst]=palettered[src];
        destGreen[dst]=palettegreen[src];
        destBlue[dst]=paletteblue[src];
      }
      for (int dst=0;dst<128;dst++) {
        palettered[dst]=destRed[dst];
        palettegreen[dst]=destGreen[dst];
        paletteblue[dst]=destBlue[dst];
      }
    }

    pixelTotal = (mapWidth*mapHeight);

    palette = new int [128] ;
    loopIndex=0;
    while (loopIndex<128) {
      // The & 0xFF undoes sign extension of the bytes: a palette byte of -1 becomes 255 rather
      // than an all-ones int.
      palette[loopIndex] = 0xFF000000 | (palettered[loopIndex]&0xFF)<<16 | (palettegreen[loopIndex]&0xFF)<<8 | paletteblue[loopIndex]&0xFF;
      loopIndex++;
    }

    blobs=new mmblob[blobCount];
    loopIndex=0;
    while (loopIndex<blobCount) {
      blobs[loopIndex]= new mmblob();
      loopIndex++;
    }
    blobOffsets =new int[blobCount];
    blobMap = new byte[mapWidth*mapHeight];
    //initialise a random point for each blob and give each a speed
    loopIndex=0;
    while (loopIndex<blobCount) {
      // Start positions are a random 0..511 reduced modulo maxX + 1, then shifted into fixed
      // point. Speeds are blobSpeed plus 0, 2, 4 or 6 sixteenths of a pixel, so blobSpeed 5 gives
      // 0.31 to 0.69 pixels per frame.
      blobs[loopIndex].x = ((int)(Math.random()*512))%(maxX+1)<<BLOB_SHIFT;
      blobs[loopIndex].y = ((int)(Math.random()*512))%(maxY+1)<<BLOB_SHIFT;
      blobs[loopIndex].sx = (((int)(Math.random()*512))%4)*2 + blobSpeed;
      blobs[loopIndex].sy = (((int)(Math.random()*512))%4)*2 + blobSpeed;
      loopIndex++;
    }

    // precalculate our circular falloff values. This saves a lot of time.
    blobField= new short[(mapWidth*2)*(mapHeight*2)];
    if (useAbsDistance) {
      buildFalloffAbs();
    } else {
      buildFalloffSquared();
    }

    baseX=new int[8];
    baseY=new int[8];
    posXs= new int [8];
    posYs=new int [8];

    baseX[0]=(int)(mapWidth/2.2);
    baseX[1]=(int)(mapWidth/3.5);
    baseX[2]=(int)(mapWidth/2.1);
    baseX[3]=(int)(mapWidth/2.2);
    baseX[4]=mapWidth/2;
    baseX[5]=(int)(mapWidth/1.9);
    baseX[6]=mapWidth/2;
    baseX[7]=(int)(mapWidth/1.3);
    baseY[0]=mapHeight/3;
    baseY[1]=(int)(mapHeight/3.4);
    baseY[2]=(int)(mapHeight/2.5);
    baseY[3]=(int)(mapHeight/2.2);
    baseY[4]=mapHeight/3;
    baseY[5]=(int)(mapHeight/1.6);
    baseY[6]=mapHeight/2;
    baseY[7]=(int)(mapHeight/2.3);
    for (int idx=0;idx<8;idx++) {
      // Multiplying by 22 turns centres into fixed-point positions read with >> 4; for mapWidth
      // 100, baseX[4] becomes 1100, which reads as pixel 68.
      baseX[idx]*=22;
      baseY[idx]*=22;
    }

    return "" ;
  }

  public int convertInt ( String intText, int defaultint ){
    int temp ;
    // Returns the default for null, empty or unparsable text; Integer.parseInt rejects surrounding
    // spaces, so " 5" also yields the default.
    if ( intText == null )
      return ( defaultint) ;
    if ( intText.length() < 1 )
      return ( defaultint );
    try {
      temp = Integer.parseInt( intText ) ;
    } catch ( Exception e ) {
      temp = defaultint ;
    }
    return ( temp ) ;
  }

  public final String bb_animate2() {
    // Returns an empty string without drawing.
    return "" ;
  }

  // animation/blitting methods

  public final String bb_animate() {

    // find offsets into the falloff table
    loopIndex=0;
    // A blob at pixel (bx, by) starts reading the table at column bx, row by, so the peak at
    // distance zero lands on screen pixel (mapWidth - bx, mapHeight - by); with mapWidth 100 and
    // bx 30 the peak shows at column 70.
    while (loopIndex<blobCount) {
      blobOffsets[loopIndex] = (blobs[loopIndex].x >> BLOB_SHIFT ) + ((mapWidth*2)*(blobs[loopIndex].y >> BLOB_SHIFT));
      loopIndex++;
    }
    // Only counts 2 through 8 have routines, which the clamp in bb_prep_back guarantees.
    switch (blobCount) {
    case 2:
      blob2();
      break;
    case 3:
      blob3();
      break;
    case 4:
      blob4();
      break;
    case 5:
      blob5();
      break;
    case 6:
      blob6();
      break;
    case 7:
      blob7();
      break;
    case 8:
      blob8();
      break;
    }

    int pixelTotal= this.pixelTotal ;
    int[] screen=button.getScreen(buttonIndex);
    int[] palette=this.palette;
    byte[] blobMap=this.blobMap;

    // copy the map to the screen
    loopIndex=0;
    // Blob values are 0..127, so the byte used as an index is never negative.
    while (loopIndex<pixelTotal) {
      screen[loopIndex] = palette[blobMap[loopIndex]];
      loopIndex++;
    }

    // move some stuff around
    if (sineMotion) {
      moveBlobsSine();
    }
    else {
      bounceBlobs();
    }

    return "" ;
  }

  // bounces blobs off the edges
  public final void bounceBlobs() {
    // Each blob moves by its speed and, past the border or the max limit, is pinned to that limit
    // and its direction on that axis flips; with maxX 94 the right limit is 94 << 4 = 1504.
    loopIndex=0;
    while (loopIndex<blobCount){
      blobs[loopIndex].x+= blobs[loopIndex].sx;
      blobs[loopIndex].y+= blobs[loopIndex].sy;
      if (blobs[loopIndex].x < (BORDER_X<<BLOB_SHIFT)) {
        blobs[loopIndex].x = (BORDER_X<<BLOB_SHIFT);
        blobs[loopIndex].sx=-blobs[loopIndex].sx;
      } else if (blobs[loopIndex].x>(maxX<<BLOB_SHIFT)) {
        blobs[loopIndex].x = (maxX<<BLOB_SHIFT);
        blobs[loopIndex].sx=-blobs[loopIndex].sx;
      }
      if (blobs[loopIndex].y < (BORDER_Y<<BLOB_SHIFT) ) {
        blobs[loopIndex].y = (BORDER_Y<<BLOB_SHIFT);
        blobs[loopIndex].sy=-blobs[loopIndex].sy;
      } else if (blobs[loopIndex].y>(maxY<<BLOB_SHIFT)) {
        blobs[loopIndex].y = (maxY<<BLOB_SHIFT);
        blobs[loopIndex].sy=-blobs[loopIndex].sy;
      }
      loopIndex++;
    }
  }

  public final void moveBlobsSine () {

    // All eight positions are computed each frame from products of slow sines and cosines of two
    // counters that advance together, but only the first blobCount are copied into the blobs.
    timeA+=1.0d;
    timeB+=1.0d;

    posXs[0]=(int)(baseX[0]+(baseX[1]/3)*(Math.sin(0.01d*timeA))*Math.cos(0.1d*timeB));
    posYs[0]=(int)(baseY[0]+(baseY[6]/3)*(Math.cos(0.09d*timeA)) );

    posXs[1]=(int)(baseX[1]+(baseX[2]/3)*(Math.sin(0.09d*timeB)) );
    posYs[1]=(int)(baseY[1]+(baseY[5]/3)*(Math.cos(0.1d*timeA)) );

    posXs[2]=(int)(baseX[2]+(baseX[3]/4)*(Math.sin(0.09d*timeB)) );
    posYs[2]=(int)(baseY[2]+(baseY[4]/4)*(Math.cos(0.1d*timeA))*(Math.sin(0.1d*timeA)));

    posXs[3]=(int)(baseX[3]+(baseX[4]/4)*(Math.sin(0.1d*timeA)) );
    posYs[3]=(int)(baseY[3]+(baseY[3]/4)*(Math.cos(0.1d*timeB)));

    posXs[4]=(int)(baseX[4]+(baseX[5]/4)*(Math.cos(0.09d*timeA))*(Math.sin(0.09d*timeA)));
    posYs[4]=(int)(baseY[4]+(baseY[2]/4)*(Math.cos(0.1d*timeA))*(Math.cos(0.1d*timeA)));

    posXs[5]=(int)(baseX[5]+(baseX[6]/4)*(Math.sin(0.1d*timeA))*(Math.sin(0.1d*timeB)));
    posYs[5]=(int)(baseY[5]+(baseY[1]/4)*(Math.cos(0.09d*timeA)));

    posXs[6]=(int)(baseX[6]+(baseX[7]/4)*(Math.sin(0.09d*timeA))*(Math.cos(0.09d*timeA)));
    posYs[6]=(int)(baseY[6]+(baseY[0]/4)*(Math.sin(0.1d*timeA))*(Math.sin(0.1d*timeA)) );

    posXs[7]=(int)(baseX[7]+(baseX[0]/4)*(Math.cos(0.1d*timeA))*(Math.cos(0.1d*timeA)) );
    posYs[7]=(int)(baseY[7]+(baseY[7]/4)*(Math.sin(0.09d*timeA)) );

    loopIndex=0;
    while (loopIndex<blobCount) {
      blobs[loopIndex].x=posXs[loopIndex];
      blobs[loopIndex].y=posYs[loopIndex];
      loopIndex++;
    }
  }

  /** Below are the blobbing routines, one per blob count. */

  public final void blob2() {
    // Each blob routine walks the map row by row. For every pixel it sums the table values at each
    // blob's read position and scales the sum down, and after a row it advances each position by
    // another mapWidth to reach the next table row, which is 2*mapWidth wide.
    int dest = 0;
    int mapHeight = this.mapHeight;
    int mapWidth = this.mapWidth;
    byte[] blobMap = this.blobMap ;
    short[] field = this.blobField;
    int[] offsets = this.blobOffsets;
    int blobCount = this.blobCount;
    for (int row = 0; row < mapHeight; row++) {
      for (int col = 0; col < mapWidth; col++) {
        // Addition binds tighter than the shift, so this is the sum of the two values halved, an
        // average in 0..127.
        blobMap[dest++]=(byte)(field[offsets[0]++] + field[offsets[1]++] >> 1);
      }
      for (int n = 0; n < blobCount; n++) {
        offsets[n]+=mapWidth;
      }
    }
  }

  public final void blob3() {
    int dest = 0;
    int mapHeight = this.mapHeight;
    int mapWidth = this.mapWidth;
    byte[] blobMap = this.blobMap ;
    short[] field = this.blobField;
    int[] offsets = this.blobOffsets;
    int blobCount = this.blobCount;
    for (int row = 0; row < mapHeight; row++) {
      for (int col = 0; col < mapWidth; col++) {
        // Three values are divided by 4, not 3, so the brightest possible value is 381 >> 2 = 95.
        blobMap[dest++]=(byte)(field[offsets[0]++] + field[offsets[1]++] + field[offsets[2]++] >> 2);
      }
      for (int n = 0; n < blobCount; n++) {
        offsets[n]+=mapWidth;
      }
    }
  }

  public final void blob4() {
    int dest = 0;
    int mapHeight = this.mapHeight;
    int mapWidth = this.mapWidth;
    byte[] blobMap = this.blobMap ;
    short[] field = this.blobField;
    int[] offsets = this.blobOffsets;
    int blobCount = this.blobCount;
    for (int row = 0; row < mapHeight; row++) {
      for (int col = 0; col < mapWidth; col++) {
        // The sum of four values shifted right by 2 is their average.
        blobMap[dest++]=(byte)(field[offsets[0]++] + field[offsets[1]++] + field[offsets[2]++] + field[offsets[3]++] >> 2);
      }
      for (int n = 0; n < blobCount; n++) {
        offsets[n]+=mapWidth;
      }
    }
  }

  public final void blob5() {
    int dest = 0;
    int mapHeight = this.mapHeight;
    int mapWidth = this.mapWidth;
    byte[] blobMap = this.blobMap ;
    short[] field = this.blobField;
    int[] offsets = this.blobOffsets;
    int blobCount = this.blobCount;
    for (int row = 0; row < mapHeight; row++) {
      for (int col = 0; col < mapWidth; col++) {
        // Five, six and seven blobs use integer division by their count, giving the plain average.
        blobMap[dest++]=(byte)((field[offsets[0]++] + field[offsets[1]++] + field[offsets[2]++] + field[offsets[3]++] + field[offsets[4]++])/5);
      }
      for (int n = 0; n < blobCount; n++) {
        offsets[n]+=mapWidth;
      }
    }
  }

  public final void blob6() {
    int dest = 0;
    int mapHeight = this.mapHeight;
    int mapWidth = this.mapWidth;
    byte[] blobMap = this.blobMap ;
    short[] field = this.blobField;
    int[] offsets = this.blobOffsets;
    int blobCount = this.blobCount;
    for (int row = 0; row < mapHeight; row++) {
      for (int col = 0; col < mapWidth; col++) {
        blobMap[dest++]=(byte)((field[offsets[0]++] + field[offsets[1]++] + field[offsets[2]++] + field[offsets[3]++] + field[offsets[4]++] + field[offsets[5]++]) / 6);
      }
      for (int n = 0; n < blobCount; n++) {
        offsets[n]+=mapWidth;
      }
    }
  }

  public final void blob7() {
    int dest = 0;
    int mapHeight = this.mapHeight;
    int mapWidth = this.mapWidth;
    byte[] blobMap = this.blobMap ;
    short[] field = this.blobField;
    int[] offsets = this.blobOffsets;
    int blobCount = this.blobCount;
    for (int row = 0; row < mapHeight; row++) {
      for (int col = 0; col < mapWidth; col++) {
        blobMap[dest++]=(byte)((field[offsets[0]++] + field[offsets[1]++] + field[offsets[2]++] + field[offsets[3]++] + field[offsets[4]++] + field[offsets[5]++] + field[offsets[6]++]) / 7);
      }
      for (int n = 0; n < blobCount; n++) {
        offsets[n]+=mapWidth;
      }
    }
  }

  public final void blob8() {
    int dest = 0;
    int mapHeight = this.mapHeight;
    int mapWidth = this.mapWidth;
    byte[] blobMap = this.blobMap ;
    short[] field = this.blobField;
    int[] offsets = this.blobOffsets;
    int blobCount = this.blobCount;
    for (int row = 0; row < mapHeight; row++) {
      for (int col = 0; col < mapWidth; col++) {
        // The sum of eight values shifted right by 3 is their average, at most 127.
        blobMap[dest++]=(byte)(field[offsets[0]++] + field[offsets[1]++] + field[offsets[2]++] + field[offsets[3]++] + field[offsets[4]++] + field[offsets[5]++] + field[offsets[6]++] + field[offsets[7]++] >> 3);
      }
      for (int n = 0; n < blobCount; n++) {
        offsets[n]+=mapWidth;
      }
    }
  }

  // palette methods

  public final void dopalette1() {
    // Builds eight bands of 16 entries: black, a ramp into blue, flat blue, then warmer ramps
    // rising to white; values above 127 wrap to negative bytes and are restored when palette is
    // built.
    int index=0;
    for (int step=0;step<16;step++) {
      palettered[index] = 0;
      palettegreen[index] = 0;
      paletteblue[index++] = 0;
    }
    for (int step=0;step<16;step++) {
      palettered[index] = 0;
      palettegreen[index] = 0;
      paletteblue[index++] = (byte)(step*4);
    }
    for (int step=0;step<16;step++) {
      palettered[index] = 0;
      palettegreen[index] = 0;
      paletteblue[index++] = 64;
    }
    for (int step=0;step<16;step++) {
      palettered[index] = 0;
      palettegreen[index] = (byte)(step*2);
      paletteblue[index++] = (byte)(64 + step*4);
    }
    for (int step=0;step<16;step++) {
      palettered[index] = (byte)(step*8);
      palettegreen[index] = (byte)(32 + step*2);
      paletteblue[index++] = (byte)(128 - step*4);
    }
    for (int step=0;step<16;step++) {
      palettered[index] = (byte)(128 + step*8);
      palettegreen[index] = (byte)(64 + step*8);
      paletteblue[index++] = (byte)(64 + step*4);
    }
    for (int step=0;step<16;step++) {
      palettered[index] = (byte)-1;
      palettegreen[index] = (byte)(192 + step*4);
      paletteblue[index++] = (byte)(128 + step*8);
    }
    for (int step=0;step<16;step++) {
      palettered[index] = (byte)-1;
      palettegreen[index] = (byte)-1;
      paletteblue[index++] = (byte)-1;
    }
  }

  public final void dopalette2() {
    int index=0;
    // Grey ramp from 0 to 254 in steps of 2.
    for (int step=0;step<128;step++) {
      palettered[index] = (byte)(step*2);
      palettegreen[index] = (byte)(step*2);
      paletteblue[index++] = (byte)(step*2);
    }
  }

  public final void dopalette3() {
    int index=0;
    for (int step=0;step<128;step++) {
      // Green ramp with red and blue at a quarter of its value.
      palettered[index] = (byte)(step/2);
      palettegreen[index] = (byte)(step*2);
      paletteblue[index++] = (byte)(step/2);
    }
  }

  public final void dopalette4() {
    int index=0;
    for (int step=0;step<128;step++) {
      // Red ramp with green and blue at a quarter of its value.
      palettered[index] = (byte)(step*2);
      palettegreen[index] = (byte)(step/2);
      paletteblue[index++] = (byte)(step/2);
    }
  }

  public final void dopalette5() {
    int index=0;
    for (int step=0;step<128;step++) {
      // Blue ramp with red and green at a quarter of its value.
      palettered[index] = (byte)(step/2);
      palettegreen[index] = (byte)(step/2);
      paletteblue[index++] = (byte)(step*2);
    }
  }

  public final void dopalette6() {
    int index=0;
    for (int step=0;step<128;step++) {
      // Yellow ramp: red and green rise together while blue stays at a quarter of them.
      palettered[index] = (byte)(step*2);
      palettegreen[index] = (byte)(step*2);
      paletteblue[index++] = (byte)(step/2);
    }
  }

  // build the falloff table from the squared distance
  void buildFalloffSquared() {

    // Each entry is falloffScale * log base falloffBase of (falloffK / squared distance), clamped
    // to 0..127, with the centre fixed at 127. For scale 16, base 2 and K 4096, squared distance
    // 16 gives 128, clamped to 127, and 1024 gives 32. Rows run dy = -mapHeight..mapHeight-1 and
    // columns dx = -mapWidth..mapWidth-1, so distance zero sits at row mapHeight, column mapWidth.
    maxVal = 127;
    int desti = 0;
    double logPowk=falloffScale/Math.log(falloffBase);
    for (int dy=-mapHeight;dy<mapHeight;dy++) {
      double dy2=(double)dy*dy;
      for (int dx=-mapWidth;dx<mapWidth;dx++) {
        double distSq = dx*dx + dy2;
        int achar;
        if (distSq > 0.0) {
          achar = (int) (Math.log(falloffK/distSq)*logPowk);
        } else {
          achar = maxVal;
        }

        if (achar>maxVal) {
          achar = maxVal;
        } else if (achar<0) {
          achar = 0;
        }

        blobField[desti++]=(short)achar;
      }
    }
  }

  // build the falloff table from the city-block distance
  void buildFalloffAbs() {
    // Same layout as the squared-distance table, but the distance is |dx| + |dy|, giving
    // diamond-shaped blobs, and 80 is added before clamping, which raises the whole field and
    // widens each blob.
    maxVal = 127;
    int desti = 0;
    double logPowk=falloffScale/Math.log(falloffBase);
    for (int dy=-mapHeight; dy<mapHeight; dy++) {
      double absY=Math.abs(dy);
      for (int dx=-mapWidth;dx<mapWidth;dx++) {
        double dist=Math.abs(dx)+absY;
        double distSq=dist*dist;
        int intArg;
        if (distSq > 0.0) {
          intArg = (int)(Math.log(falloffK/distSq)*logPowk);
        } else {
          intArg = maxVal;
        }
        intArg = intArg + 80;
        if (intArg>maxVal) {
          intArg = maxVal;
        } else if (intArg<0) {
          intArg = 0;
        }

        blobField[desti++]=(short)intArg;
      }
    }
  }

  public void destroy() {
    // release the images
    if (overlayImage!=null) overlayImage.flush();
    overlayImage=null;
    if (backBuffer!=null) backBuffer.flush();
    backBuffer=null;
    if (backGraphics != null) backGraphics.dispose();
    backGraphics = null;
    System.gc();
  }

  public String hr_prep_back() {

    String tmpImageName = button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\014$I+9\001#@%6")) ;
    // The overlay is loaded only when a name other than the decoded none value is given, and its
    // position is read only if loading succeeded.
    if ( ( tmpImageName != null ) && ( !tmpImageName.equalsIgnoreCase(decodeString("\012>B!")) ) ) {
      overlayImage=button.loadImage(tmpImageName);
      if ( overlayImage != null ) {
        tmpImageName = button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\014$I+9\001#@%6\034")) ;
        if ( tmpImageName == null )
          tmpImageName = "0" ;
        overlayX = Integer.valueOf( tmpImageName ).intValue() ;
        tmpImageName = button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\014$I+9\001#@%6\035")) ;
        if ( tmpImageName == null )
          tmpImageName = "0" ;
        overlayY = Integer.valueOf( tmpImageName ).intValue() ;
      }
    }
    imageName = button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\014$I-\042\0056I")) ;
    scaleParam = button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\014$I7,\005=I")) ;
    if (scaleParam==null) scaleParam = "1" ;
    colorParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\014$I7?\0014H")) ;
    if (colorParam==null) colorParam = decodeString("Ua\034") ;
    // The speed is divided by 10000, so a value of 5 adds 0.0005 to the hue each frame and a full
    // colour cycle takes 2000 frames.
    hueSpeed = Float.valueOf(colorParam).floatValue()/10000;

    hueScale=Integer.valueOf(scaleParam).intValue();
    // some nice bounds checks
    if (hueScale > 8) {
      hueScale = 8;
    } else if (hueScale < 1) {
      hueScale = 1;
    }
    // The area is the button size divided by hueScale; pixelCount below counts pixels of that
    // reduced area.
    displayWindowWidth=button.getMySize("w",buttonIndex)/hueScale;
    displayWindowHeight=button.getMySize("h",buttonIndex)/hueScale;
    scaledHueWidth=displayWindowWidth*hueScale;
    scaledHueHeight=displayWindowHeight*hueScale;

    hueSourceImage=button.loadImage(imageName);
    if (hueSourceImage == null) hueSourceImage = button.createImage(displayWindowWidth, displayWindowHeight);
    pixelCount=displayWindowWidth*displayWindowHeight;
    int[] pixels2 = new int[pixelCount];
    screenBuffer = button.getScreen(buttonIndex);

    // grab pixels from the source image
    PixelGrabber grabber2 = new PixelGrabber(hueSourceImage, 0, 0, displayWindowWidth, displayWindowHeight, pixels2, 0, displayWindowWidth);
    try {
      grabber2.grabPixels();
    } catch (InterruptedException e) { }

    // cache the hsb values for each pixel in the source picture
    hues = new float[pixelCount];
    saturations = new float[pixelCount];
    brightnesses = new int[pixelCount];
    minBrightnesses = new int[pixelCount];
    float hsb[]= new float[3];

    for(int i=0;i<pixelCount;i++){

      int pixel= pixels2[i];

      // RGBtoHSB fills and returns the passed array, so one array serves every pixel.
      hsb=Color.RGBtoHSB((pixel&0xff0000)>>16,(pixel&0xff00)>>8,(pixel&0xff),hsb);

      hues[i]=hsb[0];
      saturations[i]=hsb[1];
      brightnesses[i] = (int) (hsb[2]*255.0f);
      // This is the smallest channel for the pixel at any hue: brightness 200 with saturation 0.25
      // gives 150.
      minBrightnesses[i] = (int) (brightnesses[i] * (1.0 - saturations[i]));
    }

    pixels2 = null ;
    return "";
  }

  public String hr_animate2() {
    return "";
  }

  public String hr_animate() {
    updateHueColors();
    return "";
  }

  // shifts every hue by the accumulated offset and converts back to rgb
  void updateHueColors() {
    // Rebuilds every pixel with the standard six-sector HSB to RGB conversion, using the cached
    // brightness and minimum channel and only the hue shifted.
    int red = 0, green = 0, blue = 0;
    float val = 0, sat = 0 ;
    hueOffset += hueSpeed;
    float hueOffset2 = hueOffset;
    int pixelCount = this.pixelCount;
    int[] brightnesses = this.brightnesses;
    float[] saturations = this.saturations;
    int[] minBrightnesses = this.minBrightnesses;
    int[] screenBuffer = this.screenBuffer;

    for(int i=0;i<pixelCount;i++){

      val = brightnesses[i];
      sat = saturations[i];
      // Zero saturation means grey, so all channels take the brightness and the hue is ignored.
      if(sat==0){
        blue=green=red= (int)val;
      }
      else {
        float hue2 = this.hues[i];
        hue2 += hueOffset2;

        // Saves the expensive call to floor.
        int hueFloor = (int)hue2;
        if (hue2 < hueFloor) hueFloor--;
        hue2 -= hueFloor;
        hue2 *= 6;

        // The hue in 0..1 times 6 picks a sector 0..5, and F is the position within it; the
        // val*(1-sat*F) and val*(1-sat*(1-F)) terms are the falling and rising channels.
        int sector=(int) hue2;
        float F = hue2-sector;
        switch(sector){
        case 0:
          red=(int) val;
          green=(int)(val*(1-(sat*(1-F))));
          blue=minBrightnesses[i];
          break;
        case 1:
          red=(int)(val*(1-(sat*F)));
          green=(int)val;
          blue=minBrightnesses[i];
          break;
        case 2:
          red=minBrightnesses[i];
          green=(int)val;
          blue=(int)(val*(1-(sat*(1-F))));
          break;
        case 3:
          red=minBrightnesses[i];
          green=(int)(val*(1-(sat * F)));
          blue=(int)val;
          break;
        case 4:
          red=(int) (val*(1-(sat *(1-F))));
          green=minBrightnesses[i];
          blue=(int)val;
          break;
        case 5:
          red=(int) val;
          green=minBrightnesses[i];
          blue=(int)(val*(1-(sat*F)));
          break;
        }
      }

      // Alpha is forced to opaque because the packed value otherwise leaves the top byte empty.
      screenBuffer[i]= 0xff000000 | (red<<16) | (green<<8) | blue;
    }
  }

  /**
   * Reads speeds, ranges, starting values and a mode for the warp, divides each by 10, clamps the
   * start values into their ranges, grabs the source pixels, and builds per-pixel distance and
   * angle tables around the centre of the button area.
   */
  public String wp_prep_back() {

    // read plugin parameters
    colorParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230^4?\0140_!<\0244I ")) ;
    if (colorParam==null) colorParam = "1" ;
    timedParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230^4 \0027_!;\027!I!+")) ;
    if (timedParam==null) timedParam="1" ;
    bitDepthParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230^4?\0140_!\042\015?")) ;
    if (bitDepthParam==null) bitDepthParam=decodeString("Ib\034") ;
    orbitParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230^4?\0140_!\042\005)")) ;
    if (orbitParam==null) orbitParam=decodeString("Wa") ;
    patternParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230^4 \0027_!;\0118B")) ;
    if (patternParam==null) patternParam=decodeString("T") ;
    patternDelayParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230^4 \0027_!;\0110T")) ;
    if (patternDelayParam==null) patternDelayParam=decodeString("Va") ;
    dropRadiusParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230^4?\0140_!")) ;
    if (dropRadiusParam==null) dropRadiusParam=decodeString("Ua") ;
    dropDelayParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230^4 \0027_!;")) ;
    if (dropDelayParam==null) dropDelayParam="0" ;
    squareSizeParam=button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230^4\042\0135I")) ;
    if (squareSizeParam==null) squareSizeParam="1" ;
    warpMode=Integer.valueOf(squareSizeParam).intValue();

    // compute the amount to change each frame by
    warpPhaseStep = Float.valueOf(colorParam).floatValue()/10;
    warpOffsetStep = Float.valueOf(timedParam).floatValue()/10;
    warpPhaseMin = Float.valueOf(bitDepthParam).floatValue()/10;
    warpPhaseMax = Float.valueOf(orbitParam).floatValue()/10;
    warpOffsetMin = Float.valueOf(patternParam).floatValue()/10;
    warpOffsetMax = Float.valueOf(patternDelayParam).floatValue()/10;

    // The starting phase is the parameter over 10 plus 0.4, before being clamped to
    // warpPhaseMin..warpPhaseMax below.
    warpPhase = (Float.valueOf(dropRadiusParam).floatValue()/10) + 0.4f;
    warpOffset = Float.valueOf(dropDelayParam).floatValue()/10;

    // A nonzero phase speed is nudged by 0.01; a zero speed stays zero and keeps the phase fixed.
    if (warpPhaseStep!=0) warpPhaseStep+=0.01;

    warpWidth = button.getMySize("w",buttonIndex)/ warpScale;
    warpHeight = button.getMySize("h",buttonIndex)/ warpScale;
    scaledWarpWidth = warpWidth * warpScale;
    scaledWarpHeight = warpHeight * warpScale;
    warpCount = warpWidth * warpHeight;

    // The offset speed is kept in 0..2.5; warpx flips its sign at the range limits.
    if (warpOffsetStep > 2.5) {
      warpOffsetStep = 2.5f;
    } else if (warpOffsetStep < 0) {
      warpOffsetStep = 0;
    }

    if (warpPhase > warpPhaseMax) {
      warpPhase = warpPhaseMax;
    } else if (warpPhase < warpPhaseMin) {
      warpPhase = warpPhaseMin;
    }

    if (warpOffset > warpOffsetMax) {
      warpOffset = warpOffsetMax;
    } else if (warpOffset < warpOffsetMin) {
      warpOffset = warpOffsetMin;
    }

    imageName = button.getParameter(decodeString("\006$X0 \012")+Integer.toString(buttonIndex)+decodeString("\0230^4&\0110K!")) ;

    warpScreen = button.getScreen(buttonIndex);
    warpImage = button.loadImage(imageName);
    if (warpImage == null) warpImage = button.createImage(warpWidth, warpHeight);

    // The source keeps its own size, which can differ from the button area; warpx centres its
    // samples on the source midpoint.
    sourceWidth = warpImage.getWidth(button);
    sourceHeight = warpImage.getHeight(button);

    sourcePixels = new int[sourceWidth*sourceHeight];

    // grab pixels from the source image
    PixelGrabber grabber1 = new PixelGrabber(warpImage,
                                             0, 0, sourceWidth, sourceHeight,
                                             sourcePixels, 0, sourceWidth );
    try { grabber1.grabPixels(); } catch (InterruptedException e) { }
    // The image is released once its pixels are copied, since warpx reads only sourcePixels.
    warpImage.flush();
    warpImage=null;

    // Compute a list of the pixel distances from the center of the image
    warpRadius = new float[warpCount];
    warpIndex = 0;
    for (int y=0; y< warpHeight; y++) {
      for (int x=0; x< warpWidth; x++) {
        // The integer division happens before the float subtraction, so for width 101 the centre
        // column is 50.
        relX = (float)x-warpWidth/2;
        relY = (float)y-warpHeight/2;

        warpRadius[warpIndex++] = (float)Math.sqrt((relX*relX)+(relY*relY));
      }
    }

    // Compute a list of the pixel angles from the center of the image
    warpAngle = new float[warpCount];
    warpIndex = 0;
    for (int y=0; y< warpHeight; y++) {
      for (int x=0; x< warpWidth; x++) {
        relX = (float)x-warpWidth/2;
        relY = (float)y-warpHeight/2;

        // The centre pixel gets an angle of 1 instead of an atan2 result.
        if ((relX==0) && (relY==0)) {
          warpAngle[warpIndex++] = 1;
        } else {
          warpAngle[warpIndex++] = (float)Math.atan2(relY,relX);
        }
      }
    }
    return decodeString("");
  }

  public String wp_animate2() {
    return decodeString("");
  }

  public String wp_animate() {
    warpx();
    return decodeString("");
  }

  // animation

  public final void warpx() {

    // Maps each destination pixel to a source pixel from its precomputed distance and angle, then
    // moves the offset and phase for the next frame.
    float[] radius = warpRadius;
    float[] angle = warpAngle;
    int warpCount = this.warpCount;
    int[] dest = warpScreen;
    int[] src = sourcePixels;
    int midw = sourceWidth/2;
    int midh = sourceHeight/2;
    int maxx = sourceWidth-1;
    int maxy = sourceHeight-1;
    float offset = warpOffset;
    float step = warpPhase;
    double neg = -warpPhaseMin;
    double pos1 = warpPhaseMax;

    double sinestep1 = 0.1;
    double sinestep2 = 0.1;
    if (neg != 0.0) sinestep1 = halfPi/neg;
    if (pos1 != 0.0) sinestep2 = halfPi/pos1;

    // sineval is 0 when warpPhase is 0 and 1 at either limit. With min -2 and max 2, phase -2
    // gives sin(pi) + 1 = 1, phase 0 gives sin(3pi/2) + 1 = 0, and phase 2 gives sin(2pi) + 1 = 1,
    // so the phase changes fastest near its limits.
    double sineval;
    if (warpPhase <= 0.0f) {
      sineval = Math.sin((warpPhase+neg)*sinestep1+piValue)+1.0;
    } else {
      sineval = Math.sin(warpPhase*sinestep2+piValue+halfPi)+1.0;
    }

    // Mode 1 twists the image: each pixel samples at its own distance plus the offset, rotated by
    // distance/phase, so small phases twist more. Masking with maxx and maxy keeps reads inside
    // the source and is an exact wrap-around when width and height are powers of two.
    if (warpMode == 1) {
      for (int idx=0; idx<warpCount; idx++) {
        float pos = offset + radius[idx];
        float rot = angle[idx] + pos/step;
        dest[idx]=src[(midw+(int)(pos*Math.cos(rot)) & maxx) + (midh+(int)(pos*Math.sin(rot)) & maxy)*sourceWidth];
      }
    }
    // Mode 2 uses one displacement on both axes, so samples move along a diagonal line through the
    // centre.
    if (warpMode == 2) {
      for (int idx=0; idx<warpCount; idx++) {
        float pos = offset + radius[idx];
        int r = (int)(pos*Math.sin(angle[idx]+pos/step));
        dest[idx]=src[(midw+r & maxx) + (midh+r & maxy)*sourceWidth];
      }
    }
    // Mode 3 always samples on the ellipse with radii midw and midh; only the angle varies with
    // distance, giving a radial smear of the source edge.
    if (warpMode == 3) {
      for (int idx=0; idx<warpCount; idx++) {
        float pos = offset + radius[idx];
        float rot = angle[idx] + pos/step;
        dest[idx]=src[(midw+(int)(midw*Math.cos(rot)) & maxx) + (midh+(int)(midh*Math.sin(rot)) & maxy)*sourceWidth];
      }
    }

    // move the offset
    warpOffset += warpOffsetStep;
    if (warpOffset < warpOffsetMin) warpOffsetStep = -warpOffsetStep;
    if (warpOffset > warpOffsetMax) warpOffsetStep = -warpOffsetStep;

    double f1=20d, f2=0.01d;
    // move the phase
    if ( warpPhase <= warpPhaseMin) {
      warpPhaseStep = -warpPhaseStep;
      warpPhase = warpPhaseMin;
    }
    if ( warpPhase >= warpPhaseMax) {
      warpPhaseStep = -warpPhaseStep;
      warpPhase = warpPhaseMax;
    }
    warpPhase += warpPhaseStep*sineval*f1 + warpPhaseStep*f2;
  }

  // XOR-decodes an obfuscated string with a repeating five-value key
  private static String decodeString ( String encstr ) {
    // Each character is XORed with a key that depends on its position modulo 5, so applying the
    // method twice returns the input; an empty string returns empty.
    char[] chararr = encstr.toCharArray() ;
    int charMax = chararr.length ;
    for ( int charIdx = 0 ; charIdx < charMax ; charIdx++ ) {
      int key ;
      switch ( charIdx % 5 ) {
        case 1: key=81;
        break ;
        case 2: key=44;
        break ;
        case 3: key=68;
        break ;
        case 4: key=79;
        break ;
        default: key=100;
      }
      chararr[charIdx] = (char)(chararr[charIdx] ^ key) ;
    }
    return new String(chararr);
  }

}
