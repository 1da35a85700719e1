/*
 * Adapts the Nokia FullCanvas to the CheekyCanvas contract the MIDlet drives: after init builds
 * the game object, start enables it, and painting, key presses and pausing are forwarded to it
 * only from then on. Each paint shows either the splash image or the game, drawn straight to the
 * screen or through a back buffer if the device does not double-buffer. The left and right soft
 * keys trigger up to two commands kept in fixed slots, and vibrate rescales intensity to the
 * device range before calling DeviceControl.
 */
package com.pelvoza.J2ME;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas based on the Nokia FullCanvas.
 */
public class NokiaFullCanvas extends FullCanvas implements CheekyCanvas {

    /**
     * Needed by init and by hideNotify; the canvas must be initialised before the system hides it.
     */
    public CheekyMIDlet midlet;

    /**
     * Built by init from the canvasGameClass property; every game-facing call goes through it.
     */
    private GameJ2ME gameCanvas;

    // Objects kept for back buffer
    private Image backBuffer; // standard back-buffer
    /**
     * Only set when isDoubleBuffered is false, which is how paint picks between its two paths.
     */
    private Graphics backBufferGraphics;

    // Splash image
    private Image currentImage; // The current image of the loading screen.

    // Flags
    private boolean gameStarted; // Game (canvas) started flag.

    // Vibration stuff

    protected final static int VIB_FREQ_NOKIA_TEST = 0;

    /**
     * Device intensity range. VIB_FREQ_NOKIA_TEST is what gets sent for VIB_STOP.
     */
    protected final static int VIB_FREQ_NOKIA_MIN = 1;

    /**
     * Mapped values run from VIB_FREQ_NOKIA_MIN to this maximum.
     */
    protected final static int VIB_FREQ_NOKIA_MAX = 100;

    // Commands
    private CommandListener commandListener;

    /**
     * Index 0 is reached with soft key 1 and index 1 with soft key 2.
     */
    private Command[] commands = new Command[2];

    public NokiaFullCanvas() {

        // Initialise the back-buffer if not double buffered.
        if ((this.isDoubleBuffered() == false)) {
            int width = this.getWidth();
            int height = this.getHeight();

            // Screen-sized offscreen image, painted with the background colour so the first copied
            // frame has a defined colour.
            backBuffer = Image.createImage(width, height);

            backBufferGraphics = backBuffer.getGraphics();

            backBufferGraphics.setColor(CheekyCanvas.BACKGROUND_COLOR);

            backBufferGraphics.fillRect(0, 0, width, height);

        }
    }

    public void init(CheekyMIDlet midlet, Display display) {

        this.midlet = midlet;

        Object object = null;

        // See if we have a defined soundbank to load, more can then be loaded via the sound manager
        object = this.midlet.createObjectFromParam("soundBankClass");

        if (object != null) {
            // Only a sound bank that was actually created is passed to the loader.
            this.midlet.m_loader.setSoundBank(object);

        }

        // Create the game
        gameCanvas = (GameJ2ME) this.midlet.createObjectFromParam("canvasGameClass");

        // The created object is cast to GameJ2ME, and the game receives this canvas.
        gameCanvas.init(midlet, this);
    }

    public void start() {
        gameCanvas.start();
        // The flag is raised only after the game has started.
        gameStarted = true;
    }

    public void pause() {
        // A pause before start is ignored, because no game is running yet.
        if (gameStarted) {
            gameCanvas.pause();
        }
    }

    public void destroy() {
        // Guarded so destroy works even when init never created the game.
        if (gameCanvas != null) {
            gameCanvas.destroy();
        }
    }

