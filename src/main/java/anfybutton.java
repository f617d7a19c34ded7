/*
 * Draws a grid of bevelled buttons as an applet into an int pixel buffer and shows it through an
 * image source, with optional scrolling text, an animated image, hover labels and a magnifying
 * lens on top. init reads applet parameters and builds everything in order: scroll text settings,
 * the off-screen image, palettes, the background pixels, each button's interior, bevel strips,
 * foreground and label, and then the pixel producer. start launches a thread whose run loop does
 * the same steps every frame: it resets drawPixels from backPixels, lets plugins animate their
 * button screens, composites buttons, lens and label, publishes the pixels and repaints. The mouse
 * handlers only update hoverIndex, pressedIndex, hovered and the mouse position, which the loop
 * reads on the next frame. Parameter names and messages are stored as XOR-encoded strings and
 * decoded at use by decryptString.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class anfybutton
        extends Applet
        implements Runnable, ImageObserver {
    /**
     * paint draws nothing until run sets this flag after the first forced plugin animation, so a
     * half-built frame never reaches the screen.
     */
    private boolean ready = false;
    private boolean spareFlag = false;
    private int appWidth;
    private int appHeight;
    /**
     * Off-screen image sized appHeight + clipHeight. The rows below appHeight are scratch space
     * for the wave text effect. Border pixels drawn into it once stay there, because paint only
     * redraws the inner area.
     */
    private Image bufImage;
    private Graphics bufGraphics;
    /**
     * The run loop continues while this is non-null; stop clears it to end the loop.
     */
    private Thread animThread;
    int spareInt;
    Image backImage;
    int scaledWidth;
    int scaledHeight;
    boolean borderOn = true;
    /**
     * True when the MemoryImageSource animation calls worked in initPixelSource. It selects how
     * producefixed publishes pixels and whether CheckAniGIF waits for frames.
     */
    boolean animated = false;
    private Image aniImage;
    int aniX;
    int aniY;
    /**
     * Set by imageUpdate when the animated image reports a finished frame, and cleared by
     * prepaniframe after it has waited for one.
     */
    boolean aniDone = false;
    /**
     * Number of frames between System.gc calls in run; 0 (after clamping) means the counter never
     * matches.
     */
    int gcInterval;
    int priorityMin;
    int priorityMax;
    int sleepMs;
    long lastTime;
    String linkTarget;
    boolean newWindow = false;
    URL documentUrl;
    String statusText;
    Frame frame;
    Lware lware;
    /**
     * mouseDown follows button links only while this is true; while it is false, a click brings
     * the lware window forward instead.
     */
    boolean restricted = false;
    Color bgColor;
    Color fgColor;
    int bgRgb;
    int fgRgb;
    Color[] palette;
    int[] paletteRgb;
    /**
     * Number of shades in each palette; it matches the length of paletteLevels and the level
     * indices 0 to 4 used by the bevel code.
     */
    final int paletteSize = 5;
    MediaTracker mediaTracker;
    int[] tilePixels;
    /**
     * Frame buffer of bufWidth*bufHeight RGB ints in row-major order. The pixel source wraps this
     * same array, so whatever is written here is what producefixed publishes.
     */
    int[] drawPixels;
    /**
     * Background of the same size as drawPixels, copied over it at the start of every frame by
     * clearBuffer.
     */
    int[] backPixels;
    int[] spareArrayA;
    int[] spareArrayB;
    int[] spareArrayC;
    /**
     * Inner drawing area: the applet size minus borderWidth on each side.
     */
    int bufWidth;
    int bufHeight;
    Image screenImage;
    int borderX;
    int borderY;
    String bgImageName;
    String spareString;
    Image spareImage;
    int borderWidth;
    Font labelFont;
    int buttonCount;
    /**
     * Top-left corner of each button in drawPixels coordinates, without the border offset.
     */
    int[] buttonX;
    int[] buttonY;
    /**
     * Interior size of each button, which is the outer size minus the bevel on both sides;
     * buttonWidth and buttonHeight hold the outer size.
     */
    int[] buttonW;
    int[] buttonH;
    int[] buttonWidth;
    int[] buttonHeight;
    /**
     * Hit boxes in applet coordinates, shifted by the border, tested by mouseMove.
     */
    Rectangle[] buttonRects;
    int[] bevelWidth;
    Color[][] buttonPalettes;
    int[][] buttonPaletteRgb;
    int[] edgeX;
    int[] edgeY;
    /**
     * For each button, four bevel strips in the order top, right, bottom, left; all four are null
     * when the bevel width is 0.
     */
    int[][][] buttonEdges;
    int[] unusedInts;
    String[] pluginNames;
    anfybuttonplugin[] plugins;
    String[] backNames;
    String[] overlayNames;
    Image[] unusedImages;
    int[] shadowType;
    int[] shadowDepth;
    String[] fillColorText;
    int[] fillColors;
    /**
     * For each button, the interior pixels (buttonW*buttonH). Plugins get this array through
     * getScreen, and run copies it into drawPixels every frame.
     */
    int[][] buttonScreens;
    int[][] foregroundPixels;
    /**
     * True where the matching foregroundPixels entry is drawn over the button; each mask has the
     * same length as its pixel array.
     */
    boolean[][] foregroundMask;
    int[] foregroundW;
    int[] foregroundH;
    String[] foregroundText;
    String[] labelText;
    String[] linkUrls;
    String[] hoverSoundUrls;
    String[] clickSoundUrls;
    AudioClip[] hoverSounds;
    AudioClip[] clickSounds;
    int[][] labelPixels;
    int[] labelW;
    int[] labelH;
    boolean highlightEnabled = false;
    boolean animateOnlyActive = false;
    /**
     * Channel multiplier for the hovered or pressed button; stepHighlight moves it between 1.0 and
     * highlightMax.
     */
    float highlightLevel = 1.0F;
    float highlightMax = 1.0F;
    float highlightStep;
    boolean labelsEnabled = false;
    int labelSize;
    int labelBgColor = -129;
    int labelTextColor;
    int labelX;
    int labelY;
    boolean lensEnabled = false;
    Graphics scrollGraphics;
    Image unusedScrollImage;
    int viewWidth;
    int viewHeight;
    int scrollX;
    int scrollY;
    int textWidth;
    int lineHeight;
    int descent;
    String scrollText;
    int scrollSpeed;
    boolean scrolling;
    boolean shadowText;
    Color textColor;
    Color shadowColor;
    Font scrollFont;
    int waveDepth;
    int waveShift;
    int waveAngle;
    int waveOffset;
    /**
     * Per-column top of the wave strip, indexed by waveOffset plus the column number.
     */
    int[] waveY;
    int[] waveClipY;
    String[] scrollLines;
    /**
     * 0 horizontal ticker, 1 vertical lines, 2 zoom with growing font, 3 zoom with shrinking font.
     */
    int scrollMode;
    int zoomCount;
    Font[] zoomFonts;
    int zoomMinSize;
    int zoomMaxSize;
    private int hoverAmplitude;
    int hoverY;
    int hoverPhase;
    int hoverStep;
    int lineY;
    int lineSpacing;
    int[] lineX;
    int zoomIndex;
    int zoomLine;
    float centerX;
    float centerY;
    /**
     * Height of the scratch strip below the view used by the wave effect. It stays 0 without a
     * wave, and bufImage then has no extra rows.
     */
    int clipHeight;
    int clipBottom;
    final String decoded = decryptString("");
    boolean hovered = false;
    boolean aniLoaded = false;
    /**
     * Brightness steps out of 255: index 4 keeps the seed colour unchanged and index 0 is the
     * darkest shade.
     */
    final int[] paletteLevels = {20, 120, 180, 232, 255};
    float highlightDelta;
    Thread runThread;
    private Toolkit toolkit;
    int mouseX;
    int mouseY;
    /**
     * Index of the clicked button, or -1 for none; that button stays highlighted and keeps
     * animating.
     */
    int pressedIndex = -1;
    int lastHoverIndex = -1;
    boolean clicked = false;
    /**
     * Button under the mouse, or -1 for none. The run loop reads it for the highlight, the hover
     * label and plugin animation.
     */
    int hoverIndex = -1;
    int lensRadius;
    int lensCenterX;
    int lensCenterY;
    int lensSize;
    /**
     * For each lens pixel, the offset of the source pixel it samples, relative to the lens's
     * top-left corner; filled by Precalclens.
     */
    int[] lensSrcX;
    int[] lensSrcY;
    int[] lensPixels;
    double lensInvT;
    int lensLeft;
    int lensTop;
    int spareIntE;
    int lensCount;
    double lensScale;
    double lensOffset;
    double lensStrength;
    double lensXScale;
    double lensYScale;
    double spareD1;
    double spareD2;
    double spareD3;
    double spareD4;
    int spareIntA;
    int spareIntB;
    double spareD5;
    double spareD6;
    int spareIntC;
    int spareIntD;
    double spareD7;
    double spareD8;
    double spareD9;
    double spareD10;
    /**
     * Chooses between the evenly spaced sampling and the quadratic distortion in Precalclens.
     */
    boolean lensLinear = true;
    anfy altPixelSource;
    MemoryImageSource pixelSource;
    public static int debugFlag;

    public String getAppletInfo() {
        return decryptString("(&\005kQ\035-\010&R\034<\030i^I*\015t\020\036!\030n\020\036)\030cBEh\016j_\013dLnE\014h\015hTI?\015t@I*\015e[\016:\003s^\015;");
    }

    /**
     * Asks the toolkit to build bufImage at the scaled size, then yields until checkImage reports
     * any bit in 0xF0, which covers FRAMEBITS, ALLBITS, ERROR and ABORT. The wait therefore also
     * ends on failure.
     */
    public synchronized void prepscaled() {
        int flag = 0;

        prepareImage(bufImage, scaledWidth, scaledHeight, this);
        notifyAll();

        while ((flag & 0xF0) == 0) {
            Thread.yield();
            flag = checkImage(bufImage, scaledWidth, scaledHeight, this);
        }
    }

    /**
     * Reads the scroll text settings. It turns scrolling on only when the text file loads, and
     * sizes the font, colours and per-mode tables that scrolltext uses later.
     */
    public void scrollinitial() {
        scrolling = false;
        String textFile = getParameter(decryptString("\032+\036i\134\005<\011~D"));
        // A missing text parameter, or one equal to the sentinel value, leaves scrolling false and
        // skips all the remaining setup.
        if (
                (textFile != null)
                        && (!(textFile.equalsIgnoreCase(decryptString("\007'\002c"))))) {
            String scroll_direction = getParameter(decryptString("\032+\036i\134\005,\005t"));

            // The default direction is the same value that selects mode 0. A direction that
            // matches none of the four values keeps scrollMode at 0.
            if (scroll_direction == null) scroll_direction = decryptString("\005-\012r");

            if (scroll_direction.equals(decryptString("\005-\012r")))
                scrollMode = (0);
            else if (scroll_direction.equals(decryptString("\0348")))
                scrollMode = (1);
            else if (scroll_direction.equals(decryptString("\023'\003kY\007")))
                scrollMode = (2);
            else if (scroll_direction.equals(decryptString("\023'\003k_\034<")))
                scrollMode = (3);

            // Mode 0 needs the whole file as one string, with line breaks turned into spaces; the
            // other modes need an array of lines. scrolling is enabled only if GetTheString
            // produced one of them.
            if (scrollMode == (0)) {
                GetTheString(textFile, (0));
                if (null != scrollText) scrolling = true;
            } else {
                GetTheString(textFile, (1));
                if (null != scrollLines) scrolling = true;
            }
        }

        if (scrolling) {
            String param = getParameter(decryptString("\032+\036i\134\005;\034cU\015"));
            if (param == null) param = "1";
            // Integer.valueOf throws NumberFormatException on non-numeric text, and that exception
            // leaves init.
            scrollSpeed = Integer.valueOf(param);
            String typeFace = getParameter(decryptString("\032+\036i\134\005.\003hD"));
            if (typeFace == null) typeFace = decryptString("!-\000pU\035!\017g");
            // Style flags add together: PLAIN is 0, BOLD adds 1 and ITALIC adds 2, so bold italic
            // gives 3.
            int style = Font.PLAIN, sz = 0;
            String bold = getParameter(decryptString("\032+\036i\134\005*\003jT"));
            if (bold.equalsIgnoreCase(decryptString("\020-\037")))
                style += Font.BOLD;

            String italic = getParameter(decryptString("\032+\036i\134\005!\030g\134\000+"));
            if (italic == null) italic = decryptString("\007'");
            if (italic.equalsIgnoreCase(decryptString("\020-\037")))
                style += Font.ITALIC;

            param = getParameter(decryptString("\032+\036i\134\005;\005|U"));
            if (param == null) param = decryptString("Xz");
            sz = Integer.valueOf(param);
            scrollFont = new Font(typeFace, style, sz);

            String shadow = getParameter(decryptString("\032+\036i\134\005;\004gT\006?"));
            if (shadow.equalsIgnoreCase(decryptString("\020-\037")))
                shadowText = true;
            else
                shadowText = false;

            // Each colour is built from three decimal parameters for red, green and blue, each in
            // 0 to 255.
            textColor = new Color(
                    Integer.valueOf(getParameter(decryptString("\035-\024rB\014,"))).intValue(),
                    Integer.valueOf(getParameter(decryptString("\035-\024rW\033-\011h"))).intValue(),
                    Integer.valueOf(getParameter(decryptString("\035-\024rR\005=\011"))).intValue());
            shadowColor = new Color(
                    Integer.valueOf(getParameter(decryptString("\032 \015b_\036:\011b"))).intValue(),
                    Integer.valueOf(getParameter(decryptString("\032 \015b_\036/\036cU\007"))).intValue(),
                    Integer.valueOf(getParameter(decryptString("\032 \015b_\036*\000sU"))).intValue());
            viewWidth = size().width;
            viewHeight = size().height;

            if (scrollMode == (0)) {
                String ypos_str = getParameter(decryptString("\032+\036i\134\0051"));
                if (ypos_str == null) ypos_str = "0";
                // Negative baselines are raised to 0 here, and are clamped again below once the
                // font metrics are known.
                scrollY = Integer.valueOf(ypos_str);

                if (scrollY < (0))
                    scrollY = (0);

                String hover = getParameter(decryptString("\032+\036i\134\005 \003pU\033"));
                if (hover == null) hover = "0";
                hoverAmplitude = Integer.valueOf(hover);

                String hover_speed = getParameter(decryptString("\032+\036i\134\005 \003pU\033;\034cU\015"));
                if (hover_speed == null) hover_speed = "1";
                hoverStep = Integer.valueOf(hover_speed);

                String wavescroll_depth_str = getParameter(decryptString("\036)\032cT\0148\030n"));
                if (wavescroll_depth_str == null)
                    wavescroll_depth_str = "0";

                waveDepth = Integer.valueOf(wavescroll_depth_str);

                String wavescroll_shift_str = getParameter(decryptString("\036)\032cC\001!\012r"));
                if (wavescroll_shift_str == null)
                    wavescroll_shift_str = "1";

                waveShift = Integer.valueOf(wavescroll_shift_str);

                String wavescroll_freq_str = getParameter(decryptString("\036)\032cV\033-\035"));
                if (wavescroll_freq_str == null)
                    wavescroll_freq_str = "4";

                waveAngle = Integer.valueOf(wavescroll_freq_str);

                Graphics g1 = getGraphics();
                FontMetrics fontData = g1.getFontMetrics(scrollFont);
                textWidth = fontData.stringWidth(scrollText);
                lineHeight = fontData.getHeight();
                descent = fontData.getMaxDescent();
                scrollX = viewWidth;

                // Keeps the whole line inside the view. For example, with lineHeight 16, descent 4
                // and viewHeight 40, the baseline is held between 12 and 36.
                if (scrollY < (lineHeight - descent))
                    scrollY = (lineHeight - descent);
                else if (scrollY > (viewHeight - descent))
                    scrollY = (viewHeight - descent);

                // The tables have viewWidth+360 entries, so waveOffset (0 to 360) plus any column
                // below viewWidth stays in range. Each entry is the top of a column strip shifted
                // by depth*sin(angle*i degrees). For example, with depth 10 and angle 4, column 22
                // has sin 88° ≈ 0.999 and is shifted 9 pixels.
                if (waveDepth != 0) {
                    waveY = new int[viewWidth + 360];
                    waveClipY = new int[viewWidth + 360];
                    for (int i = (0); i < viewWidth + 360; i++) {
                        waveY[i] = (int) (waveDepth * Math
                                .sin((double) waveAngle * i
                                        * Math.PI / 180.0D))
                                - lineHeight - descent + scrollY;
                        // The distance from the scratch row at scaledHeight back to the waved
                        // position, used as the dy of the second copyArea in horizscroll.
                        waveClipY[i] = waveY[i] - scaledHeight;
                    }
                    waveOffset = (360);
                    // Sets the height of the scratch strip. init creates bufImage after this
                    // method runs, so these extra rows exist only because scrollinitial is called
                    // first.
                    clipHeight = (lineHeight + descent + 1);
                    clipBottom = (clipHeight - 1);
                }
            } else {
                if (scrollMode == (1)) {
                    String sep = getParameter(decryptString("\005!\002cC\031)\017o^\016"));
                    if (sep == null)
                        sep = decryptString("Y");
                    int adjust = Integer.valueOf(sep);

                    Graphics g2;
                    FontMetrics fontData;
                    g2 = getGraphics();
                    fontData = g2.getFontMetrics(scrollFont);
                    // Line pitch is the font height plus a signed adjustment read from a
                    // parameter.
                    lineSpacing = fontData.getHeight() + adjust;

                    lineX = new int[scrollLines.length];
                    // Centres each line horizontally: a 120-pixel line in a 200-pixel view starts
                    // at x 40.
                    for (int i = (0); i < scrollLines.length; i++)
                        lineX[i] = (viewWidth -
                                fontData.stringWidth(scrollLines[i])) / 2;

                    // Starting one pitch below zero puts the first line just under the bottom edge
                    // when vertscroll draws it.
                    lineY = -lineSpacing;
                } else if (scrollMode >= (2)) {
                    String minS = getParameter(decryptString("\023'\003k]\000&\037oJ\014"));
                    if (minS == null) minS = "8";
                    zoomMinSize = Integer.valueOf(minS);
                    String s = getParameter(decryptString("\023'\003k]\0100\037oJ\014"));
                    if (s == null) s = decryptString("]x");
                    zoomMaxSize = Integer.valueOf(s);
                    // One font per size from min up to max-1; for example, min 8 and max 20 give
                    // 12 fonts of sizes 8 to 19. max must be larger than min for any font to
                    // exist.
                    zoomCount = (zoomMaxSize - zoomMinSize);
                    // Zoom modes draw with zoomFonts only, so the single scroll font is dropped.
                    scrollFont = null;
                    int fontSize = zoomMinSize;

                    zoomFonts = new Font[zoomCount];
                    for (int i = (0); i < zoomCount; i++, fontSize++)
                        zoomFonts[i] = new Font(typeFace, style, fontSize);

                    centerX = viewWidth / 2.0F;
                    centerY = viewHeight / 2.0F;

                    // Shrinking mode starts from the largest font, growing mode from the smallest.
                    if (scrollMode == (3))
                        zoomIndex = (zoomCount - 1);
                    else
                        zoomIndex = (0);
                }
            }
        }
    }

    /**
     * Draws one step of the active scroll effect onto g, and advances that effect's position for
     * the next frame.
     */
    public void scrolltext(Graphics g) {
        switch (scrollMode) {
            case 0:
                horizscroll(g);
                break;
            case 1:
                vertscroll(g);
                break;
            default:
                zoomscroll(g);
        }
    }


    /**
     * Moves the block of lines up by scrollSpeed each frame. Line i is drawn at viewHeight - lineY
     * + i*lineSpacing.
     */
    public void vertscroll(Graphics g) {
        g.setFont(scrollFont);
        lineY += scrollSpeed;
        // The block restarts once the last line has passed the top. For example, with viewHeight
        // 100, 3 lines and a pitch of 20, the reset comes at lineY 161, where the last line would
        // be at y -21.
        if (lineY > viewHeight + scrollLines.length * lineSpacing)
            lineY = -lineSpacing;

        if (shadowText) {
            for (int i = 0; i < scrollLines.length; i++) {
                String s = scrollLines[i];
                int sx = lineX[i];
                int sy = viewHeight - lineY + i * lineSpacing;
                g.setColor(shadowColor);
                // The shadow goes one pixel right and down and is drawn first, so the text covers
                // all but its edge.
                g.drawString(s, sx + 1, sy + 1);
                g.setColor(textColor);
                g.drawString(s, sx, sy);
            }
        } else {
            g.setColor(textColor);
            for (int i = 0; i < scrollLines.length; i++)
                g.drawString(scrollLines[i], lineX[i], viewHeight
                        - lineY + i * lineSpacing);
        }
    }

    /**
     * Draws the current line centred in the view at the current zoom font, then steps the font
     * index and moves to the next line when the sequence wraps.
     */
    public void zoomscroll(Graphics g) {
        // get the string that we will be drawing
        String s = scrollLines[zoomLine];
        g.setFont(zoomFonts[zoomIndex]);
        FontMetrics fm = g.getFontMetrics(zoomFonts[zoomIndex]);

        int sx = (int) (centerX - fm.stringWidth(s) / 2.0F);
        // A quarter of the font height below the centre serves as the baseline, roughly centring
        // the glyphs vertically.
        int sy = (int) (centerY + fm.getHeight() / 4.0F);

        if (shadowText) {
            g.setColor(shadowColor);
            g.drawString(s, sx + 1, sy + 1);
        }

        g.setColor(textColor);
        g.drawString(s, sx, sy);

        if (scrollMode == 3) {
            zoomIndex -= scrollSpeed;
            // The wrap happens once the index reaches 1 or less, so at speed 1 the shrinking
            // sequence ends with index 2 before the next line starts at the largest font.
            if (zoomIndex <= 1) {
                zoomIndex = zoomCount - 1;
                zoomLine++;
                if (zoomLine >= scrollLines.length) {
                    zoomLine = 0;
                }
            }
        } else {
            // At the largest index the sequence restarts from the smallest font on the next line,
            // wrapping the line index back to 0 after the last line.
            zoomIndex += scrollSpeed;
            if (zoomIndex >= zoomCount) {
                zoomIndex = 0;
                zoomLine++;
                if (zoomLine >= scrollLines.length) {
                    zoomLine = 0;
                }
            }
        }
    }


    /**
     * Moves the single text line left by scrollSpeed each frame. Without a wave, the baseline can
     * bob; with a wave, each pixel column is shifted vertically through the scratch rows.
     */
    public void horizscroll(Graphics g) {
        g.setFont(scrollFont);

        if (hoverAmplitude == (0))
            hoverY = scrollY;
        else {
            hoverPhase += hoverStep;
            // The bob lifts the baseline by |amplitude*sin(phase*pi/90)|, which repeats every 90
            // phase steps. For example, amplitude 10 at phase 45 lifts it 10 pixels.
            hoverY = scrollY - (int) Math.abs(hoverAmplitude
                    * Math.sin(hoverPhase / 90.0D *
                            Math.PI));
        }

        if (waveDepth != 0) {
            // First pass: each column's strip, starting at its wave position, is copied down into
            // the scratch rows at scaledHeight. The text is then drawn there on top of the
            // background the strip brought along.
            for (int i = 0; i < viewWidth; i++) {
                int srcY = waveY[waveOffset + i];

                g.copyArea(i, srcY, (1), clipHeight, (0), scaledHeight -
                        srcY);
            }

            if (shadowText) {
                g.setColor(shadowColor);
                g.drawString(scrollText, scrollX + (1), scaledHeight +
                        lineHeight + (1));
            }

            g.setColor(textColor);

            g.drawString(scrollText, scrollX, scaledHeight + lineHeight);

            // Second pass: each column of the scratch strip is copied back up to its own wave
            // height. This places the text at a per-column vertical offset.
            for (int i = 0; i < viewWidth; i++)
                g.copyArea(i, scaledHeight, (1), clipBottom, 0,
                        waveClipY[waveOffset + i]);

            // Decreasing the offset moves the wave across the columns; adding 360 keeps the index
            // inside the table.
            waveOffset -= waveShift;
            if (waveOffset < (0))
                waveOffset += 360;
        } else {
            if (shadowText) {
                g.setColor(shadowColor);
                g.drawString(scrollText, scrollX + (1), hoverY + (1));
            }

            g.setColor(textColor);

            g.drawString(scrollText, scrollX, hoverY);
        }


        scrollX -= scrollSpeed;

        // Restarts at the right edge once the whole text width has left on the left side.
        if (scrollX < -textWidth) scrollX = viewWidth;
    }


    /**
     * Loads the scroll file by calling GetTheString1, and calls it once more if the first call
     * raises NoSuchMethodError.
     */
    public void GetTheString(String filename, int type) {
        try {
            GetTheString1(filename, type);
        } catch (NoSuchMethodError e) {
            GetTheString1(filename, type);
        }
    }

    /**
     * Reads the file, resolved against the document base, into memory. type 0 gives a single
     * string in scrollText, anything else gives the array scrollLines. A bad URL or an IO failure
     * returns without touching either field, so scrolling stays off.
     */
    public void GetTheString1(String filename, int type) {
        URL url;

        try {
            url = new URL(getDocumentBase(), filename);
        } catch (MalformedURLException e1) {
            return;
        }

        InputStream in = null;

        try {
            in = new DataInputStream(url.openStream());
            if (in == null) {
                return;
            }
        } catch (IOException e) {
            return;
        }

        int avail = (0);
        int c = (0);

        byte[] all;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
        byte[] b = new byte[512];
        boolean atEnd = false;

        // Reads in 512-byte chunks until read returns -1; c ends as the total byte count.
        try {
            while (atEnd == false) {
                avail = in.read(b, 0, b.length);
                if (avail == -1) {
                    atEnd = true;
                } else {
                    bytes.write(b, 0, avail);
                    bytes.flush();
                    c += avail;
                }
            }
            all = bytes.toByteArray();
            bytes.close();
            in.close();
            System.gc();
        } catch (IOException e) {
            try {
                in.close();
            } catch (IOException e2) {
            }
            return;
        }

        if (type == 0) {

            // CR (13) and LF (10) become spaces so the ticker shows the file as one line.
            for (int i = 0; i < c; i++)
                if ((all[i] == 13) || (all[i] == 10))
                    all[i] = (byte) 32;

            try {
                scrollText = new String(all);
                return;
            } catch (NoSuchMethodError e) {
                scrollText = new String(all, 0);
                return;
            }
        } else {
            // linecount starts at 1 and gains one per LF, plus one more if the last byte is not
            // LF; the array gets linecount-1 entries. For example, "a\nb" gives 3 and so 2 lines,
            // "a\nb\n" also gives 2, and an empty file gives 0 lines.
            int linecount = 1;
            for (int i = 0; i < c; i++)
                if (all[i] == '\n') linecount++;
            if ((c > 0) && (all[c - 1] != '\n')) linecount++;

            scrollLines = new String[linecount - 1];

            int[] lineStart = new int[(linecount + 1)];
            int[] lineLength = new int[(linecount + 1)];

            lineStart[0] = (0);

            byte lastChar = '\000';
            int ind = (0);
            for (int i = 0; i < c; i++) {
                // Each LF starts the next line just after it; the line that ends here loses one
                // more byte when the byte before the LF was a CR, so CRLF files give no trailing
                // CR.
                if (all[i] == '\n') {
                    lineStart[ind + 1] = (i + 1);
                    if (lastChar == 13)
                        lineLength[ind] = (i - lineStart[ind] - 1);
                    else
                        lineLength[ind] = (i - lineStart[ind]);
                    ind++;
                }
                lastChar = all[i];
            }

            // The text after the last LF gets its own length. When the file ends with LF this is
            // 0, and the entry lies beyond the part of the array that is used.
            lineLength[ind] = (c - lineStart[ind]);

            int i = (0);
            try {
                for (; i < linecount - 1; i++)
                    try {
                        scrollLines[i] = new String(all, lineStart[i],
                                lineLength[i]);
                    } catch (NoSuchMethodError e) {
                        scrollLines[i] = new String(all, 0, lineStart[i],
                                lineLength[i]);
                    }
            } catch (StringIndexOutOfBoundsException e) {
                scrollLines = null;
            }
            return;
        }
    }

    /**
     * Shows a status message every 500 ms, forever. It never returns, so the calling thread stays
     * held in this loop.
     */
    private final void flashStatus() {
        while (true) {
            showStatus(decryptString("$!\037uY\007/LiBI?\036i^\016h\017tU\015!\030u\020\031)\036g]\014<\011t"));
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Turns x into an index relative to max_x. Values below thresh wrap around from max_t, and the
     * result is cut to a byte. For example, x 3, max_x 5, thresh 0 and max_t 255 give -2, which
     * wraps to 254, returned as byte -2.
     */
    byte wrapIndex(int x, int max_x, int thresh, int max_t) {
        int index = x - max_x;

        if (index >= thresh) {
            return (byte) index;
        } else {
            return (byte) (max_t - (thresh - index - 1));
        }
    }

    /**
     * For an animated image that reports frames, waits in 8 ms steps until imageUpdate signals a
     * finished frame, so each paint shows a newly completed frame. In every case it then draws the
     * image into the off-screen buffer at aniX, aniY.
     */
    public synchronized void prepaniframe() {
        if (aniLoaded) {
            notifyAll();
            // imageUpdate is not synchronized, so it can set aniDone while this method holds the
            // applet's monitor.
            while (!aniDone) {
                Thread.yield();
                try {
                    Thread.sleep(8L);
                } catch (InterruptedException e) {
                }
            }
            aniDone = false;
        }
        bufGraphics.drawImage(aniImage, aniX, aniY, this);
    }

    /**
     * Starts loading the animated image and, when the animated pixel path is in use, waits three
     * times 100 ms for a frame report. The result becomes aniLoaded in run; it is false whenever
     * animated is false.
     */
    public synchronized boolean CheckAniGIF() {
        prepareImage(aniImage, this);
        if (animated) {
            for (int i = (0); i < 3; i++) {
                notifyAll();
                Thread.yield();
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }
            return aniDone;
        }
        return false;
    }


    /**
     * Always returns true, so the toolkit keeps sending updates for every image. aniDone is set
     * only when the flags are exactly FRAMEBITS, with no other bit combined.
     */
    public boolean imageUpdate(Image img, int infoflags,
                               int x, int y, int width, int height) {
        if (img == aniImage) {
            if (infoflags == FRAMEBITS)
                aniDone = true;

            return true;
        }
        return true;
    }

    public void init() {
        // Climbs the container chain to the enclosing Frame so the cursor can be changed. The
        // applet must sit inside a Frame; if no ancestor is one, getParent eventually returns null
        // and the loop throws.
        Container x = getParent();
        while (!(x instanceof Frame)) {
            x = x.getParent();
        }
        frame = (Frame) x;
        frame.setCursor(Frame.WAIT_CURSOR);

        // without a valid parameter the applet only keeps flashing its status line
        String checkRestrict = getParameter(decryptString("\012:\011bY\035;"));
        if (checkRestrict == null) {
            flashStatus();
        } else if (!checkRestrict.startsWith(decryptString("(8\034jU\035h\016\177"))) {
            flashStatus();
        }
        // The lware window is created with a decoded message and hidden; mouseDown shows it while
        // restricted is false.
        lware = new Lware(this, decryptString("= \005u\020\012'\034\177\020\000;Lh_\035h\036cW\000;\030cB\014,L`_\033h\030nY\032h\037oD\014"));
        lware.hide();

        String protocol;
        // Both lookups fall back to fixed values when the security manager refuses, so the checks
        // below still run.
        try {
            protocol = getDocumentBase().getProtocol();
        } catch (SecurityException e) {
            protocol = decryptString("\001<\030v");
        }

        String host;
        try {
            host = getDocumentBase().getHost();
        } catch (SecurityException e) {
            host = "";
        }
        host.toLowerCase();
        protocol.toLowerCase();

        // decide from the page location and the key list whether the applet is registered
        if (!protocol.equals(decryptString("\017!\000c"))) {
            // An empty host, or a host matching either of two fixed values, sets restricted
            // directly.
            if (host.length() < 1) {
                restricted = true;
            } else if (host.startsWith(decryptString("Xz[("))) {
                restricted = true;
            } else if (host.equals(decryptString("\005'\017g\134\001'\037r"))) {
                restricted = true;
            } else {
                // A fixed four-character prefix is removed, and then every fifth character
                // (indices 0, 5, 10, ...) that is '0' becomes '1'. For example, "x0000000" becomes
                // "x0000100".
                if (host.startsWith(decryptString("\036?\033(")))
                    host = host.substring(4);
                int cmpl = host.length();
                if (cmpl > 0) {
                    char[] chars = new char[cmpl];
                    host.getChars(0, cmpl, chars, 0);
                    for (int k = 0; k < cmpl; k += 5) {
                        if (chars[k] == '0')
                            chars[k] = '1';
                    }
                    host = new String(chars);
                }

                String authenticationList = getParameter(decryptString("\033-\013e_\015-"));
                // The list is read only when it is longer than 5 characters. Entries are separated
                // by '+': vals holds the position of each '+' followed by the total length, so
                // "ab+cd" gives vals [2,5] and the entries "ab" and "cd".
                if (authenticationList != null && authenticationList.length() > 5) {
                    authenticationList.toLowerCase();
                    int count = 1;
                    for (int i = 0; i < authenticationList.length(); i++)
                        if (authenticationList.charAt(i) == '+')
                            count++;

                    int[] vals = new int[count];
                    if (count == 1) {
                        vals[0] = authenticationList.length();
                    } else {
                        int k = 0;
                        for (int i = 0; i < authenticationList.length(); i++) {
                            if (authenticationList.charAt(i) == '+') {
                                vals[k] = i;
                                k++;
                            }
                        }
                        vals[k] = authenticationList.length();
                    }

                    String[] entries = new String[count];
                    int start = 0;
                    for (int k = 0; k < count; k++) {
                        try {
                            entries[k] = authenticationList.substring(start, vals[k]);
                        } catch (StringIndexOutOfBoundsException e) {
                        }
                        start = vals[k] + 1;
                    }

                    for (int k = 0; k < count; k++) {
                        // An entry sets restricted when lware.dr maps it to the transformed host.
                        if (host.equals(lware.dr(entries[k], 0, restricted)))
                            restricted = true;
                    }
                }
            }
        } else {
            // Pages loaded with the protocol named in the condition above skip the host checks and
            // are always marked restricted.
            restricted = true;
        }

        appWidth = size().width;
        appHeight = size().height;
        scaledWidth = appWidth;
        scaledHeight = appHeight;

        // Must run before bufImage is created, because it sets clipHeight, which sizes the scratch
        // rows of that image.
        scrollinitial();

        String param = getParameter(decryptString("\010&\005aY\017"));
        if (param != null && !param.equalsIgnoreCase(decryptString("\007'\002c"))) {
            // The position parameters are read only when the image loaded; non-numeric values
            // throw NumberFormatException.
            aniImage = loadImage(param);
            if (aniImage != null) {
                String aniXs = getParameter(decryptString("\010&\005~"));
                String aniYs = null;
                if (aniXs == null) {
                    aniXs = "0";
                }
                aniX = Integer.valueOf(aniXs);
                aniYs = getParameter(decryptString("\010&\005\177"));
                if (aniYs == null) {
                    aniYs = "0";
                }
                aniY = Integer.valueOf(aniYs);
            }
        }

        bufImage = createImage(appWidth, appHeight + clipHeight);
        bufGraphics = bufImage.getGraphics();

        palette = new Color[paletteSize];
        paletteRgb = new int[paletteSize];

        String lens = getParameter(decryptString("\005-\002u"));
        if (lens.equalsIgnoreCase(decryptString("\020-\037"))) lensEnabled = true;

        // The border palette comes from a hex colour; convertColor returns 0 (black) when the
        // value is missing or not valid hex.
        buildPalette(new Color(convertColor(getParameter(decryptString("\013'\036bU\033+\003j_\033"))))
                , palette, paletteRgb);
        bgColor = new Color(convertColor(getParameter(decryptString("\013/\017i\134\006:"))));
        fgColor = new Color(convertColor(getParameter(decryptString("\017/\017i\134\006:"))));
        bgRgb = convertColorToInt(bgColor);
        fgRgb = convertColorToInt(fgColor);
        gcInterval = (convertInt(getParameter(decryptString("\016+\005hD\014:\032g\134")), 1000));
        // priorityMin is used for the animation loop and priorityMax during setup in run; both end
        // up clamped to the Thread priority range, here and again below.
        priorityMin = (convertInt(getParameter(decryptString("\004!\002vB\000'\036oD\020")), Thread.MAX_PRIORITY));
        if (priorityMin < Thread.MIN_PRIORITY) priorityMin = Thread.MIN_PRIORITY;
        priorityMax = (convertInt(getParameter(decryptString("\004)\024vB\000'\036oD\020")), Thread.MAX_PRIORITY));
        if (priorityMax < Thread.MIN_PRIORITY) priorityMax = Thread.MIN_PRIORITY;
        if (priorityMax > Thread.MAX_PRIORITY) priorityMax = Thread.MAX_PRIORITY;
        // Extra delay per frame in milliseconds, added by waitsync after the pacing sleep.
        sleepMs = (convertInt(getParameter(decryptString("\032$\011c@\035!\001c")), 10));
        linkTarget = getParameter(decryptString("\035)\036aU\035"));
        if (linkTarget == null) {
            // The default frame target, used only for links whose own target is the sentinel value
            // while newWindow is set.
            linkTarget = decryptString("6*\000g^\002");
        }
        param = getParameter(decryptString("\007-\033qY\007,\003q"));

        if (param.equalsIgnoreCase(decryptString("\020-\037"))) newWindow = true;

        statusText = getParameter(decryptString("\032<\015rE\032%\037a"));
        param = getParameter(decryptString("\001!\013n\134\000/\004r"));

        if (!(param.equalsIgnoreCase(decryptString("\020-\037")))) highlightEnabled = false;
        else highlightEnabled = true;
        // Percent values: the default 150 becomes a multiplier of 1.5, and anything below 100 is
        // raised to 1.0.
        highlightLevel = convertInt(getParameter(decryptString("\001!\013n\134\000/\004r\134\014>\011j")), 150) / 100.0F;
        if (highlightLevel < 1.0F) highlightLevel = 1.0F;
        highlightMax = highlightLevel;
        // The step is used as a positive magnitude. highlightDelta starts negative, so the level
        // first falls from its maximum. With a step of 0 the level stays at the maximum.
        highlightStep = convertInt(getParameter(decryptString("\001!\013n\134\000/\004rC\031-\011b")), 0) / 100.0F;
        if (highlightStep < 0.0F) highlightStep = -highlightStep;
        highlightDelta = -highlightStep;
        // A non-negative value shows that button as pressed from the first frame.
        pressedIndex = convertInt(getParameter(decryptString("\032-\000cS\035-\010")), -1);
        param = getParameter(decryptString("\010+\030oF\014'\002jI"));

        if (param.equalsIgnoreCase(decryptString("\020-\037")))
            animateOnlyActive = true;
        else animateOnlyActive = false;
        param = getParameter(decryptString("\005)\016c\134\032"));

        if (!(param.equalsIgnoreCase(decryptString("\020-\037"))))
            labelsEnabled = false;
        else {
            labelsEnabled = true;
            labelSize = (convertInt(getParameter(decryptString("\005)\016c\134\032!\026c")), 12));
            labelBgColor = (convertColor(getParameter(decryptString("\005)\016c\134\013/\017i\134\006:"))));
            labelTextColor = (convertColor(getParameter(decryptString("\005)\016c\134\035-\024rS\006$\003t"))));
            labelX = (convertInt(getParameter(decryptString("\005)\016c\134\021")), 20));
            labelY = (convertInt(getParameter(decryptString("\005)\016c\134\020")), 20));
        }
        // A border of 0 or less turns the bevelled frame off; borderX and borderY hold the same
        // value.
        borderWidth = (convertInt(getParameter(decryptString("\013'\036bU\033")), 0));
        if (borderWidth <= 0) borderOn = false;
        borderX = (borderWidth);
        borderY = (borderWidth);
        bgImageName = getParameter(decryptString("\013/\005kQ\016-"));

        if (gcInterval < 0) gcInterval = (0);
        if (priorityMin > Thread.MAX_PRIORITY) priorityMin = Thread.MAX_PRIORITY;
        else if (priorityMin < Thread.MIN_PRIORITY) priorityMin = Thread.MIN_PRIORITY;
        // For example, a 300x100 applet with a 5-pixel border gives a 290x90 buffer of 26100 ints.
        bufWidth = (appWidth - (2 * borderX));
        bufHeight = (appHeight - (2 * borderY));


        spareArrayB = new int[(bufWidth * bufHeight)];
        drawPixels = new int[(bufWidth * bufHeight)];
        spareArrayC = new int[(bufWidth * bufHeight)];
        backPixels = new int[(bufWidth * bufHeight)];

        // The order matters: the background needs backPixels, the button layout needs bufWidth and
        // bufHeight, and initPixelSource wraps drawPixels, which must already exist.
        createBackGround();

        loadButtons();

        try {
            initPixelSource();
        } catch (NoSuchMethodError e) {
            initPixelSource();

        }
    }

    /**
     * Publishes the current drawPixels: the animated MemoryImageSource sends new pixels to its
     * consumers, while the anfy source restarts production for its consumer. A NoSuchMethodError
     * is ignored and that frame is not pushed.
     */
    public final void producefixed() {
        try {
            if (animated)
                pixelSource.newPixels();
            else altPixelSource.startProduction(altPixelSource.getConsumer());
        } catch (NoSuchMethodError e) {
        }
    }


    /**
     * Wraps drawPixels in a 24-bit direct colour model with the masks 0xFF0000, 0xFF00 and 0xFF,
     * so the alpha byte of every pixel is ignored. It builds screenImage from that source.
     */
    void initPixelSource() {
        int w = bufWidth, h = bufHeight;
        pixelSource =
                new MemoryImageSource(w, h,
                        new DirectColorModel(24, 16711680, 65280, 255),
                        drawPixels, (0), w);
        String cname = null;
        try {
            // A system property value is compared with a fixed prefix; if the property cannot be
            // read, a fallback value is compared instead. Only when the value does not start with
            // that prefix are the animation calls tried.
            cname = System.getProperty(decryptString("\003)\032g\036\037-\036uY\006&"));
        } catch (SecurityException e) {
            cname = decryptString("Xf]");
        }
        if (!cname.startsWith(decryptString("Xf\134"))) {
            try {
                pixelSource.setAnimated(true);
                pixelSource.setFullBufferUpdates(true);
                screenImage = createImage(pixelSource);
                pixelSource.newPixels();
                animated = true;
            } catch (NoSuchMethodError e1) {
                animated = false;
            }
        }
        if (!animated) {
            pixelSource = null;
            altPixelSource =
                    new anfy(w, h,
                            new DirectColorModel(24, 16711680, 65280, 255),
                            drawPixels, (0), w);
            screenImage = createImage(altPixelSource);
        }
    }


    /**
     * Fills five shades of the seed colour, each channel scaled by paletteLevels/255 and
     * truncated. For example, red 200 gives 15, 94, 141, 181 and 200. The packed opaque values go
     * into prgb.
     */
    private void buildPalette(Color seed, Color[] pcolors, int[] prgb) {
        int red = seed.getRed();
        int green = seed.getGreen();
        int blue = seed.getBlue();
        double d;

        pcolors[0] = new Color((int) (red * (d = paletteLevels[0] / 255.0D)), (int) (green * d), (int) (blue * d));
        pcolors[1] = new Color((int) (red * (d = paletteLevels[1] / 255.0D)), (int) (green * d), (int) (blue * d));
        pcolors[2] = new Color((int) (red * (d = paletteLevels[2] / 255.0D)), (int) (green * d), (int) (blue * d));
        pcolors[3] = new Color((int) (red * (d = paletteLevels[3] / 255.0D)), (int) (green * d), (int) (blue * d));
        pcolors[4] = new Color((int) (red * (d = paletteLevels[4] / 255.0D)), (int) (green * d), (int) (blue * d));
        for (int i = (0); i < paletteSize; i++)
            prgb[i] = convertColorToInt(pcolors[i]);
    }


    /**
     * Counts the buttons, allocates every per-button array, reads sizes, lays out the grid and
     * then builds each button with setupButton.
     */
    private void loadButtons() {
        int i = 0;
        // Probes the width parameter for index 0, 1, 2, ... and stops at the first one missing, so
        // a gap in the numbering ends the list there.
        while (true) {
            String p = getParameter(
                    decryptString("\013=\030r_\007") + Integer.toString(i) +
                            decryptString("\036!\010rX"));
            if (p == null)
                break;
            else
                i++;
        }

        buttonCount = (i);

        buttonX = new int[buttonCount];
        buttonY = new int[buttonCount];
        buttonW = new int[buttonCount];
        buttonH = new int[buttonCount];
        buttonWidth = new int[buttonCount];
        buttonHeight = new int[buttonCount];
        buttonRects = new Rectangle[buttonCount];
        bevelWidth = new int[buttonCount];
        buttonPalettes = new Color[buttonCount][];
        buttonPaletteRgb = new int[buttonCount][];
        for (i = (0); i < buttonCount; i++) {
            buttonPalettes[i] = new Color[paletteSize];
            buttonPaletteRgb[i] = new int[paletteSize];
        }
        unusedInts = new int[buttonCount];
        pluginNames = new String[buttonCount];
        backNames = new String[buttonCount];
        overlayNames = new String[buttonCount];
        unusedImages = new Image[buttonCount];
        shadowType = new int[buttonCount];
        shadowDepth = new int[buttonCount];
        fillColorText = new String[buttonCount];
        fillColors = new int[buttonCount];
        foregroundText = new String[buttonCount];
        labelText = new String[buttonCount];
        linkUrls = new String[buttonCount];
        hoverSoundUrls = new String[buttonCount];
        clickSoundUrls = new String[buttonCount];
        hoverSounds = new AudioClip[buttonCount];
        clickSounds = new AudioClip[buttonCount];
        buttonScreens = new int[buttonCount][];
        plugins = new anfybuttonplugin[buttonCount];
        edgeX = new int[buttonCount];
        edgeY = new int[buttonCount];
        buttonEdges = new int[buttonCount][][];
        foregroundPixels = new int[buttonCount][];
        foregroundMask = new boolean[buttonCount][];
        foregroundW = new int[buttonCount];
        foregroundH = new int[buttonCount];
        // Label arrays exist only when labels are enabled, and only code that checks labelsEnabled
        // reads them.
        if (labelsEnabled) {
            labelPixels = new int[buttonCount][];
            labelW = new int[buttonCount];
            labelH = new int[buttonCount];
        }

        for (i = (0); i < buttonCount; i++) {
            // All sizes are read before layoutButtons runs, because column widths and row heights
            // depend on every button.
            buttonWidth[i] = convertInt(getParameter(
                    decryptString("\013=\030r_\007") + Integer.toString(i) +
                            decryptString("\036!\010rX")), (0));
            buttonHeight[i] = convertInt(getParameter(
                    decryptString("\013=\030r_\007") + Integer.toString(i) +
                            decryptString("\001-\005aX\035")), (0));
        }

        layoutButtons();

        for (i = (0); i < buttonCount; i++) {
            bevelWidth[i] = convertInt(getParameter(
                    decryptString("\013=\030r_\007") + Integer.toString(i) +
                            decryptString("\013-\032c\134")), (0));
            backNames[i] = getParameter(
                    decryptString("\013=\030r_\007") + Integer.toString(i) +
                            decryptString("\013/\005kQ\016-"));
            // The sentinel value in an image name means no image, stored as null.
            if (backNames[i].equalsIgnoreCase
                    (decryptString("\007'\002c"))) backNames[i] = null;
            overlayNames[i] = getParameter(
                    decryptString("\013=\030r_\007") + Integer.toString(i) +
                            decryptString("\017/\005kQ\016-"));
            if (overlayNames[i].equalsIgnoreCase
                    (decryptString("\007'\002c"))) overlayNames[i] = null;
            fillColorText[i] = getParameter(
                    decryptString("\013=\030r_\007") + Integer.toString(i) +
                            decryptString("\013/\017i\134\006:"));
            // Fill colours are forced opaque by setting the top byte.
            fillColors[i] = 255 << 24 | convertColor(fillColorText[i]);//0xFF000000
            pluginNames[i] = getParameter(
                    decryptString("\013=\030r_\007") + Integer.toString(i) +
                            decryptString("\014.\012cS\035"));
            shadowType[i] = convertInt(getParameter(
                    decryptString("\013=\030r_\007") + Integer.toString(i) +
                            decryptString("\032 \015b_\036"))
                    , (0));
            shadowDepth[i] = convertInt(getParameter(
                    decryptString("\013=\030r_\007") + Integer.toString(i) +
                            decryptString("\032 \015b_\036,\011vD\001"))
                    , (0));
            foregroundText[i] = getParameter(
                    decryptString("\013=\030r_\007") +
                            Integer.toString(i) +
                            decryptString("\035-\024r"));
            // An empty text parameter is treated as no text.
            if
                    ((foregroundText[i] != null) &&
                    (foregroundText[i].equalsIgnoreCase
                            (""))) {
                foregroundText[i] = null;
            }
            labelText[i] = getParameter(
                    decryptString("\013=\030r_\007") + Integer.toString(i) +
                            decryptString("\005)\016c\134"));
            linkUrls[i] = getParameter(
                    decryptString("\013=\030r_\007") + Integer.toString(i) +
                            decryptString("\005!\002m"));
            hoverSoundUrls[i] = getParameter(
                    decryptString("\013=\030r_\007") + Integer.toString(i) +
                            decryptString("\006>\011tC\006=\002b"));
            clickSoundUrls[i] = getParameter(
                    decryptString("\013=\030r_\007") + Integer.toString(i) +
                            decryptString("\012$\005e[\032'\031hT"));

            // The four strip slots are allocated here and filled, or set to null, by
            // buildButtonFrame during setupButton.
            buttonEdges[i] = new int[4][];
            // Sound clips are requested only for values other than the sentinel; otherwise the
            // slot stays null and no sound plays.
            if (!hoverSoundUrls[i].equalsIgnoreCase
                    (decryptString("\007'\002c"))) {
                hoverSounds[i] = getAudioClip(getDocumentBase(),
                        hoverSoundUrls[i]);
            }
            if (!clickSoundUrls[i].equalsIgnoreCase
                    (decryptString("\007'\002c"))) {
                clickSounds[i] = getAudioClip(getDocumentBase(),
                        clickSoundUrls[i]);
            }
            setupButton(i);
        }
    }


    /**
     * Places buttons in a grid: each column is as wide as its widest button, each row as tall as
     * its tallest, and each button is centred in its cell. The grid is centred in the buffer
     * unless an origin is given.
     */
    private void layoutButtons() {
        int rows, cols;

        cols = convertInt(getParameter
                (decryptString("\012'\000s]\007;")), (0));

        rows = convertInt(getParameter
                (decryptString("\033'\033u")), (0));
        // With neither count given, all buttons go in one row.
        if ((cols == 0) & (rows == 0)) rows = (1);

        // -999 is the "not given" marker that asks for centring.
        int gridX = convertInt(getParameter
                (decryptString("\016:\005bH")), -999);

        int gridY = convertInt(getParameter
                (decryptString("\016:\005bI")), -999);

        int gapX = convertInt(getParameter
                (decryptString("\016)\034~")), (0));

        int gapY = convertInt(getParameter
                (decryptString("\016)\034\177")), (0));

        // The missing count is a ceiling division: 7 buttons in 2 rows need 3 columns with 1 left
        // over, so 4 columns.
        if (cols == 0) {
            cols = (buttonCount / rows);
            if ((buttonCount - (rows * cols)) > 0)
                cols++;
        } else {
            rows = (buttonCount / cols);
            if ((buttonCount - (rows * cols)) > 0)
                rows++;
        }
        // The row-height array has one entry more than the number of full rows. When buttonCount
        // is a multiple of cols, the last entry stays 0 but still adds a gapY to the total height
        // used for centring.
        int nH = (buttonCount / cols) + 1;
        int[] cwidths = new int[cols];
        int[] rheights = new int[nH];
        int k = (0);
        for (k = (0); k < cols; k++)
            cwidths[k] = (0);
        for (k = (0); k < nH; k++)
            rheights[k] = (0);
        int i = (0), j = (0);
        for (k = (0); k < buttonCount; k++) {
            if (buttonWidth[k] > cwidths[i]) cwidths[i] = buttonWidth[k];
            if (buttonHeight[k] > rheights[j]) rheights[j] = buttonHeight[k];
            i++;
            if (i >= cols) {
                i = 0;
                j++;
            }
        }

        int runningx = gridX;
        if (gridX == -999) {
            runningx = 0;
            for (k = (0); k < cols; k++) {
                runningx += cwidths[k];
                if (((k + 1) != cols)) runningx += gapX;
            }
            // The origin is half the free space. For example, a 290-wide buffer with columns
            // totalling 250 including gaps starts at x 20.
            runningx = (bufWidth - runningx) / 2;
        }
        int runningy = gridY;
        if (gridY == -999) {
            runningy = 0;
            for (k = (0); k < nH; k++) {
                runningy += rheights[k];
                if (((k + 1) != nH)) runningy += gapY;
            }
            runningy = (bufHeight - runningy) / 2;
        }
        int run_x = runningx;
        int run_y = runningy;
        i = (0);
        j = (0);
        for (k = (0); k < buttonCount; k++) {
            buttonX[k] = (run_x + (cwidths[i] - buttonWidth[k]) / 2);
            buttonY[k] = (run_y + (rheights[j] - buttonHeight[k]) / 2);
            run_x += cwidths[i] + gapX;
            i++;
            if (i >= cols) {
                i = 0;
                run_x = runningx;
                run_y += rheights[j] + gapY;
                j++;
            }
            // Buttons that would stick out on the right or bottom are pulled back inside; the left
            // and top edges are not clamped.
            if (buttonWidth[k] + buttonX[k] > bufWidth)
                buttonX[k] = (bufWidth - buttonWidth[k]);
            if (buttonHeight[k] + buttonY[k] > bufHeight)
                buttonY[k] = (bufHeight - buttonHeight[k]);
        } //end of layout loop
    }


    /**
     * Builds one button: its palette, its base pixels from the fill colour or a background image,
     * its bevel strips, its hit box, its interior screen, any plugin, its foreground, shadow and
     * label.
     */
    private void setupButton(int index) {
        String p = getParameter(
                decryptString("\013=\030r_\007") + Integer.toString(index) +
                        decryptString("\013-\032c\134\012'\000iB"));

        buildPalette(new Color(convertColor(p)),
                buttonPalettes[index], buttonPaletteRgb[index]);

        int w = buttonWidth[index];
        int h = buttonHeight[index];
        // The outer-size pixels start as the fill colour, so areas that no image covers keep it.
        int[] pix = new int[w * h];
        for (int i = (0); i < w * h; i++)
            pix[i] = fillColors[index];

        Image im = null;
        if (backNames[index] != null)
            im = loadImage(backNames[index]);
        if (im != null) {
            int sx = im.getWidth(this);
            int sy = im.getHeight(this);
            // Grabs a window of the button's size centred on the image, so larger images are
            // cropped equally on both sides.
            PixelGrabber grabber = new PixelGrabber(im, (sx - w) / 2, (sy - h) / 2, w, h,
                    pix, 0, w);
            try {
                grabber.grabPixels();
            } catch (InterruptedException e) //end of try/catch block
            {
            }
            im.flush();
        }

        // When the bevel colour parameter matches a fixed value, the bevel shades the image pixels
        // themselves; otherwise it uses flat palette colours.
        if (p.toUpperCase().compareTo(decryptString(" \005-Au")) == (0))
            buildButtonFrame(index, pix);
        else
            buildButtonFrame(index, null);

        buttonRects[index] =
                new Rectangle(buttonX[index] + borderX, buttonY[index]
                        + borderY, buttonWidth[index], buttonHeight[index]);

        // Interior size is the outer size minus the bevel on both sides: 80x30 with a bevel of 3
        // gives 74x24.
        buttonW[index] = (buttonWidth[index] - (edgeX[index] * 2));
        buttonH[index] = (buttonHeight[index] - (edgeY[index] * 2));
        int[] hold = new int[buttonW[index] * buttonH[index]];
        buttonScreens[index] = hold;

        // The interior is cut out of the base pixels starting at the bevel offset, so the image or
        // fill continues under the bevel.
        copyRect(pix, edgeX[index], edgeY[index], buttonWidth[index],
                hold, (0), 0, buttonW[index],
                buttonW[index], buttonH[index]);

        if (pluginNames[index] != null) {
            plugins[index] = new anfybuttonplugin();
            if (plugins[index] != null) {
                plugins[index].prep_back(this, index, pluginNames[index]);
            }
        }
        loadButtonImage(index);
        // Without a plugin the screen is static, so the shadow is burned in once here; buttons
        // with a plugin get their shadow in animateButtons after each animation step.
        if ((plugins[index] == null) && (shadowType[index] != 0)) applyButtonShadow(index);
        // Only labels longer than one character are built.
        if (labelsEnabled && (labelText[index].length() > 1))
            drawButtonLabel(index);
    }

    /**
     * Renders the hover label as two colours with a one-pixel frame in the text colour. The label
     * is stored as labelPixels, labelW and labelH for the run loop.
     */
    private void drawButtonLabel(int index) {
        int pad = (4);
        // Height is the font size plus 2 plus padding 4; size 12 gives 18 rows.
        int h = labelSize + 2 + pad;
        labelFont =
                new Font(getParameter(decryptString("\005)\016c\134\017'\002r")), Font.PLAIN, labelSize);
        int fillRgb, textRgb;
        textRgb = labelTextColor | 255 << 24;
        fillRgb = labelBgColor | 255 << 24;
        Image im = createImage(200, h);
        Graphics g = im.getGraphics();
        g.setFont(labelFont);
        FontMetrics fm = g.getFontMetrics();

        // Width is the text width plus the padding, with the text starting 2 pixels in.
        int w = fm.stringWidth(labelText[index]) + pad;
        int x = (pad / 2);
        labelPixels[index] = new int[(w * h)];
        labelW[index] = (w);
        labelH[index] = (h);
        int strH =
                h - fm.getDescent() - 2;
        g.setColor(Color.white);
        g.fillRect((0), (0), w, h);
        g.setColor(Color.black);
        g.drawString(labelText[index], x, strH);

        int[] pix = labelPixels[index];

        PixelGrabber p = new PixelGrabber(im, (0), (0), w, h, pix, (0), w);
        try {
            p.grabPixels();
        } catch (InterruptedException e2) {
        }
        int back = pix[(0)];

        for (int j = (0); j < h; j++) {
            int i = j * w;
            for (int k = (0); k < w; k++, i++) {
                // Black text is rendered on white, and every pixel that differs from the corner
                // pixel and is not transparent becomes the text colour. Antialiased edge pixels
                // therefore turn fully into text.
                if ((pix[i] == back | (pix[i] & 0xFF000000) == 0))
                    pix[i] = fillRgb;
                else
                    pix[i] = textRgb;
            }
        }
        // Top and bottom rows, then the left and right columns, are set to the text colour to draw
        // the frame.
        int r = (h - 1) * w;
        for (int k = (0); k < w; k++) {
            pix[k] = textRgb;
            pix[k + r] = textRgb;
        }
        int row = (0);
        for (int j = (0); j < h; j++, row += w) {
            pix[row] = textRgb;
            pix[row + w - 1] = textRgb;
        }
        im.flush();
    }


    /**
     * Loads an overlay image as the button foreground, with a mask that treats the top-left
     * pixel's colour and fully transparent pixels as holes. Text is rendered only when no overlay
     * name was given, so a named overlay that fails to load leaves the button without either.
     */
    private void loadButtonImage(int index) {
        Image im = null;
        if (overlayNames[index] != null)
            im = loadImage(overlayNames[index]);
        if (im != null) {
            int w = im.getWidth(this);
            int h = im.getHeight(this);

            foregroundW[index] = (w);
            foregroundH[index] = (h);
            foregroundPixels[index] = new int[w * h];
            foregroundMask[index] = new boolean[w * h];
            int[] pix = foregroundPixels[index];
            boolean[] mask = foregroundMask[index];
            PixelGrabber p = new PixelGrabber(im, (0), (0), w, h, pix, (0), w);
            try {
                p.grabPixels();
            } catch (InterruptedException e1) {
            }

            // The top-left pixel acts as the key colour for the mask.
            int back = pix[(0)];
            for (int i = (0); i < w * h; i++) {
                if (pix[i] == back |
                        ((pix[i] & (255 << 24)) == (0)))
                    mask[i] = false;
                else
                    mask[i] = true;
            }
            im.flush();
        }

        if ((foregroundText[index] != null) &&
                (overlayNames[index] == null)) {
            createForegroundText(index);
        }
    }


    /**
     * Renders a button's text into foregroundPixels and foregroundMask in one colour, with an
     * optional ring outline. The defaults are a bold 20-point font, colour 0 and no outline.
     */
    public void createForegroundText(int index) {
        int w = buttonW[index];
        int h = buttonH[index];

        int fontStyle = Font.BOLD;
        int fontSize = (20);
        int color = (0);
        String fontName = "";
        String key;

        key = decryptString("\013=\030r_\007") + Integer.toString(index) + decryptString("\035-\024rC\0351\000c");
        if (getParameter(key) != null) fontStyle = convertInt(getParameter(key), fontStyle);
        key = decryptString("\013=\030r_\007") + Integer.toString(index) + decryptString("\035-\024rC\0002\011");
        if (getParameter(key) != null) fontSize = convertInt(getParameter(key), fontSize);
        key = decryptString("\013=\030r_\007") + Integer.toString(index) + decryptString("\035-\024rS\006$\003t");
        if (getParameter(key) != null) color = (255 << 24) | convertColor(getParameter(key));
        key = decryptString("\013=\030r_\007") + Integer.toString(index) + decryptString("\035-\024rV\006&\030");
        if (getParameter(key) != null) fontName = getParameter(key);
        labelFont =
                new Font(fontName, fontStyle, fontSize);

        // measure the text in a graphics context of the button's size
        Graphics g = createImage(w, h).getGraphics();
        g.setFont(labelFont);
        FontMetrics fm = g.getFontMetrics();
        int strW = fm.stringWidth(foregroundText[index]);
        int imgW = strW;
        int imgH = fm.getAscent() + fm.getDescent();
        int x;
        // Text wider than the button is clipped to the button width and shifted left by half the
        // overflow, so its middle stays visible. For example, 80-pixel text on a 60-pixel button
        // starts at x -10.
        if (imgW > w) {
            x = (w - strW) / 2;
            imgW = w;
        } else {
            x = (0);
        }
        int y;
        // Text taller than the button is cut to its height, with the baseline moved by half the
        // difference between height and font size.
        if (imgH > h) {
            imgH = h;
            y = fm.getAscent() + (h - fontSize) / 2;
        } else {
            y = fm.getAscent();
        }

        int t = (0);
        key = decryptString("\013=\030r_\007") + Integer.toString(index) + decryptString("\006=\030jY\007-");
        if (getParameter(key) != null) t = convertInt(getParameter(key), 0);

        // An outline of thickness t grows the image by 2t in each direction and moves the text by
        // t, leaving room for the outermost ring.
        if (t > 0) {
            imgW += t * 2;
            imgH += t * 2;
            y += t;
            x += t;
        }

        Image im = createImage(imgW, imgH);
        Graphics g1 = im.getGraphics();
        g1.setFont(labelFont);

        foregroundW[index] = (imgW);
        foregroundH[index] = (imgH);
        foregroundPixels[index] = new int[imgW * imgH];
        foregroundMask[index] = new boolean[imgW * imgH];

        g1.setColor(Color.white);
        g1.fillRect((0), (0), imgW, imgH);
        g1.setColor(Color.black);
        g1.drawString(foregroundText[index], x, y);

        int[] pix = foregroundPixels[index];
        boolean[] mask = foregroundMask[index];

        PixelGrabber p = new PixelGrabber(im, (0), 0, imgW, imgH,
                pix, (0), imgW);
        try {
            p.grabPixels();
        } catch (InterruptedException e2) //end of try/catch block
        {
        }

        int back = pix[(0)];
        for (int row = (0); row < imgH; row++) {
            int j = row * imgW;
            for (int col = (0); col < imgW; col++, j++) {
                // Pixels that differ from the corner and are not transparent take the text colour
                // and are marked in the mask; everything else is masked out.
                if ((pix[j] == back |
                        ((pix[j] & (255 << 24)) == (0))))
                    mask[j] = false;
                else {
                    pix[j] = color;
                    mask[j] = true;
                }
            }
        }
        applyOutline(index, color, imgW, imgH);
        im.flush();
    }


    /**
     * Draws up to tn square rings around every text pixel, shading from c1 on the inner ring
     * towards c0 on the outer. It then restores the text colour and rebuilds the mask from alpha,
     * so ring pixels become part of the foreground.
     */
    private void applyOutline(int index, int textColor, int w, int h) {
        int i;
        int c0 = (0);
        int c1 = (0);
        int tn = (0);

        String key;

        key = decryptString("\013=\030r_\007") + Integer.toString(index) + decryptString("\006=\030jY\007-\017i\134\006:]");
        if (getParameter(key) != null) c0 = (255 << 24) | convertColor(getParameter(key));
        key = decryptString("\013=\030r_\007") + Integer.toString(index) + decryptString("\006=\030jY\007-\017i\134\006:^");
        if (getParameter(key) != null) c1 = (255 << 24) | convertColor(getParameter(key));
        key = decryptString("\013=\030r_\007") + Integer.toString(index) + decryptString("\006=\030jY\007-");
        if (getParameter(key) != null) tn = convertInt(getParameter(key), 0);
        if (tn < 1) return;
        // color ramp for the outline rings
        int[] rgb = new int[tn];

        // Deltas are taken on the channel values in place (for example red is c & 0xFF0000) and
        // masked back after scaling. With tn 2, c0 red 0 and c1 red 0xFF0000, the delta is
        // 0x7F8000, giving rgb[1] red 0x7F0000 and rgb[0] red 0xFF0000.
        float redDelta = (float) ((c1 & 0x00ff0000) - (c0 & 0x00ff0000)) / tn;
        float greenDelta = (float) ((c1 & 0x0000ff00) - (c0 & 0x0000ff00)) / tn;
        float blueDelta = (float) ((c1 & 0x000000ff) - (c0 & 0x000000ff)) / tn;
        float red = c0 & 0x00ff0000;
        float green = c0 & 0x0000ff00;
        float blue = c0 & 0x000000ff;
        int k;
        for (k = 1; k < tn + 1; k++) {
            rgb[tn - k] = (255 << 24) | ((int) (red + (redDelta * k))
                    & 0xff0000) | ((int) (green + (greenDelta * k))
                    & 0xff00) |
                    ((int) (blue + (blueDelta * k)) & 0xff);
        }
        //draw outline
        int[] pix = foregroundPixels[index];
        boolean[] mask = foregroundMask[index];
        int n = h * w;
        // Clearing unmasked pixels to 0 gives them alpha 0, which the mask rebuild below reads as
        // empty.
        for (i = (0); i < n; i++)
            if (!(mask[i]))
                pix[i] = (0);

        // Rings are drawn from the widest to the narrowest, so inner colours overwrite outer ones
        // where they overlap. The loop bounds keep each square of half-size k inside the image.
        for (k = tn; k > 0; k--) {
            for (i = k; i < h - k; i++) {
                int x, y;
                int row = i * w;
                for (x = k; x < w - k; x++) {
                    if (mask[row + x]) {
                        int xs = (x - k), xe = (x + k);
                        int ys = (i - k) * w, ye = (i + k) * w;
                        int ringColor = rgb[k - 1];
                        for (y = ys + xs; y <= ys + xe; y++)
                            pix[y] = ringColor;
                        for (y = ye + xs; y <= ye + xe; y++)
                            pix[y] = ringColor;
                        for (y = ys + xs; y <= ye + xs; y += w)
                            pix[y] = ringColor;
                        for (y = ys + xe; y <= ye + xe; y += w)
                            pix[y] = ringColor;
                    }
                }//end of x loop
            }//end of i loop
        }//end of k loop

        for (i = (0); i < n; i++)
            if (mask[i])
                pix[i] = textColor;
        // rebuild the mask from the drawn pixels
        for (i = (0); i < n; i++)
            if ((pix[i] & (255 << 24)) == (0))
                mask[i] = false;
            else
                mask[i] = true;
    }


    /**
     * Darkens the button screen under the foreground mask, offset by depth in one of four diagonal
     * directions: type 1 up-left, 2 up-right, 3 down-right, anything else down-left. It reads
     * foregroundMask, so a foreground must exist for this button. Each call halves the pixels
     * again, so unchanged screens grow darker with every call.
     */
    private void applyButtonShadow(int index) {
        int x;
        int y;
        int depth = shadowDepth[index];
        int type = shadowType[index];
        int[] pix = buttonScreens[index];
        boolean[] mask = foregroundMask[index];

        int h = buttonH[index];
        int w = buttonW[index];
        int w0 = foregroundW[index];
        int h0 = foregroundH[index];

        switch (type) {
            case 1:
                x = -depth;
                y = -depth;
                break;
            case 2:
                x = depth;
                y = -depth;
                break;
            case 3:
                x = depth;
                y = depth;
                break;
            default:
                x = -depth;
                y = depth;
        }

        // The foreground is centred in the interior, the same way run draws it.
        int x0 = (w - w0) / 2;
        int y0 = (h - h0) / 2;
        int i0 = (0);
        int j0 = (0);
        int x1 = (w0);
        int y1 = (h0);

        // x1 and y1 limit the far edge and i0 and j0 the near edge, so shifted pixels that would
        // fall outside the screen are skipped.
        if ((x + x0) + x1 > w)
            x1 = (w - 1 - x - x0);
        if ((y + y0) + y1 > h)
            y1 = (h - 1 - y - y0);

        if ((x + x0) < i0)
            i0 = -(x + x0);
        if ((y + y0) < j0)
            j0 = -(y + y0);

        for (int i = j0; i < y1; i++) {
            int k;
            int row = i * w0;
            for (k = i0; k < x1; k++) {
                if (mask[k + row]) {
                    int at = (i + y + y0) * w + k + x + x0;
                    int r, g, b;
                    // Each channel is halved in place and masked so bits do not spill into the
                    // next channel. For example, 0xC86432 becomes 0x643219.
                    r = (pix[at] & 0x00ff0000) >> 1;
                    r &= 0x00ff0000;
                    g = (pix[at] & 0x0000ff00) >> 1;
                    g &= 0x0000ff00;
                    b = (pix[at] & 0x000000ff) >> 1;
                    b &= 0x000000ff;
                    pix[at] = (255 << 24) | r | g | b;
                }
            }
        }
    }


    /**
     * Lets a plugin reach the interior pixel array it draws into. An index at or past buttonCount
     * gives null.
     */
    public int[] getScreen(int i) {
        if (i < buttonCount) return buttonScreens[i];
        else return null;
    }


    /**
     * Reports a button's interior width for "w" or height for "h", and -1 for any other key.
     */
    public int getMySize(String type, int node) {
        if (type.equals("w"))
            return buttonW[node];
        else if (type.equals("h"))
            return buttonH[node];
        else
            return -1;
    }


    /**
     * Releases the window, the images and the graphics context; the fields are nulled so later
     * frames cannot use them.
     */
    public void destroy() {
        if (lware != null) lware.hide();
        lware = null;
        if (aniImage != null) aniImage.flush();
        aniImage = null;
        if (bufImage != null) bufImage.flush();
        bufImage = null;
        if (bufGraphics != null) bufGraphics.dispose();
        bufGraphics = null;
        System.gc();
    }


    /**
     * Starts one animation thread; a second call while the thread exists does nothing.
     */
    public void start() {
        if (animThread == null) {
            animThread = new Thread(this);
            animThread.start();
        }
    }


    /**
     * Thread.stop ends the loop at once; clearing animThread also makes the loop condition in run
     * fail.
     */
    public void stop() {
        if (animThread != null)
            if (animThread.isAlive()) animThread.stop();
        animThread = null;
    }


    /**
     * Parses a decimal integer and returns def for null, empty or unparsable input.
     */
    public int convertInt
            (String p, int def) {
        if (p == null) return def;
        if (p.length() < 1) return def;
        int m = def;

        try {
            m = Integer.parseInt(p);
        } catch (Exception e) {
            m = def;
        }
        return m;
    }


    /**
     * Returns def for null or empty input; any other input is compared against a decoded value.
     */
    public boolean convertBoolean(String p, boolean def) {
        if (p == null) return def;
        if (p.length() < 1) return def;
        boolean b = false;
        if (p.equalsIgnoreCase(decryptString(""))) b = true;
        else b = false;
        return b;
    }

    /**
     * Packs a Color as opaque ARGB: Color(255,128,0) gives 0xFFFF8000.
     */
    public int convertColorToInt(Color argb) {
        return 255 << 24 | (argb.getRed() << 16) | (argb.getGreen() << 8)
                | argb.getBlue();
    }

    /**
     * Parses hexadecimal RGB without alpha, so "ff8000" gives 0xFF8000. Missing or bad input,
     * including a leading '#', gives 0. Callers add the alpha byte themselves where it is needed.
     */
    public int convertColor(String xval) {
        int m = (0);
        if (xval == null)
            return m;
        if (xval.length() < 1)
            return m;
        try {
            m = Integer.parseInt(xval, 16);
        } catch (Exception e) {
            m = (0);
        }

        return m;
    }

    /**
     * Copies the current screenImage into the off-screen buffer inside the border, adds the
     * animated image and the scroll text, then shows the whole buffer. Nothing is drawn before run
     * sets ready.
     */
    public final void paint(Graphics g) {
        if (screenImage != null)
            if (ready) {
                bufGraphics.drawImage(screenImage, borderX, borderY, this);

                if (aniImage != null) prepaniframe();


                if (scrolling) {
                    // clipRect narrows the buffer's existing clip and is never reset. Because the
                    // same rectangle is used each time, it covers the inner area plus the wave
                    // scratch rows, which keeps scrolled text off the border.
                    bufGraphics.clipRect(
                            borderX,
                            borderY,
                            bufWidth,
                            bufHeight + borderY + clipHeight);
                    scrolltext(bufGraphics);
                }
                g.drawImage(bufImage, 0, 0, this);
            }
    }

    /**
     * update normally clears the component before painting; calling paint directly avoids that
     * clear and the flicker it would cause.
     */
    public final void update(Graphics g) {
        paint(g);
    }


    /**
     * Grabs a w×h rectangle of the image into pix with row stride w. It returns false when
     * interrupted or when the grab reports ABORT.
     */
    public boolean Grab(int x, int y, int w, int h, Image im, int[] pix) {
        PixelGrabber pg = new PixelGrabber(im, x, y, w, h,
                pix, (0), w);
        im.getSource().addConsumer(pg);
        try {
            pg.grabPixels();
        } //end of try block
        catch (InterruptedException e) {
            return false;
        }
        if ((pg.status() & ImageObserver.ABORT) != 0)
            return false;

        return true;

    }


    /**
     * Builds the bevel for one button in a full-size scratch array and then cuts it into four
     * strips: top (bx by edge), right (edge by by), bottom, and left.
     */
    private void buildButtonFrame(int index, int[] src) {
        int bx = buttonWidth[index];
        int by = buttonHeight[index];

        double[] shades = new double[paletteSize];
        for (int k = 0; k < paletteSize; k++)
            shades[k] = paletteLevels[k] / 255.0D;
        int edge = bevelWidth[index];
        int[] rgb = buttonPaletteRgb[index];
        int[] s = new int[bx * by];
        int edgeW = edge;
        int edgeH = edge;
        edgeX[index] = edgeW;
        edgeY[index] = edgeH;

        // A zero bevel leaves all four strips null, which tells run to skip bevel drawing for this
        // button.
        if (edge == 0) {
            buttonEdges[index][(0)] = null;
            buttonEdges[index][1] = null;
            buttonEdges[index][2] = null;
            buttonEdges[index][3] = null;
            return;
        }

        // top and bottom rows of the bevel
        for (int ya = (0); ya < edgeW; ya++) {
            // Shade by depth into the bevel: the outermost row gets 4, the second gets 3 when edge
            // is at least 3, the one before the innermost gets 1 when edge is over 3, the
            // innermost gets 0, and the rest get 2. For example, edge 4 gives 4, 3, 1, 0 and edge
            // 2 gives 4, 0.
            int level = (2);
            int row = ya * bx;
            if (((ya == 0 ? 1 : 0) & (edgeW > 0 ? 1 : 0)) != 0)
                level = (4);
            if (((ya == 1 ? 1 : 0) & (edgeW >= 3 ? 1 : 0)) != 0)
                level = (3);
            if (((ya == edgeW - 2 ? 1 : 0) & (edgeW > 3 ? 1 : 0)) != 0)
                level = (1);
            if (ya == edgeW - 1) level = (0);

            if (src == null) {
                int c = rgb[level];
                // Top rows stop one pixel short of their right end. Bottom rows use the mirrored
                // level 4-level, so top and left edges come out light and bottom and right edges
                // dark.
                for (int xa = ya; xa < bx - 1 - ya; xa++)
                    s[xa + row] = c;
                int bottom = (by - 1) * bx - row;
                c = rgb[2 - (level - 2)];
                for (int xa = ya; xa < bx - ya; xa++)
                    s[xa + bottom] = c;
            } else {
                double d = shades[level];
                // In image mode each channel of the underlying pixel is scaled by the shade
                // factor, so the bevel keeps the image's texture.
                for (int xa = ya; xa < bx - 1 - ya; xa++) {
                    int k = xa + row;
                    int q = src[k];
                    s[k] = 0xFF000000 | (int) ((q & 0x00ff0000) * d) & 0x00ff0000
                            | (int) ((q & 0x0000ff00) * d) & 0x0000ff00 | (int) ((q & 0x000000ff) * d) & 0x000000ff;
                }
                int bottom = (by - 1) * bx - row;
                for (int xa = ya; xa < bx - ya; xa++) {
                    int k = xa + bottom;
                    int q = src[k];
                    s[k] = 0xFF000000 | (int) ((q & 0x00ff0000) * d) & 0x00ff0000
                            | (int) ((q & 0x0000ff00) * d) & 0x0000ff00 | (int) ((q & 0x000000ff) * d) & 0x000000ff;
                }
            }
        } //end of y loop

        // left and right columns of the bevel
        for (int xa = (0); xa < edgeH; xa++) {
            // Columns use the same depth-to-level rule as rows, with the left side taking the
            // level and the right side its mirror.
            int level = (2);
            if (((xa == 0 ? 1 : 0) & (edgeH > 0 ? 1 : 0)) != 0)
                level = (4);
            if (((xa == 1 ? 1 : 0) & (edgeH >= 3 ? 1 : 0)) != 0)
                level = (3);
            if (((xa == edgeH - 2 ? 1 : 0) & (edgeH > 3 ? 1 : 0)) != 0)
                level = (1);
            if (xa == edgeH - 1) level = (0);

            if (src == null) {
                int c = rgb[level];
                for (int k = xa * bx; k < (by - 1 - xa) * bx; k += bx)
                    s[k + xa] = c;
                c = rgb[2 - (level - 2)];
                for (int k = xa * bx; k < (by - 1 - xa) * bx; k += bx)
                    s[k + bx - 1 - xa] = c;
            } else {
                double d = shades[level];
                for (int k = xa * bx; k < (by - 1 - xa) * bx; k += bx) {
                    int n = k + xa;
                    int q = src[n];
                    s[n] = 0xFF000000 | (int) ((q & 0x00ff0000) * d) & 0x00ff0000
                            | (int) ((q & 0x0000ff00) * d) & 0x0000ff00 | (int) ((q & 0x000000ff) * d) & 0x000000ff;
                }
                double d1 = shades[2 - (level - 2)];
                for (int k = xa * bx; k < (by - 1 - xa) * bx; k += bx) {
                    int n = k + bx - 1 - xa;
                    int q = src[n];
                    s[n] = 0xFF000000 | (int) ((q & 0x00ff0000) * d1) & 0x00ff0000
                            | (int) ((q & 0x0000ff00) * d1) & 0x0000ff00 | (int) ((q & 0x000000ff) * d1) & 0x000000ff;
                }
            }
        } //end of x loop

        // The strips are copied out of the scratch array at their final offsets. The side strips
        // span the full height, so they include the corners.
        buttonEdges[index][(0)] = new int[bx * edgeH];
        copyRect(s, (0), 0, bx, buttonEdges[index][(0)],
                (0), 0, bx, bx, edgeH);

        buttonEdges[index][1] = new int[edgeW * by];
        copyRect(s, bx - edgeW, 0, bx, buttonEdges[index][1],
                (0), 0, edgeW, edgeW, by);

        buttonEdges[index][2] = new int[bx * edgeH];
        copyRect(s, 0, by - edgeH, bx, buttonEdges[index][2],
                (0), 0, bx, bx, edgeH);

        buttonEdges[index][3] = new int[edgeW * by];
        copyRect(s, 0, 0, bx, buttonEdges[index][3],
                (0), 0, edgeW, edgeW, by);
    }

    /**
     * Draws the applet border once into the off-screen buffer, using the same bevel levels and the
     * border palette. paint only redraws the inner area, so the border stays in place while frames
     * run.
     */
    private void drawBorder() {
        if (borderWidth == 0) return;
        int w = appWidth;
        int h = appHeight;
        int[] pix = new int[(w * h)];
        int[] rgb = paletteRgb;
        borderX = borderWidth;
        borderY = borderWidth;

        for (int t0 = (0); t0 < borderWidth; t0++) {
            int level = 2;
            int row = t0 * w;
            if (((t0 == 0 ? 1 : 0) & (borderWidth > 0 ? 1 : 0)) != 0)
                level = 4;
            if (((t0 == 1 ? 1 : 0) & (borderWidth >= 3 ? 1 : 0)) != 0)
                level = 3;
            if (((t0 == borderWidth - 2 ? 1 : 0) & (borderWidth > 3 ? 1 : 0)) != 0)
                level = 1;
            if (t0 == borderWidth - 1) level = 0;
            int c = rgb[level];
            for (int j = t0; j < w - 1 - t0; j++)
                pix[j + row] = c;
            int bottom = (h - 1) * w - row;
            c = rgb[2 - (level - 2)];
            for (int j = t0; j < w - t0; j++)
                pix[j + bottom] = c;
        }

        for (int t0 = (0); t0 < borderWidth; t0++) {
            int level = 2;
            if (((t0 == 0 ? 1 : 0) & (borderWidth > 0 ? 1 : 0)) != 0)
                level = 4;
            if (((t0 == 1 ? 1 : 0) & (borderWidth >= 3 ? 1 : 0)) != 0)
                level = 3;
            if (((t0 == borderWidth - 2 ? 1 : 0) & (borderWidth > 3 ? 1 : 0)) != 0)
                level = 1;
            if (t0 == borderWidth - 1) level = 0;
            int c = rgb[level];
            for (int j = t0 * w; j < (h - 1 - t0) * w; j += w)
                pix[j + t0] = c;
            c = rgb[2 - (level - 2)];
            for (int j = t0 * w; j < (h - 1 - t0) * w; j += w)
                pix[j + w - 1 - t0] = c;
        }

        Image im =
                createImage(new MemoryImageSource(
                        w,
                        h,
                        new DirectColorModel(24, 16711680, 65280, 255),
                        pix,
                        (0),
                        w));

        // Waits until the border image is fully built before drawing it, so the single draw call
        // shows every pixel.
        prepareImage(im, this);

        MediaTracker mt2 = new MediaTracker(this);
        Thread.yield();
        try {
            mt2.addImage(im, (0));
            mt2.waitForID((0));
        } //end of try block
        catch (InterruptedException e) {

        }
        bufGraphics.drawImage(im, (0), 0, this);
    }


    /**
     * Copies a w×h block into a dw×dh destination, clipping on all four sides. For example, dx
     * -10, w 50 and dw 40 start the copy 10 source pixels in and copy 40 columns.
     */
    public void copyRectClipped(int[] s, int sx, int sy, int w, int h,
                                           int[] d, int dx, int dy, int dw,
                                           int dh) {
        int w0 = w, h0 = h;

        if (dx < 0) {
            sx -= dx;
            w0 += dx;
            dx = (0);
        }

        if (dy < 0) {
            sy -= dy;
            h0 += dy;
            dy = (0);
        }

        if (dx + w0 > dw)
            w0 = dw - dx;
        if (dy + h0 > dh)
            h0 = dh - dy;

        for (int y = 0; y < h0; y++) {
            System.arraycopy(s, (sy + y) * w + sx, d, (dy + y) * dw + dx, w0);
        }
    }


    /**
     * Copies a block while multiplying each channel by highlightLevel and capping it at 255. For
     * example, at 1.5, 0xC08040 becomes 0xFFFFC060.
     */
    private void copyRectBright(int[] s, int sx, int sy, int sw, int[] d, int dx, int dy, int dw, int w, int h) {
        int srow = sy * sw + sx;
        int drow = dy * dw + dx;
        float level = highlightLevel;
        for (int y = 0; y < h; y++, srow += sw, drow += dw) {
            for (int x = 0; x < w; x++) {
                int pixel = s[srow + x];
                // The mask drops fractional bits carried into lower channels: red 0x7F0000 × 1.5 =
                // 0xBE8000 is masked to 0xBE0000.
                int scaled = (int) ((pixel & 0x00ff0000) * level);
                int rcolor =
                        scaled > 0x00ff0000 ? 0x00ff0000 : scaled & 0x00ff0000;
                scaled = (int) ((pixel & 0x0000ff00) * level);
                int gcolor =
                        scaled > 0x0000ff00 ? 0x0000ff00 : scaled & 0x0000ff00;
                scaled = (int) ((pixel & 0x000000ff) * level);
                int bcolor =
                        scaled > 0x000000ff ? 0x000000ff : scaled & 0x000000ff;
                d[x + drow] = (255 << 24) | rcolor | gcolor | bcolor;
            }
        }
    }


    /**
     * Copies a w×h block between row-major arrays with separate strides. It does no clipping, so
     * callers keep both rectangles inside their arrays.
     */
    private void copyRect(int[] s, int sx, int sy, int sw, int[] d, int dx, int dy, int dw, int w, int h) {
        int y;
        int row = sy * sw + sx;
        int drow = dy * dw + dx;
        for (y = (0); y < h; y++, row += sw, drow += dw) {
            System.arraycopy(s, row, d, drow, w);
        }
    }


    /**
     * Fills a w0×h0 block at (x,y) in an array with row width w; y is reused as the loop counter
     * once the start row is computed.
     */
    private void fillRect(int[] s, int x, int y, int w, int w0, int h0, int c) {
        int row = y * w;
        int i, j;
        for (y = (0); y < h0; y++, row += w) {
            j = row + x;
            for (i = (0); i < w0; i++, j++)
                s[j] = c;
        }
    }


    /**
     * Copies only the pixels whose mask entry is true, so holes in a foreground leave the button
     * underneath visible.
     */
    private void copyRectMasked(int[] s, boolean[] mask, int sx, int sy, int sw, int[] d, int dx, int dy, int dw, int w, int h) {
        int x, y;
        int row = sy * sw + sx;
        int drow = dy * dw + dx;
        for (y = (0); y < h; y++, row += sw, drow += dw)
            for (x = (0); x < w; x++) {
                int i = row + x;
                if (mask[i])
                    d[drow + x] = s[i];
            }
    }


    /**
     * Fills backPixels either with a background image tiled around the buffer's centre or with the
     * solid background colour. Names of two characters or fewer count as no image.
     */
    public void createBackGround() {
        if (bgImageName == null)
            bgImageName = "";
        if (bgImageName.length() > 2) {
            Image im = loadImage(bgImageName);
            // When loading fails, stop only clears the thread reference (none exists yet during
            // init), so backPixels stays all 0 and the background is black.
            if (im == null) {
                showStatus(decryptString("*)\002h_\035h\000iQ\015h\030nUI*\015e[\016:\003s^\015h\005kQ\016-"));
                stop();
                return;
            }
            int w = im.getWidth(this);
            int h = im.getHeight(this);
            tilePixels =
                    new int[(w * h)];

            Grab(0, 0, w, h, im, tilePixels);

            // tile the image centered over the button area
            int mx = bufWidth / w + 2;
            int my = bufHeight / h + 2;
            int sx = -(mx * w - bufWidth) / 2;
            int sy = -(my * h - bufHeight) / 2;
            for (int px = (0); px < mx; px++) {
                for (int py = (0); py < my; py++) {
                    copyRectClipped(tilePixels, (0), 0, w, h, backPixels,
                            sx + px * w, sy + py * h, bufWidth, bufHeight);
                }
            }
        } else {
            fillRect(backPixels, (0), 0, bufWidth, bufWidth, bufHeight,
                    bgRgb);
        }
    }

    /**
     * Loads an image through loadImageFromUrl, and calls it once more if the first call raises
     * NoSuchMethodError.
     */
    Image loadImage(String iName) {
        Image im = null;
        try {
            im = loadImageFromUrl(iName);
        } catch (NoSuchMethodError e) {
            im = loadImageFromUrl(iName);
        }
        return im;
    }

    /**
     * Resolves the name against the document base and tries, in order, a class-path resource read
     * into bytes, then up to five alternating toolkit and applet image requests. It then waits
     * until the width is known. On failure it returns null after showing a status message.
     */
    synchronized Image loadImageFromUrl(String iName) {
        URL url = null;
        Image im = null;
        try {
            url = new URL(getDocumentBase(), iName);
        } catch (MalformedURLException e) {
        }
        try {
            // The full URL string is used as the resource name.
            InputStream in = (url == null) ? null : getClass().getResourceAsStream(url.toString());
            if (null != in) {
                byte[] p;
                ByteArrayOutputStream bytes =
                        new ByteArrayOutputStream(1024);
                byte[] b = new byte[512];
                boolean atEnd = false;
                int avail = (0);
                try {
                    while (!atEnd) {
                        avail = in.read(b, 0, b.length);
                        if (avail != -1) {
                            bytes.write(b, 0, avail);
                            bytes.flush();
                        } else {
                            atEnd = true;
                        }
                    }
                    p = bytes.toByteArray();
                    bytes.close();
                    in.close();
                } catch (IOException e) {
                    p = null;
                    try {
                        in.close();
                    } catch (IOException e2) {
                    }
                }
                System.gc();
                if (p != null) {
                    im = getToolkit().createImage(p);
                    prepareImage(im, this);
                }
            }
        } catch (NoSuchMethodError e) {
        } catch (SecurityException e1) {
        }
        if (null == im) {
            int n = (0);
            // Even attempts use the default toolkit and odd ones the applet's getImage; a load
            // error moves on to the next attempt, and success sets n to 6 to leave the loop.
            while ((n < 5) && (url != null)) {
                try {
                    if (n % 2 == (0)) {
                        im = (Toolkit.getDefaultToolkit()).getImage(url);
                    } else {
                        im = getImage(url);
                    }
                    n++;
                    MediaTracker mt = new MediaTracker(this);
                    notifyAll();
                    Thread.yield();
                    try {
                        mt.addImage(im, (0));
                        mt.waitForID((0));
                    } catch (InterruptedException e) {
                        im = null;
                    }
                    if (mt.isErrorID(0)) {
                        im = null;
                        continue;
                    }
                    n = 6;
                } catch (NullPointerException e) {
                    System.gc();
                }
            }
        }

        if (null == im) {
            // The message is repeated 25 times at 250 ms, so a failed load holds the caller for
            // about 6 seconds before returning null.
            for (int i = (0); i < 25; i++) {
                showStatus(decryptString("*)\002h_\035h\000iQ\015h\005kQ\016-L") + iName + decryptString(""));
                try {
                    Thread.sleep(250);
                } catch (InterruptedException m) {
                }
            }
            return im;
        }

        // A width below 0 means the size is not yet known; polling every 100 ms ensures callers
        // can use getWidth and getHeight right away.
        while (im.getWidth(this) < 0) {
            notifyAll();
            Thread.yield();
            try {
                Thread.sleep(100);
            } catch (InterruptedException p) {
            }
        }
        return im;
    }


    /**
     * Advances the plugin buttons that are pressed, hovered or forced, or all of them when
     * animateOnlyActive is off. It reapplies each one's shadow afterwards, because the plugin
     * redraws the screen without it.
     */
    private void animateButtons(boolean forceall) {
        int i;
        for (i = (0); i < buttonCount; i++)
            if ((plugins[i] != null) &&
                    ((pressedIndex == i) | (i == hoverIndex) | forceall | !animateOnlyActive)) {
                plugins[i].animate();
                if (shadowType[i] != 0) applyButtonShadow(i);
            }

    }


    /**
     * Bounces the highlight between 1.0 and highlightMax, reversing at each end. For example, with
     * max 1.5 and step 0.2, starting at 1.5: 1.3, 1.1, then 1.0 (reversed), 1.2, 1.4, then 1.5
     * (reversed).
     */
    private void stepHighlight() {
        highlightLevel += highlightDelta;
        if (highlightLevel < 1.0F) {
            highlightDelta = -highlightDelta;
            highlightLevel = 1.0F;
        }
        if (highlightLevel > highlightMax) {
            highlightDelta = -highlightDelta;
            highlightLevel = highlightMax;
        }
    }


    /**
     * Runs setup at high priority, then drops to the low priority for the frame loop. Each frame
     * is built entirely in drawPixels and then published and painted.
     */
    public void run() {
        int i;
        showStatus("");
        runThread = Thread.currentThread();

        runThread.setPriority(priorityMax);
        System.gc();
        Graphics g1 = getGraphics();
        // Background colour and border are drawn into the off-screen buffer once; later frames
        // cover only the inner area.
        bufGraphics.setColor(bgColor);
        bufGraphics.fillRect((0), (0), appWidth, appHeight);
        drawBorder();
        lastTime = System.currentTimeMillis();

        if ((aniImage != null) && (aniLoaded == false))
            aniLoaded = CheckAniGIF();
        // Restores the cursor that init set to the wait cursor, based on whether the mouse is over
        // a button.
        if (hoverIndex == -1) frame.setCursor(Frame.DEFAULT_CURSOR);
        else frame.setCursor(Frame.HAND_CURSOR);
        toolkit = getToolkit();
        int loopCounter = (0);
        runThread.setPriority(priorityMin);
        if (lensEnabled) {
            initLens();
        }

        // Forcing every plugin to animate once fills every screen before ready lets paint show
        // anything.
        animateButtons(true);
        ready = true;
        lware.dr(decryptString("<&\036cW\000;\030cB\014,Le_\0311"), 1, restricted);
        while (animThread != null) {
            // Every frame starts from a clean background, erasing the lens, label and any changed
            // plugin pixels from the previous frame.
            clearBuffer();
            animateButtons(false);

            for (i = (0); i < buttonCount; i++) {
                int w = buttonW[i];
                int h = buttonH[i];

                int bw = buttonWidth[i];
                int bh = buttonHeight[i];

                int bevelX = edgeX[i];
                int bevelY = edgeY[i];
                int x = buttonX[i];
                int y = buttonY[i];

                // The interior goes inside the bevel offset, brightened when the button is hovered
                // or pressed and highlighting is enabled.
                if
                        (highlightEnabled & ((i == hoverIndex) | (pressedIndex ==
                        i)))
                    copyRectBright(buttonScreens[i], 0, 0, w,
                            drawPixels, x + bevelX, y +
                                    bevelY, bufWidth, w, h);
                else
                    copyRect(buttonScreens[i], 0, 0, w,
                            drawPixels, x + bevelX, y +
                                    bevelY, bufWidth, w, h);

                int[] pix = null;
                if (buttonEdges[i][(0)] != null) {
                    pix = buttonEdges[i][(0)];
                    copyRect(pix, 0, 0, bw, drawPixels, x, y,
                            bufWidth, bw, bevelY);
                    // The right strip goes just past the interior at x + w + bevelX; the top and
                    // bottom strips span the full outer width.
                    pix = buttonEdges[i][1];
                    copyRect(pix, 0, 0, bevelX,
                            drawPixels, x + w + bevelX, y,
                            bufWidth, bevelX, bh);
                    pix = buttonEdges[i][2];
                    copyRect(pix, 0, 0, bw, drawPixels, x,
                            y + bevelY + h, bufWidth, bw, bevelY);
                    pix = buttonEdges[i][3];
                    copyRect(pix, 0, 0, bevelX,
                            drawPixels, x, y,
                            bufWidth, bevelX, bh);
                }

                if (foregroundPixels[i] != null) {
                    bw = foregroundW[i];
                    bh = foregroundH[i];
                    // The foreground is centred in the interior, matching the placement
                    // applyButtonShadow assumes.
                    int centx = x + bevelX + (w - bw) / 2;
                    int centy = y + bevelY + (h - bh) / 2;
                    copyRectMasked(foregroundPixels[i],
                            foregroundMask[i], 0, 0, bw,
                            drawPixels, centx, centy, bufWidth, bw, bh);
                }
            } //end of buttons loop

            // The lens runs after the buttons, so it magnifies the finished button image, and
            // before the label, so the label is never magnified.
            if (lensEnabled && hovered)
                animateLens();

            if (labelsEnabled & (hoverIndex > -1)) {
                int b = hoverIndex;
                int x, y;
                // The mouse position is in applet coordinates, so the border is subtracted before
                // the label offset is added. A label that would cross the right or bottom edge is
                // moved back inside. For example, x 265 with width 40 in a 290-wide buffer moves
                // to 249.
                x = labelX - borderX;
                y = labelY - borderY;
                x += mouseX;
                y += mouseY;
                int lx, ly;
                lx = x + labelW[b];
                ly = y + labelH[b];
                if (lx >=
                        bufWidth)
                    x = bufWidth - (labelW[b] + 1);
                if (ly >=
                        bufHeight)
                    y =
                            bufHeight - (labelH[b] + 1);
                copyRect(labelPixels[b], (0), 0,
                        labelW[b], drawPixels, x, y, bufWidth, labelW[b], labelH[b]);
            } //end of labels section
            stepHighlight();
            loopCounter++;
            // loopCounter is incremented before the comparison, so an interval of 0 never triggers
            // a collection.
            if (loopCounter == gcInterval) {
                System.gc();
                loopCounter = (0);
            }
            try {
                producefixed();
            } catch (NoSuchMethodError e) {
            }
            paint(g1);
            waitsync();
        }
    }

    /**
     * Paces frames: it flushes the display, sleeps out the rest of a 10 ms slot measured from the
     * previous frame (at least 1 ms), then adds sleepMs. For example, a 4 ms frame sleeps 6 ms,
     * then 10 ms more with the default.
     */
    public synchronized void waitsync() {
        Thread.yield();
        toolkit.sync();
        long ms = 10 - (System.currentTimeMillis() - lastTime);
        if (ms <= 0L) {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {
            }
        } else {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
            }
        }
        lastTime = System.currentTimeMillis();

        try {
            Thread.sleep(sleepMs);
        } //end of try block
        catch (InterruptedException e) {
        }
    }


    /**
     * Opens a button's link resolved against the document base. The per-button target is used
     * unless it is the sentinel value, in which case newWindow decides between linkTarget and the
     * current window. Empty links do nothing.
     */
    private void openButtonLink(int index) {
        if ((linkUrls[index] == null) || (linkUrls[index].length() <= 0))
            return;

        try {
            lware.dck();
            URL url = new URL(getDocumentBase(),
                    linkUrls[index]);
            AppletContext context = getAppletContext();
            String target = getParameter(
                    decryptString("\013=\030r_\007") + index +
                            decryptString("\035)\036aU\035"));

            if (target.equalsIgnoreCase
                    (decryptString("\007'\002c")))
                if (newWindow)
                    context.showDocument(url, linkTarget);
                else
                    context.showDocument(url);
            else
                context.showDocument(url, target);
        } catch (MalformedURLException e) {
            showStatus(decryptString("+)\010&\134\000&\007&_\007h\016sD\035'\002&") +
                    index +
                    decryptString(""));
        }
    }


    /**
     * Copies the whole background over the frame buffer; both arrays are bufWidth*bufHeight long.
     */
    public void clearBuffer() {

        System.arraycopy(backPixels, 0, drawPixels, (0), bufWidth * bufHeight);
    }


    /**
     * Dragging only updates the position used by the lens and the label; the hover button is not
     * recomputed.
     */
    public final boolean mouseDrag(Event evt, int x, int y) {
        mouseX = x;
        mouseY = y;
        return true;
    }

    public final boolean mouseMove(Event evt, int x, int y) {
        // The cursor is set from the previous hoverIndex, before it is recomputed below, so it
        // shows the state of the last move.
        if (hoverIndex == -1)
            frame.setCursor(Frame.DEFAULT_CURSOR);
        else
            frame.setCursor(Frame.HAND_CURSOR);
        showStatus(statusText);
        mouseX = x;
        mouseY = y;
        hoverIndex = -1;

        // The first rectangle that contains the point wins; setting k to buttonCount ends the
        // loop.
        for (int k = 0; k < buttonCount; k++) {
            if (buttonRects[k].inside(x, y)) {
                hoverIndex = k;
                k = buttonCount;
            }
        }
        // The hover sound plays only when the pointer enters a different button, not on every move
        // within one.
        if ((hoverIndex != lastHoverIndex) && (hoverIndex != -1))
            if (hoverSounds[hoverIndex] != null)
                hoverSounds[hoverIndex].play();
        lastHoverIndex = hoverIndex;
        return true;
    }

    public final boolean mouseDown(Event evt, int x, int y) {
        // While restricted is false, every click brings the lware window to the front at 100,100,
        // and no sound or link follows.
        if (restricted == false) {
            lware.show();
            try {
                lware.move(100, 100);
            } catch (Exception e) {
            }
            lware.toFront();
            lware.requestFocus();
            clicked = true;
            return true;
        }
        if (hoverIndex != -1) {
            if (clickSounds[hoverIndex] != null)
                clickSounds[hoverIndex].play();
            openButtonLink(hoverIndex);
            // The clicked button stays in pressedIndex after the click, so the loop keeps it
            // highlighted and animated.
            pressedIndex = hoverIndex;
        }
        clicked = true;
        return true;
    }


    public final boolean mouseExit(Event evt, int x, int y) {
        // Clearing hovered turns the lens off, and clearing hoverIndex removes the highlight and
        // the label on the next frame.
        hovered = false;
        showStatus("");
        hoverIndex = -1;
        return true;
    }


    /**
     * Sets hovered, which the run loop needs before it draws the lens.
     */
    public boolean mouseEnter(Event evt, int x, int y) {
        if (hoverIndex == -1)
            frame.setCursor(Frame.DEFAULT_CURSOR);
        else
            frame.setCursor(Frame.HAND_CURSOR);
        hovered = true;
        showStatus(statusText);
        return true;
    }


    /**
     * Reads the lens radius, strength and mode, clamps them, and precomputes the sampling tables.
     */
    public void initLens() {
        String p = getParameter(decryptString("\005-\002uB\010,\005sC"));
        if (p == null) p = decryptString("]x");

        String p2 = getParameter(decryptString("\005-\002uC\035:\011hW\035 "));
        if (p2 == null) p2 = "5";

        String p3 = getParameter(decryptString("\005-\002uD\0208\011"));
        if (p3 == null) p3 = decryptString("\005!\002cQ\033");
        if (p3.equalsIgnoreCase(decryptString("\005!\002cQ\033")))
            lensLinear = true;
        else
            lensLinear = false;
        lensRadius = (Integer.valueOf(p));

        // The radius is limited to half the buffer width, then half the height, and raised to 3
        // when small. Because of the else, that minimum applies only when the height clamp did not
        // take effect.
        if (lensRadius > bufWidth / 2)
            lensRadius = bufWidth / 2;
        if (lensRadius > bufHeight / 2)
            lensRadius = bufHeight / 2;
        else if (lensRadius < 3)
            lensRadius = 3;


        lensScale = 1.0D;
        lensOffset = 0.0D;

        // Strength is the parameter divided by 10 plus 1, kept between 1 and 4; the default "5"
        // gives 1.5.
        lensStrength = Double.valueOf(p2) / 10.0D + 1.0D;
        if (lensStrength > 4.0D) lensStrength = 4.0D;
        else if (lensStrength < 1.0D) lensStrength = 1.0D;

        // lensOffset was set to 0 just above, so both axis scales are 1.0.
        if (lensOffset == 0.0D) {
            lensXScale =
                    1.0D;
            lensYScale = 1.0D;
        } else if (lensOffset < 0.0D) {
            lensXScale = 1.0D + -lensOffset;
            lensYScale = 1.0D;
        } else if (lensOffset > 0.0D) {
            lensXScale = 1.0D;
            lensYScale = 1.0D + lensOffset;
        }
        Precalclens();
    }


    /**
     * Samples the area under the lens and copies the result back over the same square in
     * drawPixels.
     */
    public void animateLens() {
        dolens();

        copyRect(lensPixels, (0), 0, lensSize,
                drawPixels, lensLeft, lensTop, bufWidth, lensSize,
                lensSize);
    }


    public final synchronized void dolens() {
        lensCenterX = mouseX - borderX;
        lensCenterY = mouseY - borderY;
        // The centre is clamped so the lens square of side 2r stays inside the buffer.
        if (lensCenterX < lensRadius)
            lensCenterX = lensRadius;
        else if (lensCenterX > bufWidth - lensRadius)
            lensCenterX = bufWidth - lensRadius;
        if (lensCenterY < lensRadius)
            lensCenterY = lensRadius;
        else if (lensCenterY > bufHeight - lensRadius)
            lensCenterY = bufHeight - lensRadius;
        lensLeft = lensCenterX - lensRadius;
        lensTop = lensCenterY - lensRadius;
        int left = lensLeft;
        int top = lensTop;
        int[] tpixels = lensPixels;
        int[] spixels = drawPixels;
        int[] spy = lensSrcY;
        int[] spx = lensSrcX;
        int sw = bufWidth;
        int t = lensCount;

        // Samples go into the separate lensPixels array, so every sample reads pre-lens pixels
        // even though the source and destination squares overlap.
        for (int i = (0); i < t; i++)
            tpixels[i] =
                    spixels[(spy[i] + top) * sw + (spx[i] + left)];
    }


    // precomputes for every lens pixel the source pixel it samples
    public final void Precalclens() {
        // The lens square is twice the radius on each side, and the tables have one entry per
        // pixel of it.
        lensSize = (lensRadius << 1);
        lensCount = (lensSize * lensSize);

        lensPixels = new int[(lensSize * lensSize)];
        lensSrcX = new int[(lensSize * lensSize)];
        lensSrcY = new int[(lensSize * lensSize)];

        int x, y;
        int p;
        double o;
        double dx, dy, u, v;


        if (lensLinear == false) {
            for (y = (0); y < lensSize; y++) {
                v = y - lensRadius;
                p = y * lensSize;
                for (x = (0); x < lensSize; x++) {
                    u = x - lensRadius;
                    o = Math.sqrt(u * u + v * v);

                    // Pixels outside the circle, and the exact centre, map to themselves, so the
                    // lens shows a round magnified region inside an unchanged square.
                    if ((o > lensRadius) | (o == 0.0D)) {
                        lensSrcX[p + x] = x;
                        lensSrcY[p + x] = y;
                        continue;
                    }
                    double ang, amt;
                    // The divisions are done in double, so u 0 gives an infinite ratio and atan
                    // returns ±pi/2 instead of failing. 0/0 cannot occur, because the centre was
                    // skipped above.
                    ang = Math.atan((v * lensScale * lensYScale) / u / lensXScale);

                    double ang2 = Math.atan((v * lensYScale) / (u * lensScale) / lensXScale);

                    amt = o / lensRadius;

                    // The sampled distance is (o/r)^2*r/strength, which magnifies more near the
                    // centre. For example, with r 20, strength 1.5 and a pixel 10 away, the sample
                    // comes from about 3.3 pixels away.
                    o = ((amt * amt) * lensRadius) / lensStrength;

                    dx = o * Math.cos(ang2);
                    dy = o * Math.sin(ang);
                    // atan loses the quadrant, so the signs are restored from u and v.
                    if (dx * u < 0.0D) dx = -dx;
                    if (dy * v < 0.0D) dy = -dy;
                    lensSrcX[p + x] = (int) (lensRadius + dx);

                    lensSrcY[p + x] = (int) (lensRadius + dy);
                }
            }
        } else // linear magnification here
        {
            // Samples are spaced 1/strength apart around the centre. For example, with r 10 and
            // strength 2, the 20 lens columns read source columns 5 to 15, which doubles the size.
            lensInvT = 1.0D / lensStrength;
            double start = lensInvT * lensRadius;
            dx = -start;
            dy = -start;
            double[] d = new double[2];
            d[(0)] = dx;
            d[1] = dy;
            for (y = 0; y < lensSize; y++) {
                v = y - lensRadius;
                p = y * lensSize;
                for (x = (0); x < lensSize; x++) {
                    u = x - lensRadius;
                    o = Math.sqrt(u * u + v * v);
                    // dx advances before the outside check, so columns keep an even spacing even
                    // after pixels that map to themselves.
                    dx += lensInvT;
                    if ((o > lensRadius) | (o == 0.0D)) {
                        lensSrcX[p + x] = x;
                        lensSrcY[p + x] = y;
                        continue;
                    }
                    lensSrcX[p + x] = (int) (lensRadius + dx);
                    lensSrcY[p + x] = (int) (lensRadius + dy);
                }
                d[1] += lensInvT;
                dx = d[0];
                dy = d[1];
            }
        }
    }

    // XOR with a repeating five-value key
    private static String decryptString(String str) {
        // XOR with the same key restores the input, so one routine both encodes and decodes; the
        // result has the same length as the input.
        char key;

        char[] s = str.toCharArray();
        int i = s.length;
        for (int j = 0; j < i; j++) {
            key = (char) 0;
            switch (j % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 6;
                    break;
                case 4:
                    key = 48;
                    break;
            }
            s[j] = (char) (s[j] ^ key);
        }
        return new String(s);
    }
}
