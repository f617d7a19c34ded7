/*
 * A Frame that shows its text as one centred label, for the registration notice. Closing the
 * window only hides it, as dck does, so it can be shown again. dr gives null for mode 0; otherwise
 * it returns its text, first putting it on the applet's status line unless registered is true.
 */
import java.applet.Applet;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;

// The registration notice window of the applet. The scheme behind the
// registration codes is not known here, so no code is ever accepted.
public class Lware
        extends Frame {
    Applet applet;

    public Lware(Applet applet, String text) {
        super(text);
        this.applet = applet;
        add("Center", new Label(text, Label.CENTER));
        pack();
    }

    public boolean handleEvent(Event evt) {
        if (evt.id == Event.WINDOW_DESTROY) {
            hide();
            return true;
        }
        return super.handleEvent(evt);
    }

    // mode 0: the host a registration code was issued for (none is known);
    // mode 1: puts the text on the status line while the copy is unregistered
    public String dr(String s, int mode, boolean registered) {
        if (mode == 0)
            return null;
        if (!registered)
            applet.showStatus(s);
        return s;
    }

    public void dck() {
        hide();
    }
}
