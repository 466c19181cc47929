/*
 * Rotates a list of images set by applet parameters. Each image grows from a small centred frame
 * to full size, is held for a while, and can open its own link when clicked. init reads the
 * parameters into arrays indexed by image number, and start reads the first line of gboption.ini
 * and launches run on a thread. run draws each frame into an off-screen image and calls repaint.
 * The thread and paint hand off through the drawn and drawable flags, and paint copies loadImage
 * into place, which the mouse handlers use to pick the text and link of the image on screen.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * The main class of the applet. Displays images with an option for different URL's
 */
public class gbanner extends Applet implements Runnable
{

    private String m_background = "white"; // the background color name
    /**
     * Applet size, taken once in init; all off-screen drawing and centring uses it, so later
     * resizes are not followed.
     */
    private Dimension d;
    private boolean running;        // are we animating?
    private Image[] images;           // the actual images of the applet
    /**
     * Index of the image most recently copied to the screen by paint; the mouse handlers index
     * info and locations with it, so it can lag loadImage while the next image is being built.
     */
    private int place;                // where to blit from in offImage
    private Image offImage;         // image to hold off-screen drawing
    private Graphics offGraphics;   // graphics context to hold off-screen drawing
    /**
     * Becomes true only when start reads the expected first line; while it is false, run draws the
     * overlay on every frame.
     */
    private boolean good;           // if this false banner is unregistered
    private URL[] locations;        // URL locations of the images
    private URL myInfo;             // URL location to check if good or not
    private String test_it = ""; // This is what is read from the info page
    private final String option = "InFeb";   // This is what test_it should equal to be a good banner
    private InputStream input;      // stream to gboption.ini
    private DataInputStream dataInput; // data from gboption.ini
    private Thread animate;         // thread running applet
    /**
     * run clears this while it redraws offImage and sets it again once the frame is complete, so
     * paint never copies a half-drawn buffer.
     */
    private boolean drawable;       // if true, can paint in offGraphics
    /**
     * paint sets this and run clears it after each frame; run waits on it so it never draws a new
     * frame before the previous one reached the screen.
     */
    private boolean drawn = true;   // Has the previous picture been painted or not
    private MediaTracker imageTracker; // To check if the image is loaded
    private int image_w;            // the intial width of the images
    private int image_h;            // the intial height of the images
    /**
     * This array and pause have length amount; index i holds the parameters of image i+1.
     */
    private String[] info;          // the infomation to be displayed about the current image
    private int[] pause;            // pause of each image
    private int amount;             // Number of images.
    private boolean zoom = true;         // zoom in the images
    private boolean shuffle;        // Shuffle the images
    private boolean pausable = true;    // When the mouse enters the applet, if it should paise or not
    private String m_target = "_self";  // The display TARGET.
    /**
     * Zero-based index of the image run is drawing: imageNo itself, or random[imageNo] when
     * shuffling.
     */
    private int loadImage;          // The current image being loaded.
    /**
     * Stays false until run has repainted the first frame, so hovering and clicking before then do
     * nothing.
     */
    private boolean displaying;     // Is an image being drawn.
    private boolean mouseInside;    // If the mouse is inside the applet.
    private boolean one;            // If only one image should be drawn
    private final String PARAM_imageN = "image"; // the parameter for the images
    private final String PARAM_background = "background"; // deals with the background
    private final String PARAM_URLN = "URL"; // deals with the URL loctions
    private final String PARAM_infoN = "info"; // informaiton about the image
    private final String PARAM_pauseN = "pause"; // determines how long to pause an image
    private final String PARAM_zoom = "zoom"; // zoom option
    private final String PARAM_shuffle = "shuffle"; // shuffle option
    private final String PARAM_target = "target"; // the target of the connections
    private final String PARAM_pausable = "pauseable"; // If when the mouse enters the applet should pause or not
    private final String PARAM_one = "one"; // If only one image should be shown.

    /**
     * Shows the text of the image last painted in the status bar, and sets mouseInside, which run
     * polls to hold the current image when pausable.
     */
    public boolean mouseEnter (Event event, int x, int y)
    {
        if (info[place] != null && displaying)
                getAppletContext().showStatus(info[place]);
        mouseInside = true;
        return true;
    }

    public void stop ()
    {
        // Clearing running ends the loops in run; animate is then nulled so the next start builds
        // a fresh thread, which begins again from the first image because run keeps its position
        // in locals.
        running = false;

        if (animate != null)
        {
            animate.stop();
            animate = null;
        }
    }

    public boolean mouseExit (Event event, int x, int y)
    {
        mouseInside = false;
        // Clears the status text that mouseEnter set.
        getAppletContext().showStatus("");
        return true;
    }

