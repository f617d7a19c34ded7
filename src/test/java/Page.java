/*
 * Helpers for hosting anfybutton in the tests. params merges the default page params and
 * per-button params with a test's own pairs, and open writes them as page.html into one shared
 * temporary folder. open then runs StubBrowser.open on a thread of its own, with System.out
 * redirected into printed. shot and close act only while the animation thread is blocked entering
 * waitsync or prepaniframe and the test holds the applet's lock, so paint() sees a complete frame
 * and the thread is never stopped mid-frame. mouse dispatches AWT events to the applet, and rgb,
 * count and brightness read the captured images.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntBinaryOperator;
import javax.imageio.ImageIO;

// Writes a page with <param>s into a temporary folder, hosts it in the stand-in browser,
// and reads the frames the applet finishes and the lines the stand-in prints.
class Page {
    /**
     * This folder is created on first use and shared by every page in the run, so images written
     * by a test are found by the page's relative names.
     */
    static File dir;
    StubBrowser browser;
    anfybutton applet;
    /**
     * Receives System.out from open until close, so it holds everything StubBrowser prints for
     * this page.
     */
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    PrintStream oldOut;
    /**
     * Runs browser.open, which calls init and start; failure keeps whatever that run threw.
     */
    Thread opener;
    Throwable failure;

    static File dir() throws IOException {
        if (dir == null)
            dir = Files.createTempDirectory("page").toFile();
        return dir;
    }

    /**
     * Writes a PNG whose pixel (x,y) is rgbAt(x,y). It returns the name so the call can be used
     * inline as a param value.
     */
    static String image(String name, int w, int h, IntBinaryOperator rgbAt) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                im.setRGB(x, y, rgbAt.applyAsInt(x, y));
        ImageIO.write(im, "png", new File(dir(), name));
        return name;
    }

    static String file(String name, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(dir(), name));
        // Uses ISO-8859-1 to match the decoding StubBrowser applies when it reads a page.
        out.write(text.getBytes("ISO-8859-1"));
        out.close();
        return name;
    }

    static void copy(String path) throws IOException {
        File f = new File(path);
        // REPLACE_EXISTING lets the same file be copied again into the shared folder without an
        // error.
        Files.copy(f.toPath(), new File(dir(), f.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    // the params a page must give, then one button's, overridden by what a test names
    static Map<String, String> params(String... pairs) {
        Map<String, String> p = new LinkedHashMap<String, String>();
        String[] base = {"credits", "Applet by the tests", "newwindow", "no", "highlight", "no",
                "activeonly", "no", "labels", "no", "lens", "no", "bgcolor", "000000", "sleeptime", "5"};
        for (int i = 0; i < base.length; i += 2)
            p.put(base[i], base[i + 1]);
        for (int i = 0; i < pairs.length; i += 2) {
            // A buttonNwidth key introduces button N. For example, "button0width" minus its
            // 5-letter suffix gives "button0", whose defaults are put first. Pairs for that button
            // given after its width then override those defaults, while pairs given before the
            // width are overwritten by them.
            if (pairs[i].matches("button\\d+width")) {
                String b = pairs[i].substring(0, pairs[i].length() - 5);
                String[] button = {"height", "20", "bevel", "0", "bevelcolor", "000000", "bgimage", "none",
                        "fgimage", "none", "oversound", "none", "clicksound", "none", "target", "none",
                        "label", "label of " + b};
                for (int k = 0; k < button.length; k += 2)
                    p.put(b + button[k], button[k + 1]);
            }
            // A null value removes the key, default included, as the credits test does.
            if (pairs[i + 1] == null)
                p.remove(pairs[i]);
            else
                p.put(pairs[i], pairs[i + 1]);
        }
        return p;
    }

    static Page open(int w, int h, String... pairs) throws Exception {
        return open(null, false, w, h, pairs);
    }

    // base: the URL the page is taken to be served from; background: init runs in a thread of its own
    static Page open(String base, boolean background, int w, int h, String... pairs) throws Exception {
        StringBuilder html = new StringBuilder("<html><body>\n<applet code=\"anfybutton.class\" width=\""
                + w + "\" height=\"" + h + "\">\n");
        for (Map.Entry<String, String> e : params(pairs).entrySet())
            html.append("<param name=\"" + e.getKey() + "\" value=\"" + e.getValue() + "\">\n");
        html.append("</applet>\n</body></html>\n");
        final Page page = new Page();
        page.oldOut = System.out;
        // System.out is swapped before the browser opens, so status lines printed during init land
        // in this page's buffer.
        System.setOut(new PrintStream(page.printed, true));
        page.browser = new StubBrowser(new File(dir(), file("page.html", html.toString())).getPath(), base);
        page.opener = new Thread() {
            public void run() {
                try {
                    page.browser.open();
                } catch (Throwable t) {
                    page.failure = t;
                }
            }
        };
        page.opener.start();
        if (!background) {
            // In the foreground, open waits up to 20 s for init and start and rethrows any
            // failure. The first shot then also waits for a finished frame.
            page.opener.join(20000);
            if (page.failure != null)
                throw new AssertionError(page.failure);
            page.applet = (anfybutton) page.browser.applet;
            page.shot();
        }
        return page;
    }

    String printed() {
        return new String(printed.toByteArray());
    }

    // waits up to ten seconds for the stand-in to print a line
    boolean printedWithin(String line) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart.
        for (int i = 0; i < 1000 && !printed().contains(line); i++)
            Thread.sleep(10);
        return printed().contains(line);
    }

    // once a frame is drawn and produced the animation thread waits to enter waitsync(),
    // or prepaniframe() in paint() where there is an animated image
    boolean atFrameEnd() {
        Thread t = applet.runThread;
        // BLOCKED with waitsync or prepaniframe at the top of the stack means the thread is
        // waiting for the applet's lock at a frame end.
        if (t == null || t.getState() != Thread.State.BLOCKED)
            return false;
        StackTraceElement[] s = t.getStackTrace();
        return s.length > 0 && s[0].getMethodName().matches("waitsync|prepaniframe");
    }

    // runs the job while the animation thread waits at the end of a frame; the lock is
    // let go now and then, since the animation thread takes it before its first frame too
    <T> T atFrameEnd(java.util.function.Supplier<T> job) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // While the test holds the applet's lock, it polls up to ten times, 2 ms apart, for
            // the thread to reach that point.
            synchronized (applet) {
                for (int k = 0; k < 10 && !atFrameEnd(); k++)
                    Thread.sleep(2);
                if (atFrameEnd())
                    return job.get();
            }
            // Sleeping outside the lock lets the animation thread take it and move on to its next
            // frame end.
            Thread.sleep(1);
        }
        throw new AssertionError("no frame was finished");
    }

    // the applet as paint() shows it
    BufferedImage shot() throws InterruptedException {
        return atFrameEnd(() -> {
            BufferedImage im = new BufferedImage(applet.size().width, applet.size().height,
                    BufferedImage.TYPE_INT_RGB);
            Graphics g = im.getGraphics();
            applet.paint(g);
            g.dispose();
            return im;
        });
    }

    BufferedImage later(int ms) throws InterruptedException {
        Thread.sleep(ms);
        return shot();
    }

    void mouse(int id, int x, int y) {
        // The click count is 1 only for presses; every other id gets 0.
        applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), 0, x, y,
                id == MouseEvent.MOUSE_PRESSED ? 1 : 0, false));
    }

    // the animation thread is stopped where it holds no lock of the toolkit
    void close() throws InterruptedException {
        System.setOut(oldOut);
        // The opener is still alive when init has not returned, as in the credits test.
        if (opener.isAlive())
            opener.stop();
        // Background pages whose applet field was never set only have their frame disposed.
        if (applet != null) {
            atFrameEnd(() -> {
                browser.close();
                return null;
            });
        } else if (browser.frame != null) {
            browser.frame.dispose();
        }
    }

    static int rgb(BufferedImage im, int x, int y) {
        // Drops the alpha byte so that values compare with plain 0xRRGGBB constants.
        return im.getRGB(x, y) & 0xFFFFFF;
    }

    // how many pixels of the rectangle satisfy the test
    static int count(BufferedImage im, int x0, int y0, int w, int h, java.util.function.IntPredicate test) {
        int n = 0;
        for (int y = y0; y < y0 + h; y++)
            for (int x = x0; x < x0 + w; x++)
                if (test.test(rgb(im, x, y)))
                    n++;
        return n;
    }

    static int brightness(int rgb) {
        Color c = new Color(rgb);
        // Gives the sum of the three channels, from 0 to 765.
        return c.getRed() + c.getGreen() + c.getBlue();
    }
}
