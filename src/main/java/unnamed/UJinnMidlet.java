package unnamed;

import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import uievolution.player.midp2.PlayerApp;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Class UJinnMidlet manages lifecycle events of UJinn, the MIDlet. It interacts with platform events such as
 * keypresses and provides access to platform-specific functionality.
 */
public class UJinnMidlet extends PlayerApp implements CommandListener, Runnable {
    /**
     * Display of the MIDlet.
     */
    public Display display;
    /**
     * URL is the address of the starting script.
     */
    public String url;
    /**
     * CacheLength.
     */
    public int cacheLength;
    /**
     * Controller parses and runs UJinn.
     */
    public ScriptInterpreter controller;
    /**
     * Canvas represented by the UJinn MIDlet.
     */
    public FullCn canvas;
    /**
     * Height is the fixed height of the MIDlet drawing area, if it is positive.
     */
    public int fixedHeight;
    /**
     * IsColor is true if the display supports color output.
     */
    public boolean isColor;
    /**
     * ColorDepth is the number of bits of color depth of the display.
     */
    public int colorDepth;
    /**
     * HasPointerEvents is true if the display accepts pointer events.
     */
    public boolean hasPointerEvents;
    /**
     * CanvasWidth is the width of the drawing area in pixels.
     */
    public int canvasWidth;
    /**
     * CanvasHeight is the height of the drawing area in pixels.
     */
    public int canvasHeight;
    /**
     * DevCaps contains the input parameters from which queryParams is created.
     */
    public String devCaps;
    /**
     * QueryParams contains parameters in the convention of a URL's query portion.
     */
    public String queryParams;

    // Platform identification:

    private static final String platformInfo;

    private String buildInfo;
    /**
     * Set once from the platform ID prefix; only getFontHeight reads it.
     */
    private static final boolean isNokia;

    // Input:

    private int f1KeyCode;
    /**
     * Locale of the platform with '-' as separator, or "en" if the platform does not tell.
     */
    public static final String locale;
    /**
     * KeyHeld is true from a forwarded key press until the key is released or a text box command
     * arrives.
     */
    public boolean keyHeld;
    /**
     * KeyNameToCode maps all names of standard game keys to their key codes.
     */
    private static final Hashtable keyNameToCode;
    /**
     * CodeToKeyIndex maps key codes of standard game keys to their indices.
     */
    private static final Hashtable codeToKeyIndex;
    /**
     * KeyNames matches the symbolic names to the key indices.
     */
    private static final String[] keyNames;
    /**
     * KeyCodes matches the key indices to their key codes.
     */
    private static final int[] keyCodes;

    // Database:

    /**
     * SoftKeys maps the soft keys to their highlighted commands.
     */
    private Command[] softKeys;
    /**
     * RecordCache maps names of acquired stored records & inet documents to their data bytes.
     */
    private Hashtable recordCache;
    /**
     * RecordKeys is the index of least recently used record and inet document names.
     */
    private Vector recordKeys;
    /**
     * MaxDataSize is the maximum number of stored data bytes.
     */
    int maxDataSize;
    /**
     * CacheLoaded is true once the cache index has been loaded from storage.
     */
    private boolean cacheLoaded;
    /**
     * CacheBytes is the total size of cached items in bytes.
     */
    private int cacheBytes;
    /**
     * Default font size.
     */
    public int fontSizeMode;
    /**
     * Counts the first calls of startApp(); zero before startApp() is called for the first time. While zero,
     * startApp() begins the initialization of the application.
     */
    public static int startCount;
    // Marker at the start of the cache index record.
    private static final int CACHE_INDEX_MAGIC = 0x53507632;
    // Integrity check values, compared against GuardTable.guards
    public static int integrityCheck8 = 0x4c68; //8
    /**
     * Each method returns early with 0, false or null when the field it reads differs from its
     * GuardTable.guards entry.
     */
    public static int integrityCheck9 = 0x7bcc; //9
    public static int integrityCheck10 = 0x78a2; //10
    public static int integrityCheck11 = 0xdf9f; //11
    public static int integrityCheck12 = 0xe181; //12
    public static int integrityCheck13 = 0xc310; //13

    /**
     * This is used to initialize key and platform data.
     */
    static {
        startCount=0;
        // Initialize platform data:
        String id = System.getProperty("microedition.platform");
        // With no platform property the ID starts with "j2me", and configuration and profiles are
        // appended only when present.
        id = id != null ? id : "j2me";
        String config = System.getProperty("microedition.configuration");
        if (config != null) {
            id = id + "," + config;
        }
        String profiles = System.getProperty("microedition.profiles");
        if (profiles != null) {
            id = id + "," + profiles;
        }
        platformInfo = id;

        // For close observation of specific platforms:
        isNokia = id.startsWith("Nokia");

        String localeProperty = System.getProperty("microedition.locale");
        // For example, "en_US" becomes "en-US".
        locale = localeProperty != null ? localeProperty.replace('_', '-') : "en";

        // Initialize keys:
        keyNameToCode = new Hashtable();
        codeToKeyIndex = new Hashtable();
        keyNames = new String[]{"F1", "F2", "FIRE", "LEFT", "RIGHT", "UP", "DOWN", "GAME_A", "GAME_B", "GAME_C",
                "GAME_D", "POUND", "STAR", "SPACE", "UNLOAD"};
        // Game action codes for the game keys, character codes for POUND, STAR and SPACE:
        keyCodes = new int[]{-101, -102, Canvas.FIRE, Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN, Canvas.GAME_A,
                Canvas.GAME_B, Canvas.GAME_C, Canvas.GAME_D, Canvas.KEY_POUND, Canvas.KEY_STAR, 32, -300};
        // keyNames and keyCodes are parallel arrays that must keep the same length and order. A
        // repeated code would map to the later index.
        for (int i = 0; i < keyNames.length; i++) {
            keyNameToCode.put(keyNames[i], new Integer(keyCodes[i]));
            codeToKeyIndex.put(new Integer(keyCodes[i]), new Integer(i));
        }
    }

