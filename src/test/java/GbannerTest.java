/*
 * Tests the gbanner applet by hosting it the way a browser would and checking the frames it
 * paints. A dynamic proxy acts as both stub and context: it answers parameter lookups from a map,
 * resolves files against a temporary folder and records status text and opened links. An event
 * queue installed once per class turns the applet's repaints into Shot images in a static list.
 * Each test sets parameters and writes images, then calls open or run. It then polls that list
 * until the expected frames appear, and close resets the shared lists afterwards.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.PaintEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs gbanner as its host does: a stub and context give the parameters and a document base in a
 * temporary folder, the applet sits in a shown Frame, and every repaint it asks for is painted into
 * a BufferedImage and kept, so the tests read the frames that would have reached the screen.
 */
public class GbannerTest
{
    private static final int W = 800, H = 100;
    private static final int RED = 0xff0000, GREEN = 0x00ff00, MAGENTA = 0xff00ff, BLUE = 0x0000ff;
    /**
     * A 20-by-3 box centred on the banner, since (800 - 20) / 2 = 390; the tests expect each zoom
     * to start here.
     */
    private static final Rectangle FIRST_ZOOM = new Rectangle(390, 49, 20, 3);
    /**
     * Where a 400-by-60 test image sits when centred at full size: (800 - 400) / 2 = 200 and (100
     * - 60) / 2 = 20.
     */
    private static final Rectangle NATURAL = new Rectangle(200, 20, 400, 60);
    /**
     * Static because the class-wide event queue adds to it from the event thread; the
     * copy-on-write list lets test threads iterate while paints arrive.
     */
    private static final List<Shot> frames = new CopyOnWriteArrayList<>();

    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private final Map<String, String> params = new HashMap<>();
    private final List<String> status = new CopyOnWriteArrayList<>();
    private final List<String> documents = new CopyOnWriteArrayList<>();
    private gbanner applet;
    private Frame window;

    /** One painted frame: the pixels, the colour at the centre and its bounds right of the overlay. */
    private static final class Shot
    {
        final BufferedImage image;
        final int centre;
        /**
         * Stays null if no pixel from column 200 on matches the centre colour.
         */
        Rectangle box;

        Shot(BufferedImage image)
        {
            this.image = image;
            centre = pixel(W / 2, H / 2);
            // Grows the box by the union of every matching pixel, so a solid image centred at 400
            // by 60 gives exactly NATURAL.
            for (int y = 0; y < H; y++)
                for (int x = 200; x < W; x++)
                    if (pixel(x, y) == centre)
                        box = box == null ? new Rectangle(x, y, 1, 1) : box.union(new Rectangle(x, y, 1, 1));
        }

        int pixel(int x, int y)
        {
            // Drops the alpha byte so results compare equal to the plain RGB constants.
            return image.getRGB(x, y) & 0xffffff;
        }

        boolean natural()
        {
            return NATURAL.equals(box);
        }
    }

    /** Paints each repaint of the applet into an image instead of the window; drops expose events. */
    @BeforeClass
    public static void recordPaints()
    {
        // Pushing a subclass makes every later event pass through dispatchEvent here, so paints
        // from the applet never reach the real window.
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(new EventQueue()
        {
            @Override
            protected void dispatchEvent(AWTEvent event)
            {
                // Events not from the applet, or not paint events, are dispatched as usual; PAINT
                // events from the applet fall through both branches and are dropped.
                if (!(event instanceof PaintEvent && event.getSource() instanceof gbanner))
                    super.dispatchEvent(event);
                else if (event.getID() == PaintEvent.UPDATE)
                {
                    BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
                    Graphics g = image.getGraphics();
                    ((gbanner) event.getSource()).update(g);
                    g.dispose();
                    // A new ARGB image is all zero, so a frame whose top-left corner was never
                    // painted is not kept.
                    if (image.getRGB(0, 0) != 0)
                        frames.add(new Shot(image));
                }
            }
        });
    }

