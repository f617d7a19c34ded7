/*
 * JUnit tests of the anfybutton applet. Each test hosts the applet through Page, drives it with
 * mouse events, and checks it by sampling pixels of finished frames and the lines StubBrowser
 * prints. open and openFrom record every Page so that closeAll stops each applet after the test,
 * even when an assertion failed. The pixel positions in the assertions follow from the grid params
 * plus the defaults that Page.params adds, such as a height of 20 for each button and a black
 * bgcolor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;

// Each test hosts the applet in the stand-in browser, as the start command does.
public class AnfyButtonTest {
    /**
     * Holds every page a test opens, background ones included, so that none is left running.
     */
    final List<Page> pages = new ArrayList<Page>();

    Page open(int w, int h, String... params) throws Exception {
        Page p = Page.open(w, h, params);
        pages.add(p);
        return p;
    }

    /**
     * With background true this returns while init may still be running. The test then waits on
     * printedWithin or on opener itself, and the applet field stays null until the test sets it.
     */
    Page openFrom(String base, boolean background, int w, int h, String... params) throws Exception {
        Page p = Page.open(base, background, w, h, params);
        pages.add(p);
        return p;
    }

    @After
    public void closeAll() throws InterruptedException {
        for (Page p : pages)
            p.close();
    }

    /**
     * Counts the pixels of the rectangle whose 24-bit colour equals rgb; alpha is ignored.
     */
    static int count(BufferedImage im, int x, int y, int w, int h, int rgb) {
        return Page.count(im, x, y, w, h, c -> c == rgb);
    }

    /**
     * Counts the play lines whose URL ends in sound. The limit -1 keeps a trailing empty piece, so
     * a single "play …over.wav" line splits into two pieces and gives 1.
     */
    static int playLines(Page p, String sound) {
        return p.printed().split("play \\S*" + sound, -1).length - 1;
    }

    @Test
    public void startPlacesButtonsOnTheGridWithBevelsBorderAndBackground() throws Exception {
        Page p = open(200, 100, "border", "3", "bordercolor", "ff0000", "bgcolor", "0000ff",
                "columns", "2", "gridx", "10", "gridy", "5", "gapx", "6", "gapy", "4",
                "button0width", "40", "button0bevel", "2", "button0bevelcolor", "00ff00",
                "button1width", "40", "button1bevel", "2", "button1bevelcolor", "00ff00",
                "button2width", "40", "button2bevel", "2", "button2bevelcolor", "00ff00");
        BufferedImage im = p.shot();
        // grid from (gridx, gridy) inside the border, gaps between columns and rows
        int[][] corners = {{13, 8}, {59, 8}, {13, 32}};
        // With a border of 3, the first button starts at (3+10, 3+5) = (13, 8). The next column
        // starts at 13+40+6 = 59 and the next row at 8+20+4 = 32, using the default height of 20.
        // Each button's corner shows the bevel colour, its bottom row (y+19) the darker shade, and
        // the pixel just left of it the background.
        for (int[] c : corners) {
            assertEquals(0x00ff00, Page.rgb(im, c[0], c[1]));
            assertEquals(0x001400, Page.rgb(im, c[0] + 5, c[1] + 19));
            assertEquals(0x0000ff, Page.rgb(im, c[0] - 1, c[1]));
        }
        // Three buttons in two columns leave the cell at (59, 32) empty, so it shows bgcolor.
        assertEquals(0x0000ff, Page.rgb(im, 59, 32));
        // The top row of the border shows bordercolor; the bottom row (y 99 of 100) shows its
        // darker shade.
        assertEquals(0xff0000, Page.rgb(im, 50, 0));
        assertEquals(0x140000, Page.rgb(im, 50, 99));

        final int[] tile = new int[35];
        for (int i = 0; i < 35; i++)
            tile[i] = (i % 7) * 30 << 16 | (i / 7) * 50 << 8 | 0x80;
        Page.image("tile.png", 7, 5, (x, y) -> tile[y * 7 + x]);
        im = open(100, 40, "bgimage", "tile.png", "gridx", "0", "gridy", "0",
                "button0width", "4", "button0height", "4").shot();
        // tiled over the bar, centred: the middle of the bar is the middle of a tile column
        int sx = -((100 / 7 + 2) * 7 - 100) / 2, sy = -((40 / 5 + 2) * 5 - 40) / 2;
        // For sx, 100/7+2 = 16 tiles span 112 pixels, 12 more than the bar, so the tiles start 6
        // pixels left of it. For sy, 10 tiles span 50 pixels and start 5 pixels above. Pixel x
        // therefore shows tile column (x+6)%7. The samples start at 5 to stay clear of the 4×4
        // button at the origin.
        for (int y = 5; y < 40; y += 7)
            for (int x = 5; x < 100; x += 11)
                assertEquals(tile[((y - sy) % 5) * 7 + (x - sx) % 7], Page.rgb(im, x, y));
    }

    @Test
    public void facesShowFillImageForegroundOutlinedTextAndShadow() throws Exception {
        Page.image("framed.png", 40, 40, (x, y) -> x >= 5 && x < 35 && y >= 5 && y < 35 ? 0x00c000 : 0xff0000);
        Page.image("fg.png", 10, 10, (x, y) -> x >= 3 && x < 7 && y >= 3 && y < 7 ? 0x0000c0 : 0xffffff);
        Page p = open(200, 30, "columns", "5", "gridx", "0", "gridy", "0", "gapx", "4",
                "button0width", "30", "button0height", "30", "button0bgcolor", "336699",
                "button1width", "30", "button1height", "30", "button1bgimage", "framed.png",
                "button2width", "30", "button2height", "30", "button2bgcolor", "808080", "button2fgimage", "fg.png",
                "button3width", "30", "button3height", "30", "button3text", "W", "button3textcolor", "ffffff",
                "button3outline", "2", "button3outlinecolor1", "ff0000", "button3outlinecolor2", "ffff00",
                "button4width", "30", "button4height", "30", "button4bgcolor", "606060", "button4text", "W",
                "button4textcolor", "ffffff", "button4shadow", "3", "button4shadowdepth", "2");
        BufferedImage im = p.later(100);
        // Each button is 30 wide with a gap of 4, so the buttons start at x 0, 34, 68, 102 and
        // 136.
        assertEquals(0x336699, Page.rgb(im, 15, 15));
        // Centred on the 30×30 face, the 40×40 image is cut 5 pixels in on every side. Its red
        // frame is therefore hidden, and both corners (34,0) and (63,29) are green.
        assertEquals(0x00c000, Page.rgb(im, 34, 0));
        assertEquals(0x00c000, Page.rgb(im, 63, 29));
        // Centred, the 10×10 foreground spans x 78..87 and y 10..19. Its blue square covers
        // (82,14), while at its white corner (78,10) the grey face must still show.
        assertEquals(0x0000c0, Page.rgb(im, 82, 14));
        assertEquals(0x808080, Page.rgb(im, 78, 10));

        // Button3 must show its white W, an inner ring in outlinecolor2 yellow, and an outer ring
        // whose red is 0xff and green 0x7f, a colour between the two outline colours.
        assertTrue(count(im, 102, 0, 30, 30, 0xffffff) > 20);
        assertTrue("inner ring", count(im, 102, 0, 30, 30, 0xffff00) > 10);
        assertTrue("outer ring", Page.count(im, 102, 0, 30, 30, c -> c >> 16 == 0xff && (c >> 8 & 0xff) == 0x7f) > 10);

        // Button4 spans x 136..165; the scan starts at (138,2) so that x-2 and y-2 stay on the
        // face. The face 0x606060 sums to 0x120 = 3*0x60, so only pixels darker than the face are
        // counted. Each of those must be the 0x303030 shadow lying 2 pixels down and right of a
        // white text pixel.
        int dark = 0;
        for (int y = 2; y < 30; y++)
            for (int x = 138; x < 166; x++)
                if (Page.brightness(Page.rgb(im, x, y)) < 3 * 0x60) {
                    dark++;
                    assertEquals("shadow falls down and right", 0xffffff, Page.rgb(im, x - 2, y - 2));
                    assertEquals("the face is darkened once", 0x303030, Page.rgb(im, x, y));
                }
        assertTrue(dark > 10);
    }

    @Test
    public void waterShowsItsImageWhenCalmAndRipplesWithDrops() throws Exception {
        final int[] water = new int[40 * 30];
        for (int i = 0; i < water.length; i++)
            water[i] = (i % 40) * 6 << 16 | (i / 40) * 8 << 8 | 0x40;
        Page.image("water.png", 40, 30, (x, y) -> water[y * 40 + x]);
        String[] button = {"gridx", "0", "gridy", "0", "button0width", "40", "button0height", "30",
                "button0effect", "water", "button0waterimage", "water.png", "button0watercolor", "no",
                "button0waterdemo", "no", "button0waterlines", "no", "button0waterdropdelay", "0",
                "button0waterdrop", "0"};
        // With drops at 0 the water stays still, so every row checked shows water.png unchanged.
        // Each pixel is unique, with red rising 6 per column and green 8 per row.
        BufferedImage calm = open(40, 30, button).later(100);
        for (int y = 0; y < 29; y++)
            for (int x = 0; x < 40; x++)
                assertEquals(water[y * 40 + x], Page.rgb(calm, x, y));

        // The last pair is button0waterdrop. Setting it to 3 starts drops, so two frames 100 ms
        // apart must differ from each other and from the image.
        button[button.length - 1] = "3";
        Page p = open(40, 30, button);
        BufferedImage first = p.later(100);
        BufferedImage second = p.later(100);
        int changed = 0, fromImage = 0;
        for (int y = 0; y < 29; y++)
            for (int x = 0; x < 40; x++) {
                if (Page.rgb(first, x, y) != Page.rgb(second, x, y))
                    changed++;
                if (Page.rgb(second, x, y) != water[y * 40 + x])
                    fromImage++;
            }
        assertTrue(changed > 20);
        assertTrue(fromImage > 20);
    }

    static String[] blobs(String reverse) {
        // One 60×40 blobs button fills the whole bar, so every pixel comes from the blob palette.
        return new String[] {"gridx", "0", "gridy", "0", "button0width", "60", "button0height", "40",
                "button0effect", "blobs", "button0blobpalette", "3", "button0blobreverse", reverse,
                "button0blobdiamond", "no", "button0blobsine", "no"};
    }

    @Test
    public void blobsTakeTheirColoursFromThePaletteAndReverseFlipsIt() throws Exception {
        long[] green = new long[2];
        String[] reverse = {"no", "yes"};
        for (int k = 0; k < 2; k++) {
            BufferedImage im = open(60, 40, blobs(reverse[k])).later(50);
            for (int y = 0; y < 40; y++)
                for (int x = 0; x < 60; x++) {
                    Color c = new Color(Page.rgb(im, x, y));
                    // Palette 3 is checked to hold only colours whose red equals their blue and
                    // whose green is at least three times their red.
                    assertEquals(c.getRed(), c.getBlue());
                    assertTrue(c.getGreen() >= c.getRed() * 3);
                    green[k] += c.getGreen();
                }
        }
        // far from the blobs the field is low: dark in the palette's order, bright reversed
        assertTrue(green[0] < 60 * 40 * 100);
        // Over the 2400 pixels, the mean green is under 100 in palette order and above 150 when
        // reversed.
        assertTrue(green[1] > 60 * 40 * 150);
    }

    @Test
    public void hueTurnsTheColoursOfTheImage() throws Exception {
        Page.image("red.png", 40, 30, (x, y) -> 0xff0000);
        Page p = open(40, 30, "gridx", "0", "gridy", "0", "button0width", "40", "button0height", "30",
                "button0effect", "hue", "button0hueimage", "red.png", "button0huespeed", "500");
        // The pure red image must keep full saturation and brightness while only its hue turns.
        // The two samples 100 ms apart differ, and each has S and B within 0.02 of 1.
        int before = Page.rgb(p.shot(), 20, 15);
        int after = Page.rgb(p.later(100), 20, 15);
        assertNotEquals(before, after);
        for (int c : new int[] {before, after}) {
            float[] hsb = Color.RGBtoHSB(c >> 16, c >> 8 & 0xff, c & 0xff, null);
            assertEquals(1f, hsb[1], 0.02f);
            assertEquals(1f, hsb[2], 0.02f);
        }
    }

    @Test
    public void warpSamplesTheImageAsItsModeSays() throws Exception {
        Page.image("checks.png", 64, 64, (x, y) -> (x / 8 + y / 8) % 2 == 0 ? 0xffcc00 : 0x802000);
        String[] warp = {"gridx", "0", "gridy", "0", "button0width", "40", "button0height", "40",
                "button0effect", "warp", "button0warpimage", "checks.png", "button0warpmode", "1"};
        BufferedImage im = open(40, 40, warp).later(50);
        // 40×40 = 1600 pixels, so mode 1 shows only the two check colours and never a blend, with
        // more than 100 pixels of each.
        int a = count(im, 0, 0, 40, 40, 0xffcc00), b = count(im, 0, 0, 40, 40, 0x802000);
        assertEquals(1600, a + b);
        assertTrue(a > 100 && b > 100);

        // mode 2 samples the image's diagonal, which is all one colour of the checks
        warp[warp.length - 1] = "2";
        // On the diagonal x = y, (x/8 + y/8) % 2 equals 2*(x/8) % 2 = 0, which always picks
        // 0xffcc00.
        assertEquals(1600, count(open(40, 40, warp).later(50), 0, 0, 40, 40, 0xffcc00));
    }

    @Test
    public void hoverShowsStatusHighlightLabelAndPlaysTheSoundOnEntering() throws Exception {
        Page.copy("example/over.wav");
        Page p = open(100, 30, "statusmsg", "Over the bar", "highlight", "yes", "highlightlevel", "150",
                "highlightspeed", "0", "labels", "yes", "labelsize", "12", "labelbgcolor", "ffff00",
                "labeltextcolor", "000000", "labelx", "10", "labely", "4", "columns", "2", "gridx", "0", "gridy", "0",
                "button0width", "40", "button0height", "30", "button0bgcolor", "404040", "button0label", "Hello",
                "button0oversound", "over.wav",
                "button1width", "40", "button1height", "30", "button1bgcolor", "404040",
                "button1oversound", "over.wav");
        // Entering and then two moves inside button0 (x < 40) must print the status line once and
        // play the over sound only once.
        p.mouse(MouseEvent.MOUSE_ENTERED, 5, 5);
        p.mouse(MouseEvent.MOUSE_MOVED, 5, 5);
        p.mouse(MouseEvent.MOUSE_MOVED, 8, 6);
        assertTrue(p.printed().contains("status: Over the bar\n"));
        assertEquals(1, playLines(p, "over.wav"));
        BufferedImage im = p.later(50);
        // A highlightlevel of 150 lifts 0x40 to 0x40 × 1.5 = 0x60 on the hovered button only;
        // button1 at (60,25) stays 0x404040.
        assertEquals(0x606060, Page.rgb(im, 2, 2));
        assertEquals(0x404040, Page.rgb(im, 60, 25));
        // The label box starts at the mouse position (8,6) plus (labelx, labely), which is
        // (18,10). Its corner pixel there is black, the label text colour, with the yellow label
        // background behind.
        assertTrue(count(im, 18, 10, 30, 20, 0xffff00) > 40);
        assertEquals(0x000000, Page.rgb(im, 18, 10));

        // Moving into button1 and back into button0 plays the sound on each entry, giving 1 + 2 =
        // 3.
        p.mouse(MouseEvent.MOUSE_MOVED, 60, 6);
        p.mouse(MouseEvent.MOUSE_MOVED, 5, 6);
        assertEquals(3, playLines(p, "over.wav"));
    }

    static String[] links(String... page) {
        // This builds three 30-wide buttons in one row. Button0 links a.html with a click sound,
        // button1 links b.html in target side, and button2 has no link. The page pairs come first,
        // so they can set newwindow and target.
        String[] buttons = {"columns", "3", "gridx", "0", "gridy", "0",
                "button0width", "30", "button0link", "a.html", "button0clicksound", "click.wav",
                "button1width", "30", "button1link", "b.html", "button1target", "side",
                "button2width", "30"};
        String[] all = new String[page.length + buttons.length];
        System.arraycopy(page, 0, all, 0, page.length);
        System.arraycopy(buttons, 0, all, page.length, buttons.length);
        return all;
    }

    void click(Page p, int x) {
        // The press follows a move to the same point, as a real mouse would give.
        p.mouse(MouseEvent.MOUSE_MOVED, x, 10);
        p.mouse(MouseEvent.MOUSE_PRESSED, x, 10);
    }

    @Test
    public void clickOnALocalPageFollowsTheLinkInItsTarget() throws Exception {
        Page.copy("example/click.wav");
        // toURI ends a folder's URL with a slash, so dir followed by a.html is the link as
        // resolved against the page.
        String dir = Page.dir().toURI().toURL().toString();
        Page p = open(90, 20, links());
        click(p, 5);
        assertTrue(p.printed().contains("play " + dir + "click.wav\n"));
        // Page.params gives button0 the target none, which comes out as _self.
        assertTrue(p.printed().contains("showDocument " + dir + "a.html target _self\n"));
        click(p, 35);
        assertTrue(p.printed().contains("showDocument " + dir + "b.html target side\n"));
        click(p, 65);
        // Button2 at x 65 has no link, so the count stays at two.
        assertEquals(2, p.printed().split("showDocument").length - 1);

        // With newwindow set to yes, the page's target frameX is used; without a target, _blank is
        // used.
        p = open(90, 20, links("newwindow", "yes", "target", "frameX"));
        click(p, 5);
        assertTrue(p.printed().contains("showDocument " + dir + "a.html target frameX\n"));
        p = open(90, 20, links("newwindow", "yes"));
        click(p, 5);
        assertTrue(p.printed().contains("showDocument " + dir + "a.html target _blank\n"));
    }

    @Test
    public void unregisteredSiteShowsTheNoticeAndRefusesCodes() throws Exception {
        // The page is taken to come from an unregistered host, and the regcode given is not
        // accepted.
        Page p = openFrom("http://unregistered.invalid/page.html", false, 90, 20,
                links("regcode", "abcdef+ghijkl"));
        assertTrue(p.printedWithin("status: Unregistered copy\n"));
        assertFalse(p.applet.lware.isShowing());
        // A click on a linked button opens the notice instead of following the link or playing the
        // click sound.
        click(p, 5);
        assertTrue(p.applet.lware.isShowing());
        assertFalse(p.printed().contains("showDocument"));
        assertFalse(p.printed().contains("play"));

        // WINDOW_CLOSING has the same id that Lware.handleEvent checks as WINDOW_DESTROY, so the
        // notice is hidden rather than disposed.
        p.applet.lware.dispatchEvent(new WindowEvent(p.applet.lware, WindowEvent.WINDOW_CLOSING));
        assertFalse(p.applet.lware.isShowing());
    }

    @Test
    public void withoutValidCreditsInitOnlyFlashesItsMessage() throws Exception {
        // A null value makes Page.params drop the default credits param; the second value is a
        // wrong one.
        String[][] credits = {{"credits", null}, {"credits", "Made by someone"}};
        for (String[] c : credits) {
            // The page is opened in the background because init does not return. After 600 ms the
            // opener must still be alive, and no notice window may have been made.
            Page p = openFrom(null, true, 90, 20, c[0], c[1], "button0width", "30");
            assertTrue(p.printedWithin("status: Missing or wrong credits parameter\n"));
            Thread.sleep(600);
            assertTrue(p.opener.isAlive());
            // p.applet is set only for foreground pages, so the applet is read from the browser
            // instead.
            assertNull(((anfybutton) p.browser.applet).lware);
        }
    }

    @Test
    public void scrollingTextDrawsInEveryDirection() throws Exception {
        Page.file("scroll.txt", "HELLO WORLD\nSECOND LINE\n");
        Page.file("one.txt", "HELLO");
        // Each run adds one mode to the same params: four scroll directions, a wave with the
        // default direction, and zoomin on a one-line file.
        String[][] modes = {{"scrolldir", "left"}, {"scrolldir", "up"}, {"scrolldir", "zoomin"},
                {"scrolldir", "zoomout"}, {"wavedepth", "4"}, {"scrolldir", "zoomin", "scrolltext", "one.txt"}};
        for (String[] mode : modes) {
            List<String> params = new ArrayList<String>(Arrays.asList("gridx", "0", "gridy", "0",
                    "button0width", "4", "button0height", "4", "scrolltext", "scroll.txt", "scrollsize", "20",
                    "scrollbold", "no", "scrollshadow", "no", "scrolly", "40", "textred", "255", "textgreen", "0",
                    "textblue", "0", "shadowred", "0", "shadowgreen", "0", "shadowblue", "0", "zoommaxsize", "24"));
            params.addAll(Arrays.asList(mode));
            BufferedImage im = open(200, 60, params.toArray(new String[0])).later(400);
            // Red text drawn over the black bgcolor must give more than 20 pixels with red above
            // 200 and green and blue low.
            assertTrue(Arrays.toString(mode), Page.count(im, 0, 0, 200, 60, c -> c >> 16 > 200 && (c & 0xffff) < 0x5050) > 20);
        }
    }

    @Test
    public void lensMagnifiesAroundTheMouse() throws Exception {
        for (String type : new String[] {"linear", "curved"}) {
            Page p = open(100, 60, "lens", "yes", "lensradius", "20", "lensstrength", "10", "lenstype", type,
                    "button0width", "6", "button0height", "6", "button0bgcolor", "ffffff");
            // The 6×6 white button is 36 pixels, all inside the counted square. With the lens over
            // it at (50,30), more than twice as many pixels must be white.
            assertEquals(36, count(p.shot(), 25, 5, 50, 50, 0xffffff));
            p.mouse(MouseEvent.MOUSE_ENTERED, 50, 30);
            p.mouse(MouseEvent.MOUSE_MOVED, 50, 30);
            assertTrue(type, count(p.later(50), 25, 5, 50, 50, 0xffffff) > 72);
        }
        // a radius past half the height, and the default strength
        Page p = open(100, 40, "lens", "yes", "lensradius", "30",
                "button0width", "10", "button0height", "10", "button0bgcolor", "ffffff");
        p.mouse(MouseEvent.MOUSE_ENTERED, 50, 20);
        p.mouse(MouseEvent.MOUSE_MOVED, 50, 20);
        // The 10×10 button's 100 white pixels must grow past 150, even with a radius of 30 in a
        // bar only 40 high.
        assertTrue(count(p.later(50), 0, 0, 100, 40, 0xffffff) > 150);
    }

    @Test
    public void animatedImageIsDrawnAtItsPlace() throws Exception {
        Page.image("ani.png", 10, 10, (x, y) -> 0xff00ff);
        BufferedImage im = open(100, 40, "anigif", "ani.png", "anix", "30", "aniy", "20", "gridx", "0", "gridy", "0",
                "button0width", "4", "button0height", "4").later(50);
        // All 100 pixels of the 10×10 image sit at (anix, aniy) = (30,20), and no other pixel of
        // the bar is magenta.
        assertEquals(100, count(im, 30, 20, 10, 10, 0xff00ff));
        assertEquals(100, count(im, 0, 0, 100, 40, 0xff00ff));
    }

    @Test
    public void appletInfoAndFramesOnA10VirtualMachine() throws Exception {
        Page.image("red.png", 20, 20, (x, y) -> 0xff0000);
        String version = System.getProperty("java.version");
        // java.version is faked only while open runs init, and the finally block restores it so
        // later tests see the real value.
        System.setProperty("java.version", "1.0.2");
        Page p;
        try {
            p = open(60, 30, "gridx", "0", "gridy", "0", "button0width", "20", "button0effect", "hue",
                    "button0hueimage", "red.png", "button0huespeed", "500");
        } finally {
            System.setProperty("java.version", version);
        }
        assertTrue(p.applet.getAppletInfo().startsWith("Animated button bar"));
        // Under a 1.0 version the applet leaves pixelSource null and uses altPixelSource, and its
        // hue frames must still change.
        assertNull(p.applet.pixelSource);
        assertNotNull(p.applet.altPixelSource);
        assertNotEquals(Page.rgb(p.shot(), 10, 10), Page.rgb(p.later(100), 10, 10));
    }

    @Test
    public void layoutCountsColumnsFromRowsAndKeepsButtonsInside() throws Exception {
        BufferedImage im = open(100, 40, "rows", "2", "gridx", "70", "gridy", "15",
                "button0width", "60", "button0height", "10", "button0bgcolor", "ff0000",
                "button1width", "10", "button1height", "10", "button1bgcolor", "00ff00",
                "button2width", "10", "button2height", "10", "button2bgcolor", "0000ff").shot();
        // two rows make two columns; what would pass the right edge is moved in
        assertEquals(500, count(im, 40, 15, 50, 10, 0xff0000));
        // Rows 2 with three buttons gives two columns. Button0 is 60 wide at gridx 70, which would
        // reach x 130. Instead, x 40..89 is found red, and button1 and button2 sit at x 90..99,
        // ending at the right edge, in rows 15 and 25.
        assertEquals(100, count(im, 90, 15, 10, 10, 0x00ff00));
        assertEquals(100, count(im, 90, 25, 10, 10, 0x0000ff));
    }

    @Test
    public void activeOnlyAnimatesTheHoveredAndSelectedButtons() throws Exception {
        Page.image("red.png", 20, 20, (x, y) -> 0xff0000);
        Page p = open(60, 20, "activeonly", "yes", "selected", "1", "columns", "2", "gridx", "0", "gridy", "0",
                "button0width", "20", "button0effect", "hue", "button0hueimage", "red.png", "button0huespeed", "500",
                "button1width", "20", "button1effect", "hue", "button1hueimage", "red.png", "button1huespeed", "500");
        // Button1 is selected and animates; button0 keeps its colour until the mouse moves over
        // it.
        BufferedImage a = p.shot(), b = p.later(100);
        assertEquals(Page.rgb(a, 10, 10), Page.rgb(b, 10, 10));
        assertNotEquals(Page.rgb(a, 30, 10), Page.rgb(b, 30, 10));
        p.mouse(MouseEvent.MOUSE_MOVED, 10, 10);
        assertNotEquals(Page.rgb(b, 10, 10), Page.rgb(p.later(100), 10, 10));
    }

    @Test
    public void missingImageIsNamedOnTheStatusLine() throws Exception {
        // Three background pages each give missing.png for a different image param. Only r is
        // waited for, by its status line.
        Page p = openFrom(null, true, 60, 20, "bgimage", "missing.png", "gridx", "0", "gridy", "0",
                "button0width", "20", "button0bgcolor", "00ff00", "button0bgimage", "missing.png");
        Page q = openFrom(null, true, 60, 20, "columns", "2", "gridx", "0", "gridy", "0",
                "button0width", "20", "button0bgcolor", "00ff00", "button0fgimage", "missing.png",
                "button1width", "20", "button1effect", "warp", "button1warpimage", "missing.png");
        Page r = openFrom(null, true, 60, 20, "columns", "2", "gridx", "0", "gridy", "0",
                "button0width", "20", "button0effect", "water", "button0waterimage", "missing.png",
                "button0watercolor", "no", "button0waterdemo", "no", "button0waterlines", "no",
                "button1width", "20", "button1effect", "hue", "button1hueimage", "missing.png");
        assertTrue(r.printedWithin("status: Cannot load image missing.png\n"));
        // the bar goes on without the images
        for (Page page : new Page[] {p, q, r}) {
            // Each page is then joined; it must not have failed and must still draw a frame.
            // Button0 of p and q shows its green bgcolor without the image.
            page.opener.join(20000);
            assertNull(page.failure);
            page.applet = (anfybutton) page.browser.applet;
            page.shot();
        }
        assertEquals(0x00ff00, Page.rgb(p.shot(), 10, 10));
        assertEquals(0x00ff00, Page.rgb(q.shot(), 10, 10));
    }
}