    public void paint (Graphics g)
    {
        if (drawable)
        {
            g.drawImage(offImage, 0, 0, this);
            // Copying loadImage here, rather than in run, keeps place on the image actually shown,
            // so the link and text follow what the user sees.
            place = loadImage;
        }
        // Set even when nothing was copied, so the wait at the top of the loop in run is released.
        drawn = true;
    }

    /**
     * Each row is parameter name, type and description; the numbered names stand for image1,
     * image2 and so on.
     */
    public String[][] getParameterInfo()
    {
        return new String[][]
        {
            {PARAM_imageN, "String", "line" + "N" + " where N is the line number"},
            {PARAM_background, "String", "Background color"},
            {PARAM_URLN, "String", PARAM_URLN + "N" + " where N is the URL for the image N."},
            {PARAM_target, "String", "Target of URL"},
            {PARAM_infoN, "String", PARAM_infoN + "N" + " where N is the infomation for the image N."},
            {PARAM_pauseN, "String", PARAM_pauseN + "N" + " where N is the pause time for the image N."},
            {PARAM_zoom, "String", "Zoom the images or not."},
            {PARAM_shuffle, "String", "Shuffle the images or not."},
            {PARAM_pausable, "String", "Pause the applet when the mouse is in it."},
            {PARAM_one, "String", "Display only one image. Good for use with shuffle to display one random image."}
        };
    }

    public void destroy()
    {
        // Same shutdown as stop: ends the loops in run and drops the thread.
        running = false;

        if (animate != null)
        {
            animate.stop();
            animate = null;
        }
    }

    /**
     * Returns a random order of 0..amount-1 by repeatedly picking one of the indices still in
     * queue and removing it, so no index repeats or is left out.
     */
    public int[] shuffle()
    {
        Vector queue = new Vector();
        int[] orderImage = new int[amount];

        // add the numbers of the vector
        for (int i = 0; i < amount; ++i)
            queue.addElement(new Integer(i));

        // then make a randon order of the numbers
        for (int i = 0; i < amount; ++i)
        {
            // Picks among the amount - i numbers left; with amount 3 the first pick is in 0..2,
            // the second in 0..1, and the last is forced.
            int nextInt = (int)(Math.random() * (amount - i));
            orderImage[i] = ((Integer) queue.elementAt(nextInt)).intValue();
            queue.removeElementAt(nextInt);
        }
        return orderImage;
    }
    public void update(Graphics g)
    {
        // Calls paint directly instead of the default update, which would first fill the applet
        // with its background and flicker between frames.
        paint(g);
    }

    public void start()
    {
        place = 0;

        // init normally creates the buffer already; this covers a start without one.
        if (offImage == null)
        {
            offImage = createImage (d.width,  d.height);
            offGraphics = offImage.getGraphics();
        }

        try
        {
            // gboption.ini is looked up beside the page that holds the applet.
            myInfo = new URL(getDocumentBase(), "gboption.ini");
        }
        catch (MalformedURLException e)
        {
            good = false;
        }

        if (myInfo != null)
        {
            try
            {
                input = myInfo.openStream();
                dataInput = new DataInputStream(input);
                // Only the first line is compared; a read failure or an empty file leaves good
                // false.
                test_it = dataInput.readLine();
                dataInput.close();
            }
            catch (IOException e)
            {
            }
        }

        if (option.equals(test_it))
            good = true;

        running = true;
        // Only one animation thread runs at a time; a start while one exists just sets running
        // again.
        if (animate == null)
        {
            animate = new Thread(this);
            animate.start();
        }

    }

    public String getAppletInfo()
    {
        return("Title: Pike's Banner\r\n" +
               "Author: Jordan Pike\r\n" +
               "E-mail: author@banner.example\r\n" +
               "Web: http://www.banner.example/\r\n" +
               "Copyright Jordan Pike 1998");
    }

    public boolean mouseDown(Event event, int x, int y)
    {
        // Opens the link of the image on screen in m_target; ignored before the first frame or
        // when that image has no link.
        if (locations[place] != null && displaying)
            getAppletContext().showDocument(locations[place],m_target);
        return true;
    }

    public void run()
    {
        // zoomStep divides the image size: 20 draws a twentieth-size frame and 1 draws full size.
        // A value of 20 after a frame also marks that the image is finished.
        int zoomStep = 20;
        int[] random = null;
        int imageNo = 0;

        if (shuffle)
            random = shuffle();

        if (!shuffle)
            loadImage = imageNo;

        // Placeholder shown while the first image loads.
        setMyColor(offGraphics, "blue");
        offGraphics.fillRect(0, 5, 110, 20);
        setMyColor(offGraphics, "yellow");
        offGraphics.drawString("Loading Image", 5, 20);
        drawable = true;
        repaint();

        try
        {
            Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
        }

        Thread.yield();
        images = new Image[amount];

        // Each pass draws one frame: either a zoom step of the current image, or its full-size
        // frame followed by the hold and the move to the next image.
        while (running)
        {
            // wait for the image to be displayed
            while (!drawn)
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                }
            }
            // Picks the image index for this pass from the shuffled order or from imageNo
            // directly; loadImage takes it only once drawable is cleared, so a paint while the
            // image loads still copies the index of the frame it shows.
            int nextImage = 0;
            if (shuffle)
                nextImage = random[imageNo];

