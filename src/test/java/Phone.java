import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;

/**
 * Test harness: starts the real Tennis2 in MicroEmulator's Headless mode, sends keys through the
 * emulator's display as the device does, counts the frames the emulator paints and reads the
 * game's state.
 */
public class Phone implements DisplayRepaintListener {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    public TennisCanvas canvas;
    private int frames;
    private static Phone last;

    /** What a test does to the game's state while play is paused. */
    public interface Change {
        void run() throws Exception;
    }

    /**
     * Starts Tennis2 with an in-memory record store and waits for the title screen. A game left
     * running by an earlier start is parked on its title screen first.
     */
    public static Phone start() throws Exception {
        if (last != null) {
            last.set("screen", 1);
        }
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "128", "128", "Tennis2"});
        last = new Phone();
        last.attach();
        return last;
    }

    /** Starts the MIDlet again in the same emulator, so the record store is kept. */
    public void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    private void attach() throws Exception {
        Field context = Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        DisplayComponent display = ((EmulatorContext) context.get(MIDletBridge.getMicroEmulator())).getDisplayComponent();
        display.addDisplayRepaintListener(this);
        until(() -> {
            Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            return current instanceof TennisCanvas && current != canvas;
        }, 100);
        canvas = (TennisCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        untilScreen(1);
    }

    public synchronized void repaintInvoked(MutableImage image) {
        frames++;
        notifyAll();
    }

    /** Waits until the emulator has painted n more frames. */
    public void frames(int n) throws InterruptedException {
        if (!awaitFrames(n, 10000 + n * 200L)) {
            throw new AssertionError("the game painted no frame");
        }
    }

    private synchronized boolean awaitFrames(int n, long millis) throws InterruptedException {
        int end = frames + n;
        long deadline = System.currentTimeMillis() + millis;
        for (long left = millis; frames < end && left > 0; left = deadline - System.currentTimeMillis()) {
            wait(left);
        }
        return frames >= end;
    }

    /** Waits frame by frame until the condition holds, failing after the given number of frames. */
    public void until(BooleanSupplier condition, int maxFrames) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i >= maxFrames) {
                throw new AssertionError("condition not reached in " + maxFrames + " frames");
            }
            awaitFrames(1, 500);
        }
    }

    public void untilScreen(final int screen) throws InterruptedException {
        until(() -> get("screen").equals(screen), 2000);
    }

    public void keyDown(int key) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        frames(1);
    }

    public void keyUp(int key) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        frames(1);
    }

    /** Presses and releases each key in turn. */
    public void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            keyDown(key);
            keyUp(key);
        }
    }

    /** From the title through tournament setup with its preset choices, to the first serve. */
    public void play() throws InterruptedException {
        press(SELECT, SELECT, SELECT, SELECT, SELECT);
        untilScreen(4);
    }

    /** The human serves with the given key: the first press raises the power bar, the second serves. */
    public void serve(final int key) throws Exception {
        untilState(0, 2);
        press(key);
        untilState(0, 3);
        press(key);
        untilScreen(5);
    }

    public void untilState(final int player, final int state) throws InterruptedException {
        until(() -> ((int[]) get("actionState"))[player] == state, 500);
    }

    /** Pauses play with right soft, changes the game's state, and continues where play stood. */
    public void whilePaused(Change change) throws Exception {
        int screen = screen();
        press(RIGHT_SOFT);
        untilScreen(15);
        change.run();
        press(SELECT);
        untilScreen(screen);
    }

    /** While paused: the opponent serves the next point, every roll 0, so each of its serves faults. */
    public void opponentDoubleFaults() throws Exception {
        whilePaused(() -> {
            rolls(0);
            set("servingSide", (byte) 1);
            call("resetPoint");
            call("placePlayers");
            call("setServeStates", 4);
        });
    }

    /** Every string the game draws on its current screen, painted on the emulator's event thread. */
    public String texts() throws InterruptedException {
        final StringBuffer drawn = new StringBuffer();
        final Graphics recorder = new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                drawn.append(s.trim()).append('|');
            }
            public void drawImage(Image image, int x, int y, int anchor) {
                if (image != null) {
                    drawn.append("image@" + x + "," + y).append('|');
                }
            }
            public void drawLine(int x1, int y1, int x2, int y2) {}
            public void drawRect(int x, int y, int w, int h) {}
            public void drawRegion(Image image, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {}
            public void fillRect(int x, int y, int w, int h) {}
            public void setClip(int x, int y, int w, int h) {}
            public void setColor(int rgb) {}
            public void setColor(int r, int g, int b) {}
            public void setFont(Font font) {}
        };
        final boolean[] done = new boolean[1];
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            canvas.paint(recorder);
            done[0] = true;
        });
        until(() -> done[0], 100);
        return drawn.toString();
    }

    /** Replaces the game's Random by one whose every roll is the given value. */
    public void rolls(final int value) {
        set("random", new Random() {
            public int nextInt() {
                return value;
            }
        });
    }

    public int screen() {
        return (Integer) get("screen");
    }

    public int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    public Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Object call(String name, Object... args) throws Exception {
        for (Method method : TennisCanvas.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Whether the game's tune i is playing, as the Sound stand-in keeps it. */
    public boolean playing(int i) throws Exception {
        Field playing = Class.forName("com.nokia.mid.sound.Sound").getDeclaredField("playing");
        playing.setAccessible(true);
        return playing.getBoolean(((Object[]) get("sounds"))[i]);
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = TennisCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The integers held in the record store "tennis", record IDs 1 upward, read by the game's readInt. */
    public int[] records() throws Exception {
        RecordStore store = RecordStore.openRecordStore("tennis", false);
        try {
            int[] values = new int[store.getNumRecords()];
            for (int id = 1; id <= values.length; id++) {
                values[id - 1] = (Integer) call("readInt", store.getRecord(id));
            }
            return values;
        } finally {
            store.closeRecordStore();
        }
    }
}