    /**
     * Writes a solid 400-by-60 image named after its colour, such as ff0000.png for RED, and
     * returns the name relative to the document base.
     */
    private String png(int rgb) throws Exception
    {
        BufferedImage image = new BufferedImage(400, 60, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 400, 60);
        g.dispose();
        String name = Integer.toHexString(rgb) + ".png";
        ImageIO.write(image, "png", new File(dir.getRoot(), name));
        return name;
    }

    private void images(int... colours) throws Exception
    {
        // Numbers the parameters from 1, so colours RED, GREEN give image1 and image2.
        for (int i = 0; i < colours.length; i++)
            params.put("image" + (i + 1), png(colours[i]));
    }

    /** Shows the applet in a Frame and calls init, as the host does before start. */
    private void open() throws Exception
    {
        URL base = dir.getRoot().toURI().toURL();
        // One proxy serves both interfaces, which is why getAppletContext can return the proxy
        // itself.
        Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {AppletStub.class, AppletContext.class}, (proxy, method, args) -> {
                switch (method.getName())
                {
                    case "getParameter": return params.get((String) args[0]);
                    // Both bases are the temporary folder, so relative image, link and option file
                    // names resolve to the files the test writes there.
                    case "getDocumentBase": case "getCodeBase": return base;
                    case "getAppletContext": return proxy;
                    case "getImage": return Toolkit.getDefaultToolkit().getImage((URL) args[0]);
                    case "isActive": return true;
                    case "showStatus": status.add((String) args[0]); return null;
                    case "showDocument": documents.add(args[0] + " " + args[1]); return null;
                    default: return null;
                }
            });
        applet = new gbanner();
        applet.setStub((AppletStub) host);
        window = new Frame();
        // With no layout manager, the bounds set below are kept as given.
        window.setLayout(null);
        window.add(applet);
        applet.setBounds(0, 0, W, H);
        window.setSize(W + 40, H + 60);
        window.setVisible(true);
        applet.init();
    }

    private void run() throws Exception
    {
        open();
        applet.start();
    }

    @After
    public void close()
    {
        // Also called directly inside tests to reset before a second run, so each part is guarded
        // and the lists are cleared for the next start.
        if (applet != null)
            applet.destroy();
        if (window != null)
            window.dispose();
        frames.clear();
        status.clear();
        documents.clear();
    }

    private void mouse(int id)
    {
        // Mouse event at the banner centre with no modifiers and no click count.
        applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), 0, W / 2, H / 2, 0, false));
    }

    private static void await(String what, BooleanSupplier state) throws InterruptedException
    {
        // Polls every 20 ms for up to 60 seconds, then fails with the name of what was awaited.
        long end = System.nanoTime() + 60_000_000_000L;
        while (!state.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            Thread.sleep(20);
        }
    }

    /** Waits until no frame has come for a second and a half: the image on screen is held. */
    private static void awaitHeld() throws InterruptedException
    {
        // One-element arrays let the lambda update its own state; seen starts at -1 so the first
        // poll always records the current count and time.
        int[] seen = {-1};
        long[] since = {0};
        await("the banner to hold its image", () -> {
            if (frames.size() != seen[0])
            {
                seen[0] = frames.size();
                since[0] = System.nanoTime();
            }
            return System.nanoTime() - since[0] > 1_500_000_000L;
        });
    }

    /** The centre colours of the full-size frames, one for each image shown. */
    private static List<Integer> shown()
    {
        List<Integer> shown = new ArrayList<>();
        // A zooming image adds one entry only when it reaches full size, so the list holds one
        // colour per image shown.
        for (Shot shot : frames)
            if (shot.natural())
                shown.add(shot.centre);
        return shown;
    }

    @Test
    public void showsEachImageGrowingInTurnOnTheBackground() throws Exception
    {
        images(RED, GREEN);
        // With image3 missing, the test expects the cycle to go back to red, so the magenta image4
        // is never shown.
        params.put("image4", png(MAGENTA));
        params.put("background", "cyan");
        run();
        await("the first image after the last", () -> shown().size() >= 3);
        assertEquals(asList(RED, GREEN, RED), shown().subList(0, 3));

        // The first frame is taken before any image shows: the test expects blue at (105, 7) and a
        // centre that is not red.
        Shot loading = frames.get(0);
        assertEquals(BLUE, loading.pixel(105, 7));
        assertFalse(loading.centre == RED);
        List<Rectangle> zoom = new ArrayList<>();
        for (Shot shot : frames.subList(1, frames.size()))
        {
            assertEquals(RED, shot.centre);
            // The corner keeps the colour set by background=cyan, which is 0x00ffff.
            assertEquals(0x00ffff, shot.pixel(W - 1, H - 1));
            zoom.add(shot.box);
            if (shot.natural())
                break;
        }
        // Ten growing frames plus the full-size one; the tenth is half size, 200 by 30, centred at
        // (300, 35).
        assertEquals(11, zoom.size());
        assertEquals(FIRST_ZOOM, zoom.get(0));
        assertEquals(new Rectangle(300, 35, 200, 30), zoom.get(9));
    }

    @Test
    public void zoomFalseDrawsEachImageAtFullSizeAtOnce() throws Exception
    {
        images(RED, GREEN);
        params.put("zoom", "false");
        run();
        await("both images", () -> shown().size() >= 2);
        // Skips the first frame, taken before any image loaded.
        for (Shot shot : frames.subList(1, frames.size()))
            assertTrue(shot.natural());
    }

    @Test
    public void shuffleShowsEveryImageOnceARoundInANewOrder() throws Exception
    {
        images(RED, GREEN, MAGENTA);
        params.put("shuffle", "true");
        run();
        // Waits for a later round of three that differs from the first, proving the order changes;
        // each full round must still hold all three colours.
        await("a round in another order", () -> {
            List<Integer> shown = shown();
            for (int i = 3; i + 3 <= shown.size(); i += 3)
                if (!shown.subList(i, i + 3).equals(shown.subList(0, 3)))
                    return true;
            return false;
        });
        List<Integer> shown = shown();
        for (int i = 0; i + 3 <= shown.size(); i += 3)
            assertEquals(new HashSet<>(asList(RED, GREEN, MAGENTA)), new HashSet<>(shown.subList(i, i + 3)));
    }

    @Test
    public void shuffleGivesEachIndexOnce() throws Exception
    {
        images(RED, GREEN, MAGENTA);
        open();
        Set<List<Integer>> orders = new HashSet<>();
        // 300 calls make missing any of the 3! = 6 orders very unlikely, while each call must hold
        // 0, 1 and 2 exactly once.
        for (int i = 0; i < 300; i++)
        {
            List<Integer> order = new ArrayList<>();
            for (int index : applet.shuffle())
                order.add(index);
            orders.add(order);
            assertEquals(new HashSet<>(asList(0, 1, 2)), new HashSet<>(order));
            assertEquals(3, order.size());
        }
        assertEquals(6, orders.size());
    }

    @Test
    public void oneKeepsTheFirstImage() throws Exception
    {
        images(RED, GREEN);
        params.put("one", "true");
        run();
        // Ten full-size frames, all red, show that the second image is never reached.
        await("the first image repainted", () -> shown().size() >= 10);
        for (Shot shot : frames.subList(1, frames.size()))
            assertEquals(RED, shot.centre);
    }

    @Test
    public void hoverShowsTheTextAndHoldsTheImage() throws Exception
    {
        images(RED);
        params.put("info", "Red");
        run();
        await("the image", () -> shown().size() >= 1);
        mouse(MouseEvent.MOUSE_ENTERED);
        assertEquals(asList("Red"), status);
        // While the mouse is inside, no new frames should arrive, and the last one kept must be
        // the full-size image.
        awaitHeld();
        assertTrue(frames.get(frames.size() - 1).natural());

        mouse(MouseEvent.MOUSE_EXITED);
        assertEquals(asList("Red", ""), status);
        int held = frames.size();
        // Leaving clears the status text and the banner must paint again.
        await("the banner to go on", () -> frames.size() > held);
    }

    @Test
    public void pauseableFalseGoesOnWhileTheMouseIsInside() throws Exception
    {
        images(RED);
        params.put("pauseable", "false");
        run();
        // Entering before any image shows, then two full-size frames still arrive.
        mouse(MouseEvent.MOUSE_ENTERED);
        await("two rounds with the mouse inside", () -> shown().size() >= 2);
    }

    @Test
    public void clickOpensTheLinkInTheTarget() throws Exception
    {
        images(RED);
        params.put("URL", "page.html");
        params.put("target", "_blank");
        params.put("pause", "1000");
        open();
        // A press before start and before any image shows opens nothing.
        mouse(MouseEvent.MOUSE_PRESSED);
        applet.start();
        await("the image", () -> shown().size() >= 1);
        assertEquals(asList(), documents);
        mouse(MouseEvent.MOUSE_PRESSED);
        // The link is resolved against the document base and opened in the given target.
        assertEquals(asList(new URL(dir.getRoot().toURI().toURL(), "page.html") + " _blank"), documents);
    }

    @Test
    public void perImageParametersWinOverSharedOnesAndNoLinkOpensNothing() throws Exception
    {
        images(RED, GREEN);
        // pause1=0 overrides pause=1000 for the first image only, so red passes quickly and green
        // is held.
        params.put("pause1", "0");
        params.put("pause", "1000");
        params.put("info2", "Green");
        params.put("info", "Any");
        params.put("URL2", "green.html");
        params.put("URL", "any.html");
        run();
        await("the second image", () -> shown().size() >= 2);
        awaitHeld();
        assertEquals(asList(RED, GREEN), shown());
        mouse(MouseEvent.MOUSE_ENTERED);
        mouse(MouseEvent.MOUSE_PRESSED);
        assertEquals(asList("Green"), status);
        // URL2 and info2 win over URL and info, and with no target parameter the link opens in
        // _self.
        assertEquals(asList(new URL(dir.getRoot().toURI().toURL(), "green.html") + " _self"), documents);
        close();

        params.clear();
        images(RED);
        params.put("pause", "1000");
        run();
        await("the image", () -> shown().size() >= 1);
        mouse(MouseEvent.MOUSE_PRESSED);
        // With no URL parameter, a press records no document.
        assertEquals(asList(), documents);
    }

    @Test
    public void everyFrameIsUnregisteredWithoutTheOptionFile() throws Exception
    {
        images(RED, GREEN);
        run();
        await("both images", () -> shown().size() >= 2);
        for (Shot shot : frames.subList(1, frames.size()))
            assertEquals(BLUE, shot.pixel(150, 50));
    }

    @Test
    public void anotherOrEmptyFirstLineLeavesTheBannerUnregistered() throws Exception
    {
        for (String option : asList("InMar\n", ""))
        {
            images(RED);
            // The option file holds either another first line or nothing; both runs must still
            // show blue at (150, 50).
            Files.write(new File(dir.getRoot(), "gboption.ini").toPath(), option.getBytes());
            run();
            await("the image", () -> shown().size() >= 1);
            assertEquals(BLUE, frames.get(frames.size() - 1).pixel(150, 50));
            close();
        }
    }

    @Test
    public void stopAndDestroyEndTheAnimationAndStartBeginsAgain() throws Exception
    {
        images(RED, GREEN);
        run();
        await("the second image", () -> shown().size() >= 2);
        applet.stop();
        // Once stop has taken effect, no frames arrive; the count marks where the restart begins.
        awaitHeld();
        int stopped = frames.size();
        applet.start();
        await("a new start", () -> frames.size() > stopped + 1);
        // Skips the first frame after the restart; the next must be the red first image at the
        // first zoom size, so start begins again from the beginning.
        assertEquals(RED, frames.get(stopped + 1).centre);
        assertEquals(FIRST_ZOOM, frames.get(stopped + 1).box);
        applet.destroy();
        // After destroy, painting must stop for the wait to end.
        awaitHeld();
    }
}
