/*
 * A MemoryImageSource that keeps the consumer added last, so a caller can fetch it with
 * getConsumer and pass it back to startProduction to send the current pixels again. A null
 * consumer is ignored rather than passed on.
 */
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.MemoryImageSource;

// Frame producer for VMs whose MemoryImageSource can't animate: each
// startProduction(getConsumer()) sends the current pixels again.
public class anfy
        extends MemoryImageSource {
    private ImageConsumer consumer;

    public anfy(int w, int h, ColorModel cm, int[] pix, int off, int scan) {
        super(w, h, cm, pix, off, scan);
    }

    public synchronized void addConsumer(ImageConsumer ic) {
        consumer = ic;
        super.addConsumer(ic);
    }

    // before the screen image is first drawn there is no consumer to send to
    public void startProduction(ImageConsumer ic) {
        if (ic != null)
            super.startProduction(ic);
    }

    public ImageConsumer getConsumer() {
        return consumer;
    }
}
