// Stand-in for a web browser's applet support, which these machines lack:
// it reads the first <applet> tag of an HTML page and its <param>s, hosts the
// applet in a Frame and prints what a browser would do (status line, links, sounds).
//   java -cp target/classes StubBrowser PAGE [BASE]
// PAGE is a path or URL; BASE, when given, is the URL the page is taken to be served from.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubBrowser implements AppletStub, AppletContext {
    static final Pattern TAG = Pattern.compile("<(applet|param)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    static final Pattern ATTR = Pattern.compile(
            "([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    URL documentBase;
    URL codeBase;
    Hashtable<String, String> appletAttrs;
    Hashtable<String, String> params = new Hashtable<String, String>();
    Hashtable<String, InputStream> streams = new Hashtable<String, InputStream>();
    String lastStatus = "";
    Applet applet;
    Frame frame;

    public StubBrowser(String page, String base) throws IOException {
        URL pageUrl = page.indexOf(':') > 1 ? new URL(page) : new File(page).getAbsoluteFile().toURI().toURL();
        documentBase = base != null ? new URL(base) : pageUrl;
        codeBase = new URL(pageUrl, ".");
        String html = new String(readAll(pageUrl.openStream()), "ISO-8859-1");
        Matcher m = TAG.matcher(html);
        while (m.find()) {
            Hashtable<String, String> attrs = new Hashtable<String, String>();
            Matcher a = ATTR.matcher(m.group(2));
            while (a.find()) {
                String v = a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4);
                attrs.put(a.group(1).toLowerCase(), v);
            }
            if (m.group(1).equalsIgnoreCase("applet")) {
                if (appletAttrs != null)
                    break;
                appletAttrs = attrs;
            } else if (appletAttrs != null && attrs.get("name") != null) {
                params.put(attrs.get("name").toLowerCase(), attrs.containsKey("value") ? attrs.get("value") : "");
            }
        }
        if (appletAttrs == null)
            throw new IOException("no <applet> tag in " + pageUrl);
    }

    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1; )
            out.write(b, 0, n);
        in.close();
        return out.toByteArray();
    }

    // creates the applet, shows it in a Frame at the tag's size, then calls init() and start()
    public void open() throws Exception {
        String code = appletAttrs.get("code");
        if (code.endsWith(".class"))
            code = code.substring(0, code.length() - 6);
        applet = (Applet) Class.forName(code).newInstance();
        applet.setStub(this);
        applet.setPreferredSize(new Dimension(Integer.parseInt(appletAttrs.get("width")),
                Integer.parseInt(appletAttrs.get("height"))));
        frame = new Frame(code);
        frame.add("Center", applet);
        frame.pack();
        frame.setVisible(true);
        applet.init();
        applet.start();
    }

    public void close() {
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    public static void main(String[] args) throws Exception {
        final StubBrowser browser = new StubBrowser(args[0], args.length > 1 ? args[1] : null);
        browser.open();
        browser.frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                browser.close();
                System.exit(0);
            }
        });
    }

    // AppletStub
    public boolean isActive() {
        // This is true from the moment the applet is created, before start and after stop and
        // destroy alike, whereas in a browser an applet is active only between start and stop.
        return applet != null;
    }

    public URL getDocumentBase() {
        return documentBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return params.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        applet.setSize(width, height);
    }

    // AppletContext
    public AudioClip getAudioClip(final URL url) {
        return new AudioClip() {
            AudioClip clip;

            public synchronized void play() {
                System.out.println("play " + url);
                if (clip == null)
                    clip = Applet.newAudioClip(url);
                clip.play();
            }

            public void loop() {
                // Plays once, unlike AudioClip.loop, which repeats the clip until stop is called.
                play();
            }

            public void stop() {
                if (clip != null)
                    clip.stop();
            }
        };
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        return name.equals(appletAttrs.get("name")) ? applet : null;
    }

    public Enumeration<Applet> getApplets() {
        Vector<Applet> v = new Vector<Applet>();
        v.addElement(applet);
        return v.elements();
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
        // Only prints the URL and target; a browser would load the page into that target.
        System.out.println("showDocument " + url + " target " + target);
    }

    public void showStatus(String status) {
        if (status == null)
            status = "";
        // A status equal to the last one is not printed again, so each change appears once.
        if (!status.equals(lastStatus))
            System.out.println("status: " + status);
        lastStatus = status;
    }

    public void setStream(String key, InputStream stream) {
        streams.put(key, stream);
    }

    public InputStream getStream(String key) {
        return streams.get(key);
    }

    public Iterator<String> getStreamKeys() {
        return streams.keySet().iterator();
    }
}