    public void paint(Graphics graphics) {
        if (backBufferGraphics != null) {
            draw(backBufferGraphics);
            // The offscreen frame is copied to the screen in a single drawImage.
            graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        } else {
            // Without a back buffer, the clip is widened to the full canvas before the game draws.
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());

            draw(graphics);
        }
    }

    /**
     * Paint or loading screen image
     * 
     * @param graphics The graphics of the current canvas.
     */
    private void draw(Graphics graphics) {
        // The splash image has priority, so the game is not painted while one is set.
        if (currentImage != null) {
            // Splash loaded from midlet so it can be streamed
            graphics.drawImage(currentImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);

        } else if (gameStarted) {
            gameCanvas.paint(graphics);
        }
    }

    public void paintScreen() {
        this.repaint();
        // Blocks until the requested paint has completed, giving the game a finished frame per
        // call.
        this.serviceRepaints();
    }

    protected void keyPressed(int keyCode) {
        // Until start, key presses are dropped entirely.
        if (gameStarted) {
            if (commandListener != null) {
                if (keyCode == FullCanvas.KEY_SOFTKEY1) {
                    if (commands[0] != null) {
                        // The listener gets the command and the key stops here; an empty slot lets
                        // the key reach the game.
                        commandListener.commandAction(commands[0], this);
                        return;
                    }
                } else if (keyCode == FullCanvas.KEY_SOFTKEY2) {
                    if (commands[1] != null) {
                        commandListener.commandAction(commands[1], this);
                        return;
                    }
                }
            }
            gameCanvas.keyPressed(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        if (gameStarted) {
            gameCanvas.keyReleased(keyCode);
        }
    }

    public int getGameAction(int keyCode) {
        int keyAction = super.getGameAction(keyCode);

        return keyAction;
    }

    protected void hideNotify() {
        // Routes through the MIDlet so that its pause handling also pauses this canvas.
        midlet.pauseApp();
    }

    /** {@inheritDoc} */
    public boolean vibrate(int intensity, long duration) {
        if (intensity == VIB_STOP) {
            // The stop request is sent as device intensity 0.
            intensity = VIB_FREQ_NOKIA_TEST;
        } else {
            // The clamp uses the interface range VIB_FREQ_TEST..VIB_FREQ_MAX; the device range is
            // VIB_FREQ_NOKIA_MIN..VIB_FREQ_NOKIA_MAX.
            if (intensity < VIB_FREQ_TEST) {
                intensity = VIB_FREQ_TEST;
            } else if (intensity > VIB_FREQ_MAX) {
                intensity = VIB_FREQ_MAX;
            }
            // Worked numbers: 25 gives 1 + (25 * 99) / 100 = 1 + 24 = 25, while 0 gives 1, so only
            // a stop request reaches 0.
            intensity = VIB_FREQ_NOKIA_MIN + (intensity * (VIB_FREQ_NOKIA_MAX - VIB_FREQ_NOKIA_MIN)) / VIB_FREQ_MAX;
        }

        try {
            DeviceControl.startVibra(intensity, duration);

            return true;

        } catch (IllegalStateException ise) {
            // Reports failure when DeviceControl throws IllegalStateException.
            return false;
        }
    }

    /** {@inheritDoc} */
    public void stopVibrate() {

        DeviceControl.stopVibra();
    }

    /** {@inheritDoc} */
    public void setCommandListener(CommandListener commandListener) {

        this.commandListener = commandListener;

    }

    /** {@inheritDoc} */
    public void addCommand(Command command) {

        int commandType = command.getCommandType();

        // An OK command takes slot 0 if it is free.
        if ((commandType == Command.OK) && (commands[0] == null)) {

            commands[0] = command;

        } else if (((commandType == Command.BACK) || (commandType == Command.CANCEL)
                || (commandType == Command.EXIT) || (commandType == Command.STOP))
                && (commands[1] == null)) {

            // BACK, CANCEL, EXIT and STOP prefer slot 1 while it is empty.
            commands[1] = command;
        } else {
            // Otherwise the first empty slot is used, and an already registered command leaves the
            // array unchanged; if both slots are full, the command is not stored.
            for (int i = 0; i < commands.length; i++) {
                if (commands[i] == null) {
                    commands[i] = command;

                    return;

                } else if (commands[i] == command) {
                    // Already exists
                    return;
                }
            }
        }

    }

    /** {@inheritDoc} */
    public void removeCommand(Command command) {

        for (int i = 0; i < commands.length; i++) {
            // Compares references, so every slot holding this command is emptied.
            if (commands[i] == command) {

                commands[i] = null;
            }
        }

    }

    /** {@inheritDoc} */
    public void setCurrentImage(Image image) {

        // Setting null makes draw show the game again once it has started.
        currentImage = image;
    }
}