            if (!shuffle)
                nextImage = imageNo;

            // The file name comes from parameter image(nextImage+1), relative to the document
            // base. getImage and waitForID run on every frame of the zoom, each time waiting until
            // the image is loaded so its width and height are known.
            images[nextImage] = getImage(getDocumentBase(),
                                         getParameter(PARAM_imageN + Integer.toString(nextImage + 1)));

            imageTracker = new MediaTracker(this);
            imageTracker.addImage(images[nextImage], 0);

            try
            {
                imageTracker.waitForID(0);
            }
            catch (InterruptedException e)
            {
            }

            drawn = false;
            drawable = false;
            loadImage = nextImage;

            // With zoom off every pass draws full size, and the step update below turns 1 into 20,
            // so each pass finishes the image.
            if (!zoom)
                zoomStep = 1;

            image_w = images[loadImage].getWidth(this);
            image_h = images[loadImage].getHeight(this);
            // Example: a 400x60 image at zoomStep 20 gives 20x3; in a 468x60 applet blit_x = 234 -
            // 10 = 224 and blit_y = 30 - 1 = 29, so the small frame is centred.
            int x = (image_w/zoomStep);
            int y = (image_h/zoomStep);
            int blit_x = (d.width/2) - (x/2);
            int blit_y = (d.height/2) - (y/2);

            // Clearing with the background first removes the larger earlier frame or the previous
            // image.
            setMyColor(offGraphics, m_background);
            offGraphics.fillRect(0, 0, d.width, d.height);

            // Scaled draw for zoom steps, natural size for the final frame; the full frame is also
            // centred and is clipped if it is larger than the applet.
            if (zoomStep != 1)
                offGraphics.drawImage(images[loadImage], blit_x, blit_y, x, y, this);
            else
            if (zoomStep == 1)
                offGraphics.drawImage(images[loadImage], blit_x, blit_y, this);

            // Lines of code  I used to check if applet is good or not.
            if (!good)
            {
                // This overlay covers the top-left of every frame while good is false.
                setMyColor(offGraphics, "blue");
                offGraphics.fillRect(0, 5, 200, 100);
                setMyColor(offGraphics, "yellow");
                offGraphics.drawString("UNREGISTERED VERSION!!!", 5, 25);
                offGraphics.drawString("Please Register this applet.", 5, 50);
                offGraphics.drawString("Registration is only $5.", 5, 80);
            }
            drawable = true;

            try
            {
                // The 50 ms sleep sets the pace of the zoom.
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
            }

            // Step trace: 20, 18, ..., 2 shrink by two each frame; 2 becomes 0 and is raised to 1
            // for the full-size frame; after that frame 1 becomes 20, which ends the image. That
            // gives ten scaled frames and then one full frame.
            if (zoomStep > 1)
                zoomStep = zoomStep - 2;

            if (zoomStep <= 0)
                zoomStep = 1;
            else
            if (zoomStep == 1)
                zoomStep = 20;

            repaint();
            // From here on the mouse handlers react to the image shown.
            displaying = true;