    /**
     * Retrieves an integer MIDlet property, or returns the default if the property is unspecified.
     *
     * @param name         Name of the property.
     * @param defaultValue Default value, returned if the property is unspecified.
     * @return Property value or default.
     */
    public int getIntProperty(String name, int defaultValue) {
        if( integrityCheck9 != GuardTable.guards[9] ) return 0;
        String value = getAppProperty(name);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                System.err.println(e);
            }
        }
        return defaultValue;
    }

    /**
     * Retrieves a String MIDlet property, or returns the default if the property is unspecified.
     *
     * @param name         Name of the property.
     * @param defaultValue Default value, returned if the property is unspecified.
     * @return Property value or default.
     */
    public String getStringProperty(String name, String defaultValue) {
        if( integrityCheck11 != GuardTable.guards[11] ) return null;
        String value = getAppProperty(name);
        return value != null ? value : defaultValue;
    }

    /**
     * Begins initialization on the first call, starts or resumes the canvas afterwards.
     */
    public void startApp() {
        // The first call only hands control to GuardTable.begin. Every later call, such as after a
        // pause, goes to startCanvas.
        if(startCount == 0){
            new GuardTable(this).begin();
            startCount ++ ;
        } else {
            startCanvas();
        }
    }

    /**
     * Creates the Canvas UJinn displays.
     *
     * @return Created Canvas object.
     */
    public FullCn createCanvas() {
        if( integrityCheck12 != GuardTable.guards[12] ) return null;
        return new FullScreenView(this);
    }

    /**
     * Signals UJinn to pause.
     */
    public void pauseApp() {
        if( integrityCheck13 != GuardTable.guards[13] ) return;
        if (controller != null) {
            controller.pause();
        }
    }

    /**
     * Signals UJinn to terminate.
     *
     * @param unconditional Not used.
     */
    public void destroyApp(boolean unconditional) {
        if( integrityCheck12 != GuardTable.guards[12] ) return;
        if (controller != null) {
            controller.shutdownImmediate();
        }
    }

    /**
     * Saves the cache and terminates UJinn.
     */
    public void quit() {
        if( integrityCheck9 != GuardTable.guards[9] ) return;
        // The cache is written back before termination. destroyApp only shuts the controller down.
        flushCache();
        notifyDestroyed();
    }

    /**
     * Runs the controller's queue processing.
     */
    public final void run() {
        if( integrityCheck11 != GuardTable.guards[11] ) return;
        controller.processQueue();
    }

    /**
     * Requests repainting of the specified screen region and waits for the repaint to occur.
     *
     * @param x      Left edge.
     * @param y      Top edge.
     * @param width  Horizontal extent.
     * @param height Vertical extent.
     */
    public void repaintRegion(int x, int y, int width, int height) {
        if( integrityCheck10 != GuardTable.guards[10] ) return;
        canvas.repaint(x, y, width, height);
        // Returns only after the pending repaint has been serviced.
        canvas.serviceRepaints();
    }

    /**
     * Receives an error message; this implementation ignores it.
     *
     * @param msg Message to log.
     * @param t   Exception to log, or null.
     */
    public final void logError(String msg, Throwable t) {
        if( integrityCheck9 != GuardTable.guards[9] ) return;
    }

    /**
     * Classifies an event code.
     *
     * @param pk Event code.
     * @return True for the codes handled here, otherwise as decided by the interpreter.
     */
    public boolean isGameKey(int pk) {
        if( integrityCheck9 != GuardTable.guards[9] ) return false;
        switch (pk) {
            case 1:
            case 2:
            case 7:
            case 23:
            case 26:
            case 27:
                return true;

            default:
                return ScriptInterpreter.isDataEvent(pk);
        }
    }

    /**
     * Signals whether a feature is available.
     *
     * @param feature 0 for color output, 1 for pointer events, 3 for text boxes.
     * @return True if the feature is available.
     */
    public boolean hasFeature(int feature) {
        if( integrityCheck9 != GuardTable.guards[9] ) return false;
        switch (feature) {
            case 0:
                return isColor;

            // Text boxes are always reported as available.
            case 3:
                return true;

            case 1:
                return hasPointerEvents;

            default:
                return false;
        }
    }

    /**
     * Retrieves size and color depth information.
     *
     * @param feature 0 for the width, 1 for the height, 2 for the color depth, 7 for the count of soft keys.
     * @return Size in pixels, color depth in bits, or count of soft keys as appropriate;
     * zero if no such capability exists.
     */
    public int getCanvasInfo(int feature) {
        if( integrityCheck10 != GuardTable.guards[10] ) return 0;
        switch (feature) {
            case 0:
                return canvasWidth;

            case 1:
                return canvasHeight;

            case 2:
                return colorDepth;

            case 7:
                // Always 2 once initialize has run.
                return softKeys.length;

            default:
                return 0;
        }
    }

    /**
     * Retrieves runtime environment info.
     *
     * @param item 0 for the locale, 1 for the image formats, 100 for the platform and build information.
     * @return String with the requested information; an empty string for unknown items.
     */
    public String getInfoString(int item) {
        if( integrityCheck12 != GuardTable.guards[12] ) return null;
        switch (item) {
            case 0:
                return locale;

            case 1:
                return "png";

            case 100:
                // Build information is appended only when it is non-empty.
                return buildInfo.length() > 0 ? platformInfo + "," + buildInfo : platformInfo;

            default:
                return "";
        }
    }

    /**
     * Retrieves the width of a text string.
     *
     * @param text           String to measure.
     * @param typefaces      Face selector.
     * @param styles         Style bits: 1 bold, 2 italic, 4 underlined.
     * @param sizeMagnitudes 1 small, 2 large, 0 for the default size.
     * @return Width of text string as rendered in the specified style, in pixels.
     */
    public final int measureText(String text, int typefaces, int styles, int sizeMagnitudes) {
        if( integrityCheck12 != GuardTable.guards[12] ) return 0;
        // Size 0 takes the configured default size. If that is also 0 and face and styles are 0,
        // createFont returns the default font.
        if (sizeMagnitudes == 0) {
            sizeMagnitudes = fontSizeMode;
        }
        return createFont(typefaces, styles, sizeMagnitudes).stringWidth(text);
    }

    /**
     * Retrieves the height of a font.
     *
     * @param typefaces      Face selector.
     * @param styles         Style bits: 1 bold, 2 italic, 4 underlined.
     * @param sizeMagnitudes 1 small, 2 large, 0 for the default size.
     * @return Height of a font in which text is rendered in the specified style, in pixels.
     */
    public final int getFontHeightForStyle(int typefaces, int styles, int sizeMagnitudes) {
        if( integrityCheck12 != GuardTable.guards[12] ) return 0;
        if (sizeMagnitudes == 0) {
            sizeMagnitudes = fontSizeMode;
        }
        return getFontHeight(createFont(typefaces, styles, sizeMagnitudes));
    }

    /**
     * Obtains the height of a font; on Nokia platforms small fonts with a large descent are reduced by two pixels.
     *
     * @param font Font.
     * @return Height of a line in the font, in pixels.
     */
    public static final int getFontHeight(Font font) {
        if( integrityCheck12 != GuardTable.guards[12] ) return 0;
        int size = font.getHeight();
        // On Nokia platforms, a font under 19 px whose height exceeds its baseline position by 5
        // or more loses 2 px. For example, height 16 with baseline 11 gives 14.
        if (isNokia && size < 19) {
            int baselinePosition = font.getBaselinePosition();
            if (size - baselinePosition >= 5) {
                size -= 2;
            }
        }
        return size;
    }

    /**
     * Retrieves the height of text string with wrapping applied.
     *
     * @param text           String to measure.
     * @param width          Maximum line width, in pixels.
     * @param typefaces      Face selector.
     * @param styles         Style bits: 1 bold, 2 italic, 4 underlined.
     * @param sizeMagnitudes 1 small, 2 large, 0 for the default size.
     * @return Height of the wrapped text, in pixels.
     */
    public final int getWrappedTextHeight(String text, int width, int typefaces, int styles, int sizeMagnitudes) {
        if( integrityCheck9 != GuardTable.guards[9] ) return 0;
        if (sizeMagnitudes == 0) {
            sizeMagnitudes = fontSizeMode;
        }
        Font font = createFont(typefaces, styles, sizeMagnitudes);
        // Integer.MAX_VALUE lifts the height limit so the full wrapped height is measured.
        return wrapText(text, width, Integer.MAX_VALUE, font, getFontHeight(font), null);
    }

    /**
     * Wraps a stored string to a given width.
     *
     * @param text         Text to wrap.
     * @param width        Maximum line width, in pixels.
     * @param height       Maximum height, in pixels.
     * @param font         Font in which the text is rendered.
     * @param lineHeight   Height of a line.
     * @param segmentStore Vector to receive text segments, or null.
     * @return Height of the wrapped lines, in pixels.
     */
    public static final int wrapText(String text, int width, int height, Font font, int lineHeight,
                                     Vector segmentStore) {
        if( integrityCheck11 != GuardTable.guards[11] ) return 0;
        int finished = 0;
        int y = 0;
        int newLine = -1;
        int count = text.length();
        // Worked example: "ab cdef", width 40, 10 px per character. The first line overflows at
        // 'd' (index 4) and backs up to the space at 2, storing "ab". Leading spaces are skipped
        // to 3, then "cdef" fits exactly at 40 px. The result is two lines, 2 * lineHeight.
        while (finished < count) {
            // A line that would pass the height limit is not started, so the returned height never
            // exceeds height.
            if (y + lineHeight > height) {
                break;
            }
            // The position of the next line feed is reused until wrapping has passed it.
            if (newLine < finished) {
                newLine = text.indexOf('\n', finished);
                if (newLine == -1) {
                    newLine = count;
                }
            }
            int end = finished;
            int lineWidth = 0;
            // On overflow, end is the first character that does not fit and is excluded from the
            // line.
            for (; end < newLine; end++) {
                lineWidth += font.charWidth(text.charAt(end));
                if (lineWidth > width) {
                    break;
                }
            }
            // When not even one character fits the width, wrapping stops here and the rest of the
            // text is dropped.
            if (end == finished && end != newLine) {
                return y;  // Not even one character fits.
            }
            if (end < newLine) {
                // Break at the last space of the line:
                for (int breakIndex = end; breakIndex > finished; breakIndex--) {
                    if (text.charAt(breakIndex) == ' ') {
                        end = breakIndex;
                        break;
                    }
                }
            }
            if (segmentStore != null) {
                segmentStore.addElement(text.substring(finished, end));
            }
            // Skip the line feed and the leading spaces of the next line:
            finished = end;
            // Only one line feed is consumed per line. Two consecutive line feeds give an empty
            // segment and one blank line of height.
            if (finished == newLine) {
                finished++;
            }
            // Spaces at the start of a wrapped or new line are dropped, but spaces at the very
            // start of the text are kept.
            for (; finished < count; finished++) {
                if (text.charAt(finished) != ' ') {
                    break;
                }
            }
            y += lineHeight;
        }
        return y;
    }

    /**
     * Creates a font.
     *
     * @param typefaces      Face selector; the system face is always used.
     * @param styles         Style bits: 1 bold, 2 italic, 4 underlined.
     * @param sizeMagnitudes 1 small, 2 large, other values medium.
     * @return Font object specified by the parameters.
     */
    public static final Font createFont(int typefaces, int styles, int sizeMagnitudes) {
        if( integrityCheck13 != GuardTable.guards[13] ) return null;
        // Only when all three values are zero is the default font returned. Otherwise the system
        // face is always used and typefaces is ignored.
        if (typefaces == 0 && styles == 0 && sizeMagnitudes == 0) {
            return Font.getDefaultFont();
        }
        int face, style, size;

        face = Font.FACE_SYSTEM;
        style = 0;
        if ((styles & 1) != 0) {
            style |= Font.STYLE_BOLD;
        }
        if ((styles & 2) != 0) {
            style |= Font.STYLE_ITALIC;
        }
        if ((styles & 4) != 0) {
            style |= Font.STYLE_UNDERLINED;
        }
        if (sizeMagnitudes == 1) {
            size = Font.SIZE_SMALL;
        } else if (sizeMagnitudes == 2) {
            size = Font.SIZE_LARGE;
        } else {
            size = Font.SIZE_MEDIUM;
        }
        return Font.getFont(face, style, size);
    }

    /**
     * Retrieves the symbolic name of a platform key.
     *
     * @param pk Platform key.
     * @return The name of a standard key, otherwise the key code as a character.
     */
    public static final String keyName(int pk) {
        if( integrityCheck8 != GuardTable.guards[8] ) return null;
        Integer keyIndex = (Integer)codeToKeyIndex.get(new Integer(pk));
        String name;
        if (keyIndex != null) {
            name = keyNames[keyIndex.intValue()];
        } else {
            // Codes outside the table are returned as a one-character string; keyCode reverses
            // this.
            name = String.valueOf((char) pk);
        }
        return name;
    }

    /**
     * Obtains the platform key code for a symbolic name.
     *
     * @param name Key's name.
     * @return Platform code for the key.
     */
    public final int keyCode(String name) {
        if( integrityCheck13 != GuardTable.guards[13] ) return 0;
        // A single-character name yields its character code, so "#" gives 35, the same as POUND.
        // An unknown longer name gives -1.
        if (name.length() == 1) {
            return name.charAt(0);
        } else {
            Object code = keyNameToCode.get(name);
            return code != null ? ((Integer) code).intValue() : -1;
        }
    }

    /**
     * Sets the color.
     *
     * @param g     Graphics object.
     * @param color Color to use in drawing operations.
     */
    public static final void setColor(Graphics g, int color) {
        if( integrityCheck11 != GuardTable.guards[11] ) return;
        g.setColor(color);
    }

    /**
     * PaintRegion draws the layers belonging to a dynamically updated region.
     *
     * @param g      Graphics object passed to paint, or created in response to an invalidation.
     * @param x      Left edge of damaged rectangle.
     * @param y      Top edge of damaged rectangle.
     * @param width  Horizontal extent of damaged rectangle.
     * @param height Vertical extent of damaged rectangle.
     */
    public final void paintRegion(Graphics g, int x, int y, int width, int height) {
        if( integrityCheck11 != GuardTable.guards[11] ) return;
        // The clip must be set before the layers paint, so drawing is limited to the damaged
        // rectangle.
        g.setClip(x, y, width, height);
        controller.notifyLayers(g);
    }

    /**
     * Paints the UJinn document.
     */
    public void paint(Graphics g) {
        if( integrityCheck13 != GuardTable.guards[13] ) return;
        try {
            // Painting holds the controller lock, so it does not run while other code holding that
            // lock changes layers. Errors are reported rather than thrown.
            synchronized (controller) {
                paintRegion(g, 0, 0, canvasWidth, canvasHeight);
            }
        } catch (Throwable t) {

            controller.reportError("Paint Error", t);
        }
    }

    /**
     * Invoked when a key is pressed.
     *
     * @param pk Device-dependent key code identifier.
     */
    public final void keyPressed(int pk) {
        if( integrityCheck10 != GuardTable.guards[10] ) return;
        int key = pk;
        if (pk < 0) {
            // Negative codes are device-specific and are mapped to game actions. A key with no
            // game action gives 0 and is dropped, while positive character codes pass unchanged.
            key = canvas.getGameAction(pk);
        }
        if (key != 0) {
            controller.dispatchSelect(key);
        }
    }

    /**
     * Invoked right after keyPressed for each key press.
     *
     * @param pk Device-dependent key code identifier.
     */
    public final void keyReleased(int pk) {
        if( integrityCheck9 != GuardTable.guards[9] ) return;
        int key = pk;
        if (pk < 0) {
            key = canvas.getGameAction(pk);
        }
        // Report the configured F1 key code as F1:
        if (f1KeyCode != 0 && pk == f1KeyCode) {
            // -101 is the code that keyCodes assigns to F1, so the configured key reports as F1.
            key = -101;
        }
        if (key != 0) {
            controller.dispatchKey(key);
        }
    }

    /**
     * Invoked when the platform reports a key release.
     *
     * @param pk Device-dependent key code identifier.
     */
    public final void keyRepeated(int pk) {
        if( integrityCheck8 != GuardTable.guards[8] ) return;
        int key = pk;
        if (pk < 0) {
            key = canvas.getGameAction(pk);
        }
        if (key != 0) {
            controller.dispatchCancel(key);
        }
    }

    /**
     * Handles a pointer click.
     */
    public final void pointerInput(int x, int y) {
        if( integrityCheck11 != GuardTable.guards[11] ) return;
        controller.dispatchPointer(x, y);
    }

    /**
     * Gets a platform command action.
     */
    public final void commandAction(Command c, Displayable d) {
        if( integrityCheck8 != GuardTable.guards[8] ) return;
        // BACK commands report F1 (-101) and all others F2 (-102). Soft key 0 is the BACK command,
        // so the left soft key reports as F1.
        int key = -102;
        if (c.getCommandType() == Command.BACK) {
            key = -101;
        }
        if (d == canvas) {
            controller.queueKey(key);
        } else {
            // Any displayable other than the canvas is taken to be the TextBox from showTextBox,
            // since that is the only other screen using this listener.
            controller.queueStringEvent(key, ((TextBox) d).getString());
            keyHeld = false;
        }
    }

    /**
     * Changes the soft key labels.
     *
     * @param names Terms to display for soft keys; left command first.
     */
    public final void setSoftKeys(String[] names) {
        if( integrityCheck11 != GuardTable.guards[11] ) return;
        // names must hold at least two entries. A null entry removes that soft key, and the old
        // command is removed before the new one is added.
        int count = softKeys.length;
        for (int i = 0; i < count; i++) {
            String name = names[i];
            Command oldCmd = softKeys[i];
            Command newCmd = name == null ? null : i == 0 ? new Command(name, Command.BACK, 2)
                    : new Command(name, Command.SCREEN, 3);
            softKeys[i] = newCmd;
            if (oldCmd != null) {
                removeSoftKey(oldCmd);
            }
            if (newCmd != null) {
                addSoftKey(newCmd);
            }
        }
    }

    /**
     * Adds a soft key command.
     */
    public void addSoftKey(Command c) {
        if( integrityCheck11 != GuardTable.guards[11] ) return;
        canvas.addCommand(c);
    }

    /**
     * Removes a soft key command.
     */
    public void removeSoftKey(Command c) {
        if( integrityCheck9 != GuardTable.guards[9] ) return;
        canvas.removeCommand(c);
    }

    /**
     * Switches to display a TextBox.
     *
     * @param label Title of the text box.
     * @param text  String to appear in text box as page content.
     */
    public final void showTextBox(String label, String text) {
        if( integrityCheck9 != GuardTable.guards[9] ) return;
        // The box holds at most 255 characters. MIDP rejects a longer initial text with
        // IllegalArgumentException.
        TextBox tb = new TextBox(label, text, 255, TextField.ANY);

        int count = softKeys.length;
        for (int i = 0; i < count; i++) {
            Command sk = softKeys[i];
            // The same Command objects as on the canvas are used, so commandAction maps them the
            // same way.
            if (sk != null) {
                tb.addCommand(sk);
            }
        }
        tb.setCommandListener(this);
        display.setCurrent(tb);
    }

    /**
     * Puts focus back on the main canvas.
     */
    public final void showCanvas() {
        if( integrityCheck9 != GuardTable.guards[9] ) return;
        display.setCurrent(canvas);
    }

    /**
     * Creates a new item of the given type.
     *
     * @param type  Item type code.
     * @param owner Chunk that owns the item.
     * @param id    Offset of the item's property code in the owner's data, 0 for none.
     * @param propertyBits Bits naming the properties that the property code pushes.
     * @param scope Scope supplying the value passed to list and input items.
     * @return Created item.
     */
    public static final ResourceRequestItem createItem(int type, Chunk owner, int id, int propertyBits, ResourceScope scope) {
        if( integrityCheck11 != GuardTable.guards[11] ) return null;
        ResourceRequestItem result;
        switch (type) {
            case 0:
            case 9:
                result = new ImageItem(type, owner, id, propertyBits);
                break;

            case 1:
                // scope is read only for types 1, 5, 8, 10 and 18; for other types it may be null.
                result = new ListItem(owner, id, propertyBits, scope.name);
                break;

            case 2:
                result = new LinkItem(owner, id, propertyBits);
                break;

            case 3:
                result = new ButtonItem(owner, id, propertyBits);
                break;

            case 4:
            case 6:
                result = new FieldItem(type, owner, id, propertyBits);
                break;

            case 5:
            case 8:
            case 10:
            case 18:
                result = new InputItem(type, owner, id, propertyBits, scope.name);
                break;

            case 7:
                result = new CheckItem(owner, id, propertyBits);
                break;

            case 19:
                result = new RadioItem(owner, id, propertyBits);
                break;

            default:
                result = new ResourceRequestItem(owner, id, propertyBits);
                break;
        }
        return result;
    }

    public void onResourceStart(ResourceRequest request) {
        if( integrityCheck12 != GuardTable.guards[12] ) return;
    }

    public void onResourceEnd(ResourceRequest request) {
        if( integrityCheck8 != GuardTable.guards[8] ) return;
    }

    /**
     * UrlEncode a string using UTF-8 encoding.
     *
     * @param v String to be modified.
     * @return Encoded string.
     */
    public static final String urlEncode(String v) {
        if( integrityCheck9 != GuardTable.guards[9] ) return null;
        StringBuffer b = new StringBuffer();
        int j = v.length();
        for (int i = 0; i < j; i++) {
            char c = v.charAt(i);
            if ('A' <= c && c <= 'Z') {
                b.append(c);
            } else if ('a' <= c && c <= 'z') {
                b.append(c);
            } else if ('0' <= c && c <= '9') {
                b.append(c);
            } else if (c <= 0x007F) {
                // Every ASCII character other than letters and digits is escaped, including space,
                // which becomes %20.
                appendPercentByte(b, c);
            } else if (c <= 0x07FF) {
                appendPercentByte(b, 0xC0 | (c >> 6));
                appendPercentByte(b, 0x80 | (c & 0x3F));
            } else {
                appendPercentByte(b, 0xE0 | (c >> 12));
                appendPercentByte(b, 0x80 | ((c >> 6) & 0x3F));
                appendPercentByte(b, 0x80 | (c & 0x3F));
            }
        }
        return b.toString();
    }

    /**
     * Appends a byte of a UTF-8 sequence as a percent escape.
     *
     * @param b     Buffer to append to.
     * @param value Byte value.
     */
    private static void appendPercentByte(StringBuffer b, int value) {
        if( integrityCheck8 != GuardTable.guards[8] ) return;
        appendHexByte(b.append('%'), value);
    }

    /**
     * Appends a byte value as two hex digits.
     */
    private static void appendHexByte(StringBuffer b, int value) {
        if( integrityCheck11 != GuardTable.guards[11] ) return;
        // The high nibble comes first, in uppercase hex; for example 0xA9 gives "A9".
        int n = (value & 0xF0) >> 4;
        b.append((char) (n < 10 ? '0' + n : 'A' + n - 10));
        n = (value & 0x0F);
        b.append((char) (n < 10 ? '0' + n : 'A' + n - 10));
    }

    /**
     * Reads one file from the web, appending the device query parameters to the URL.
     *
     * @param name File URL.
     * @return Contents of the file.
     */
    public byte[] fetchBytes(String name) throws IOException {
        if( integrityCheck13 != GuardTable.guards[13] ) return null;
        // The device query is appended with '?' or '&', depending on whether the name already has
        // a query. For example, "a?x=1" becomes "a?x=1&x-devcap=…".
        InputConnection connection = (InputConnection) Connector.open(
                name + (name.indexOf('?') == -1 ? '?' : '&') + queryParams, Connector.READ, true);
        try {
            if (connection instanceof HttpConnection) {
                HttpConnection httpc = (HttpConnection) connection;
                int respCode = httpc.getResponseCode();
                // Any HTTP status other than 200 fails with the server's response message.
                if (respCode != HttpConnection.HTTP_OK) {
                    throw new IOException(httpc.getResponseMessage());
                }
            }
            int length = -1;
            if (connection instanceof ContentConnection) {
                // getLength is -1 when the length is unknown; the stream is then read to its end
                // through readAll.
                length = (int) ((ContentConnection) connection).getLength();
            }
            InputStream is = connection.openInputStream();
            try {
                if (length != -1) {
                    byte[] page = new byte[length];
                    // With a known length, readFully throws EOFException if the stream ends early.
                    new DataInputStream(is).readFully(page);
                    return page;
                }
                return ScriptInterpreter.readAll(is);
            } finally {
                is.close();
            }
        } finally {
            connection.close();
        }
    }

    /**
     * Decodes a PNG or JPEG image chosen by its file name; returns null for other files.
     */
    public Object decodeImage(String name, byte[] bin) throws Exception {
        if( integrityCheck11 != GuardTable.guards[11] ) return null;
        // The format is chosen by file name, not by content; other names give null.
        if (ScriptInterpreter.matchesFileName(name, "png") || ScriptInterpreter.matchesFileName(name, "jpg")) {
            return Image.createImage(bin, 0, bin.length);
        }
        return null;
    }

    public boolean loadImageResource(ResourceRequest request) throws Exception {
        if( integrityCheck8 != GuardTable.guards[8] ) return false;
        String fileName = request.fileName;
        if (ScriptInterpreter.matchesFileName(fileName, "png") || ScriptInterpreter.matchesFileName(fileName, "jpg")) {
            controller.refreshView();
            return true;
        }
        return false;
    }

    /**
     * Receives an informational message; this implementation ignores it.
     *
     * @param txt Text of the message.
     */
    public void onLogInfo(String txt) {
        if( integrityCheck9 != GuardTable.guards[9] ) return;
    }

    /**
     * Receives a warning message; this implementation ignores it.
     *
     * @param txt Text of the message.
     */
    public void onLogWarning(String txt) {
        if( integrityCheck11 != GuardTable.guards[11] ) return;
    }

    // File access:

    /**
     * Frees storage by loading the cache index and discarding the cache stores, unless this was done already.
     *
     * @return True if a cache store was deleted.
     */
    private boolean evictCache() throws RecordStoreException {
        if( integrityCheck12 != GuardTable.guards[12] ) return false;
        synchronized (recordCache) {
            return initCache();
        }
    }

    /**
     * Loads the cache index in case it has not been initialized already, then deletes the cache stores.
     *
     * @return True if a cache store was deleted.
     */
    private boolean initCache() throws RecordStoreException {
        if( integrityCheck8 != GuardTable.guards[8] ) return false;
        // The flag is set before reading, so a failing read is not retried on the next call. After
        // the index is loaded, every _Cache store is deleted, and the cache then lives only in
        // memory until flushCache writes it back.
        if (!cacheLoaded) {
            cacheLoaded = true;
            readCacheStore();
            // Returns true only on the first call of a session. The retry loops in readRecordStore
            // and writeRecordStore rely on this: they retry once after freeing space, then
            // rethrow.
            return deleteAllCacheStores();
        }
        return false;
    }

    /**
     * Synchronizes cache contents to the main _Cache store.
     */
    private void flushCache() {
        if( integrityCheck11 != GuardTable.guards[11] ) return;
        synchronized (recordCache) {
            // The cache is written only if it was loaded. Clearing it and resetting the flag makes
            // the next access reload from the store just written.
            if (cacheLoaded) {
                writeCacheStore();
                clearCacheIndex();
                cacheLoaded = false;
            }
        }
    }

    /**
     * Builds the cache index from information saved by a previous session.
     */
    private void readCacheStore() {
        if( integrityCheck13 != GuardTable.guards[13] ) return;
        try {
            RecordStore store = RecordStore.openRecordStore("_Cache", false);
            try {
                DataInputStream in = new DataInputStream(
                        new ByteArrayInputStream(store.getRecord(1)));
                int magic = in.readInt();
                // A first int other than CACHE_INDEX_MAGIC means the record is not a cache index;
                // the cache then starts empty.
                if (magic != CACHE_INDEX_MAGIC) {
                    return;
                }
                // The count is a signed 16-bit value, written by writeShort in serializeIndex.
                short count = in.readShort();
                for (int i = 0; i < count; i++) {
                    String key = in.readUTF();
                    byte[] item = store.getRecord(2 + i);
                    recordKeys.addElement(key);
                    recordCache.put(key, item);
                    cacheBytes += item.length;
                    System.err.println("<< " + key);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {

        } catch (Throwable t) {
            System.err.println("spBuild: " + t);
            t.printStackTrace();
            // Any other failure drops the partly built index, so recordKeys, recordCache and
            // cacheBytes stay consistent.
            clearCacheIndex();
        }
    }

    /**
     * WriteCacheStore saves cache information to a main memory store.
     */
    private void writeCacheStore() {
        if( integrityCheck8 != GuardTable.guards[8] ) return;
        int size = recordKeys.size();
        // With an empty index nothing is written and no store is deleted.
        if (size == 0) {
            return;
        }
        try {
            // Deleting and recreating the store restarts record IDs at 1. The index then becomes
            // record 1 and the items records 2 onward, in recordKeys order, matching getRecord(2 +
            // i) in readCacheStore.
            deleteRecordStore("_Cache");
            RecordStore store = RecordStore.openRecordStore("_Cache", true);
            try {
                byte[] index = serializeIndex();
                store.addRecord(index, 0, index.length);
                for (int i = 0; i < size; i++) {
                    String key = (String) recordKeys.elementAt(i);
                    byte[] data = (byte[]) recordCache.get(key);
                    // An item is written only if at least 2048 bytes of store space would remain
                    // free after it. The first that is not ends the writing, so the items written
                    // keep the record IDs that the index gives them; readCacheStore stops at the
                    // first missing record.
                    if (data.length <= (store.getSizeAvailable() - 2048)) {
                        store.addRecord(data, 0, data.length);
                        System.err.println(">> " + key);
                    } else {
                        break;
                    }
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreFullException e) {

        } catch (Throwable t) {
            System.err.println("spPersist: " + t);
            t.printStackTrace();
        }
    }

    /**
     * Saves the cache index.
     */
    private byte[] serializeIndex() throws IOException {
        if( integrityCheck13 != GuardTable.guards[13] ) return null;
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(ba);
        out.writeInt(CACHE_INDEX_MAGIC);
        int size = recordKeys.size();
        out.writeShort(size);
        for (int i = 0; i < size; i++) {
            out.writeUTF((String) recordKeys.elementAt(i));
        }
        return ba.toByteArray();
    }

    /**
     * Empties the cache index and its contents.
     */
    private void clearCacheIndex() {
        if( integrityCheck13 != GuardTable.guards[13] ) return;
        recordCache.clear();
        recordKeys.removeAllElements();
        cacheBytes = 0;
    }

    /**
     * DeleteAllCacheStores attempts to discard all '_Cache' main memory stores.
     *
     * @return True if one or more cache stores were deleted.
     */
    private static boolean deleteAllCacheStores() throws RecordStoreException {
        if( integrityCheck8 != GuardTable.guards[8] ) return false;
        boolean discard = false;
        String[] stores = RecordStore.listRecordStores();
        if (stores != null) {
            int count = stores.length;
            for (int i = 0; i < count; i++) {
                // This is a prefix match, so any record store whose name starts with "_Cache" is
                // deleted, including ones written through saveRecord.
                if (stores[i].startsWith("_Cache")) {
                    discard |= deleteRecordStore(stores[i]);
                }
            }
        }
        return discard;
    }

    /**
     * GetCached retrieves a cached block.
     */
    public final byte[] getCached(String key) throws RecordStoreException {
        if( integrityCheck10 != GuardTable.guards[10] ) return null;
        synchronized (recordCache) {
            // The first access of a session loads the index and discards the stores behind it.
            initCache();
            byte[] value = (byte[]) recordCache.get(key);
            if (value != null) {
                // Move the accessed key to the front of the index.
                int index = recordKeys.indexOf(key);
                int origin = 0;
                if (index > origin) {
                    recordKeys.removeElementAt(index);
                    recordKeys.insertElementAt(key, origin);
                }
            }
            return value;
        }
    }

    /**
     * Puts a block in cache, evicting the least recently used blocks as needed.
     *
     * @return True if the block was cached.
     */
    public final boolean putCached(String key, byte[] value) {
        if( integrityCheck9 != GuardTable.guards[9] ) return false;
        int size = value.length;
        // A block larger than the whole budget is refused before any eviction, so it never empties
        // the cache for nothing.
        if (size > maxDataSize) {
            return false;
        }
        synchronized (recordCache) {
            int origin = 0;
            // A block cached again under its key replaces the old one, which no longer counts.
            byte[] old = (byte[]) recordCache.remove(key);
            if (old != null) {
                recordKeys.removeElement(key);
                cacheBytes -= old.length;
            }
            // The overshoot is the number of bytes that must be evicted first. For example, with
            // cacheBytes 4000, a 2000-byte block and maxDataSize 5120, freeBytes is 880, and
            // blocks are dropped until it reaches zero or below.
            int freeBytes = cacheBytes + size - maxDataSize;
            int ri = recordKeys.size();
            // Eviction walks from the tail. getCached and putCached always move or insert keys at
            // index 0, so the tail holds the least recently used names.
            while (freeBytes > 0 && --ri >= origin) {
                Object removeKey = recordKeys.elementAt(ri);
                recordKeys.removeElementAt(ri);
                int discard = ((byte[]) recordCache.remove(removeKey)).length;
                freeBytes -= discard;
                cacheBytes -= discard;
            }
            if (freeBytes > 0) {
                return false;
            }
            // The new key goes to the front as the most recently used name. cacheBytes must keep
            // equal to the summed lengths of the values in recordCache.
            recordCache.put(key, value);
            recordKeys.insertElementAt(key, origin);
            cacheBytes += size;
            return true;
        }
    }

    /**
     * Discards a block from cache; "/*" discards all blocks and cache stores.
     */
    public final void removeCached(String key) throws RecordStoreException {
        if( integrityCheck8 != GuardTable.guards[8] ) return;
        synchronized (recordCache) {
            if ("/*".equals(key)) {
                // Marking the cache as loaded stops a later initCache from reading stores that are
                // about to be deleted.
                cacheLoaded = true;
                clearCacheIndex();
                deleteAllCacheStores();
            } else {
                initCache();
                byte[] discard = (byte[]) recordCache.remove(key);
                if (discard != null) {
                    recordKeys.removeElement(key);
                    cacheBytes -= discard.length;
                }
            }
        }
    }


    /**
     * Reads a persistent item from a stored record.
     *
     * @param storeName name of the record store.
     * @return Contents of the item that was retrieved.
     */
    private byte[] readRecordStore(String storeName) throws RecordStoreException {
        if( integrityCheck10 != GuardTable.guards[10] ) return null;
        // Each pass either returns, rethrows, or follows a successful evictCache. Since that can
        // succeed once per loaded session, the loop ends.
        while (true) {
            try {
                RecordStore store = RecordStore.openRecordStore(storeName, false);
                try {
                    return store.getRecord(1);
                } finally {
                    store.closeRecordStore();
                }
            } catch (RecordStoreFullException e) {
                if (!evictCache()) {
                    throw e;
                }
            }
        }
    }

    /**
     * Makes (overwriting) a persistent item in a stored record.
     *
     * @param value contents to store in the item.
     * @param key   name of the store.
     */
    private void writeRecordStore(String key, byte[] value) throws RecordStoreException {
        if( integrityCheck9 != GuardTable.guards[9] ) return;
        // The old store is removed first, so the value is always record 1 of a fresh store, which
        // is what readRecordStore reads.
        deleteRecordStore(key);
        boolean complete = false;
        while (!complete) {
            try {
                RecordStore store = RecordStore.openRecordStore(key, true);
                try {
                    store.addRecord(value, 0, value.length);
                    System.err.println(">> " + key);
                    complete = true;
                } finally {
                    store.closeRecordStore();
                    // A store left without its record is deleted, so no empty store named by the
                    // key survives a failed write.
                    if (!complete) {
                        RecordStore.deleteRecordStore(key);
                    }
                }
            } catch (RecordStoreFullException e) {
                if (evictCache()) {
                    continue;
                }
                throw e;
            }
        }
    }

    /**
     * Deletes a store.
     *
     * @return True if the store was deleted, false if not found.
     */
    private static boolean deleteRecordStore(String key) throws RecordStoreException {
        if( integrityCheck12 != GuardTable.guards[12] ) return false;
        try {
            RecordStore.deleteRecordStore(key);
            return true;
        } catch (RecordStoreNotFoundException e) {
            return false;
        }
    }

    /**
     * Loads a persistent item from the permanent repository.
     *
     * @param key Name of the item.
     * @return Contents of the item that was retrieved.
     */
    public final byte[] loadRecord(String key) throws RecordStoreException {
        if( integrityCheck13 != GuardTable.guards[13] ) return null;
        try {
            return readRecordStore(key);
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (RecordStoreException e) {
            // When an invalid store exists simply delete it.
            deleteRecord(key);
            throw e;
        }
    }

    /**
     * SaveRecord makes (overwriting) a persistent item.
     *
     * @param value contents to store in the item.
     * @param key   name of the store.
     */
    public final void saveRecord(String key, byte[] value) throws RecordStoreException {
        if( integrityCheck10 != GuardTable.guards[10] ) return;
        writeRecordStore(key, value);
    }

    /**
     * Discards a persistent item.
     */
    public final void deleteRecord(String key) throws RecordStoreException {
        if( integrityCheck11 != GuardTable.guards[11] ) return;
        deleteRecordStore(key);
    }

    /**
     * UJinn-specific MIDlet initialization.
     * <p/>
     * Properties:
     * UJinn-Url: The starting script's location.
     * MIDlet-Data-Size: Maximum number of cached data bytes.
     */
    public void initialize() {
        if( integrityCheck12 != GuardTable.guards[12] ) return;
        display = Display.getDisplay(this);
        softKeys = new Command[2];
        recordCache = new Hashtable();
        recordKeys = new Vector();
        url = getStringProperty("UJinn-Url", "");
        // The default budget is 5 * 1024 = 5120 bytes. A non-numeric value is printed and replaced
        // by the default.
        maxDataSize = getIntProperty("MIDlet-Data-Size", 5 * 1024);
        cacheLength = getIntProperty("UJinn-X-CacheLen", 1);
        fixedHeight = getIntProperty("UJinn-X-Height", -1);
        f1KeyCode = getIntProperty("UJinn-X-F1KeyCode", 0);
        String fontSize = getStringProperty("UJinn-X-DefaultFontSize", "");
        if (fontSize.equals("_FONT_SIZE_SMALL")) {
            fontSizeMode = 1;
        } else if (fontSize.equals("_FONT_SIZE_LARGE")) {
            fontSizeMode = 2;
        } else {
            fontSizeMode = 0;
        }
        String build = getStringProperty("UJinn-X-BuildInfo", "");
        String info = getStringProperty("CarrierDeviceId", "");
        if (info != "") {
            build += ",CarrierDeviceId: " + info;
        }
        buildInfo = build;

        isColor = display.isColor();
        int level = 0;
        // The depth is the whole-number log2 of the color count: 65536 colors give 16, 256 give 8,
        // 2 give 1.
        for (int i = display.numColors(); i > 1; i >>= 1) {
            level++;
        }
        colorDepth = level;
        keyHeld = false;
    }

    /**
     * Called from startApp to create the controller and the canvas and to load the starting script,
     * or to resume the controller if it exists.
     */
    public void startCanvas() {
        if( integrityCheck13 != GuardTable.guards[13] ) return;
        // The controller exists from the first successful call on; later calls only resume it.
        if (controller == null) {
            // Create document run-time structures:
            controller = new ScriptInterpreter(this, cacheLength);

            // Initialize display:
            canvas = createCanvas();
            // When no canvas is created, nothing is shown, but controller stays set, so later
            // calls go to resume.
            if (canvas == null) {
                // No canvas available.
                return;
            }
            canvas.setCommandListener(this);
            hasPointerEvents = canvas.hasPointerEvents();
            canvasWidth = canvas.getWidth();
            // A positive UJinn-X-Height replaces the height reported by the canvas.
            canvasHeight = fixedHeight > 0 ? fixedHeight : canvas.getHeight();
            // devCaps and queryParams must be set before startDocument, because fetchBytes appends
            // queryParams to every request. For example,
            // "x-devcap=176,208,true,16&x-locale=en-US".
            devCaps = canvasWidth + "," + canvasHeight + "," + isColor + "," + colorDepth;
            queryParams = "x-devcap=" + devCaps + "&x-locale=" + locale;

            // Run:
            display.setCurrent(canvas);
            controller.startDocument(url, null);
        } else {
            controller.resume();
        }
    }
}