            if (zoomStep == 20)
            {
                // Pause values are seconds, so a pause of 3 sleeps 3000 ms; zero or unset adds no
                // extra hold.
                if (pause[loadImage] > 0)
                {
                    try
                    {
                        Thread.sleep(pause[loadImage] * 1000);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }

                // While pausable and the mouse is inside, the image stays up, checked every 100
                // ms.
                while(pausable && mouseInside)
                {
                     try
                    {
                        Thread.sleep(100);  // rest
                    }
                    catch (InterruptedException e)
                    {
                    }
                }

                // In one mode this loop never exits while running, so only the first chosen image
                // is shown (a random one when shuffling), repainted every 100 ms until stop or
                // destroy.
                while(one && running)
                {
                    drawable = true;
                    repaint();

                    try
                    {
                        Thread.sleep(100);  // rest
                    }
                    catch (InterruptedException e)
                    {
                    }
                }

                imageNo++;

                // After the last image, wrap to the first and draw a new order, so each round of
                // shuffling differs.
                if (imageNo == images.length)
                {
                    imageNo = 0;
                    if (shuffle)
                        random = shuffle();
                }

            }
            Thread.yield();
        }
    }

    public void init()
    {
        // Images are counted from image1 upward until the first missing number, so a gap ends the
        // count: image1, image2 and image4 give amount 2.
        int i = 1;
        String imageParam = getParameter(PARAM_imageN + Integer.toString(i));
        while (imageParam != null)
        {
            ++amount;
            ++i;
            imageParam = getParameter(PARAM_imageN + Integer.toString(i));
        }

        locations = new URL[amount];

        for (i = 0; i < amount; i++)
        {
            String URLInfo;
            // A per-image URLn takes priority; otherwise the shared URL parameter applies to that
            // image. A malformed value leaves the link null, so a click does nothing.
            URLInfo = getParameter(PARAM_URLN + Integer.toString(i + 1));
            if (URLInfo != null)
            {
                try
                {
                    locations[i] = new URL(getDocumentBase(), URLInfo);
                }
                catch (MalformedURLException e)
                {
                }
            }
            else
            {
                URLInfo = getParameter(PARAM_URLN);
                try
                {
                    locations[i] = new URL(getDocumentBase(), URLInfo);
                }
                catch (MalformedURLException e)
                {
                }
            }
        }
        String targetParam = getParameter(PARAM_target);
        // An empty or absent target keeps _self.
        if (targetParam != null && !targetParam.equals(""))
            m_target = targetParam;

        info = new String[amount];
        for (i = 0; i < amount; i++)
        {
            // Per-image text, falling back to the shared info parameter; both absent leaves null
            // and no status text.
            info[i] = getParameter(PARAM_infoN + Integer.toString(i + 1));
            if (info[i] == null)
                info[i] = getParameter(PARAM_infoN);
        }

        pause = new int[amount];
        for (i = 0; i < amount; i++)
        {
            String pauseParam;
            // Pauses are parsed as whole numbers; a per-image value takes priority over the shared
            // one, and neither, or a value that is not a whole number, leaves 0.
            pauseParam = getParameter(PARAM_pauseN + Integer.toString(i + 1));
            if (pauseParam != null && !pauseParam.equals(""))
            {
                try
                {
                    pause[i] = Integer.parseInt(pauseParam);
                }
                catch (NumberFormatException e)
                {
                }
            }
            else
            {
                pauseParam = getParameter(PARAM_pauseN);
                if (pauseParam != null && !pauseParam.equals(""))
                {
                    try
                    {
                        pause[i] = Integer.parseInt(pauseParam);
                    }
                    catch (NumberFormatException e)
                    {
                    }
                }
            }
        }

        String bgParam = getParameter(PARAM_background);
        // The name must match one in setMyColor to change the fill colour.
        if (bgParam != null)
            m_background = bgParam;

        String zoomParam = getParameter(PARAM_zoom);
        // zoom and pauseable stay on unless set to "false", and shuffle and one stay off unless
        // set to "true"; case is ignored.
        if (zoomParam != null && zoomParam.equalsIgnoreCase("false"))
            zoom = false;

        String pausableParam = getParameter(PARAM_pausable);
        if (pausableParam != null && pausableParam.equalsIgnoreCase("false"))
            pausable = false;

        String shuffleParam = getParameter(PARAM_shuffle);
        if (shuffleParam != null && shuffleParam.equalsIgnoreCase("true"))
            shuffle = true;

        String oneParam = getParameter(PARAM_one);
        if (oneParam != null && oneParam.equalsIgnoreCase("true"))
            one = true;

        d = size();
        place = 0;
        offImage = createImage(d.width, d.height);
        offGraphics = offImage.getGraphics();
        resize(d.width, d.height);
    }

    /**
     * Matches the name exactly and case-sensitively against a fixed list; any other name leaves
     * the colour unchanged, so an unknown background keeps whatever colour was set last.
     */
    public void setMyColor(Graphics workGraph, String color)
    {
        if (color.equals("white"))
            workGraph.setColor(Color.white);

        else
            if (color.equals("black"))
                workGraph.setColor(Color.black);

        else
            if (color.equals("light gray"))
                workGraph.setColor(Color.lightGray);

        else
            if (color.equals("gray"))
                workGraph.setColor(Color.gray);

        else
            if (color.equals("dark gray"))
                workGraph.setColor(Color.darkGray);

        else
            if (color.equals("red"))
                workGraph.setColor(Color.red);

        else
            if (color.equals("pink"))
                workGraph.setColor(Color.pink);

        else
            if (color.equals("orange"))
                workGraph.setColor(Color.orange);

        else
            if (color.equals("yellow"))
                workGraph.setColor(Color.yellow);

        else
            if (color.equals("green"))
                workGraph.setColor(Color.green);

        else
            if (color.equals("magenta"))
                workGraph.setColor(Color.magenta);

        else
            if (color.equals("cyan"))
                workGraph.setColor(Color.cyan);
        else
            if (color.equals("blue"))
                workGraph.setColor(Color.blue);
    }
}
