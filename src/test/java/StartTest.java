/*
 * Starts the game through the Phone helper and checks that the first start reaches screen 1 with
 * the loading bar full, every image and sound loaded, and the default records written. The helper
 * reads private fields and calls private methods, so the field names here must match the game's.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 1: loading, then the title, with every resource loaded and a fresh record store. */
public class StartTest {
    @Test
    public void firstStartLoadsEverythingAndWritesTheDefaults() throws Exception {
        Phone phone = Phone.start();
        assertEquals(1, phone.screen());

        // The loading screen's progress bar ends full: red up to its last pixel.
        assertEquals(44, phone.getInt("loadProgress"));
        Image loading = Image.createImage(128, 128);
        phone.call("drawLoadingScreen", loading.getGraphics());
        int[] pixel = new int[1];
        loading.getRGB(pixel, 0, 1, 119, 110, 1, 1);
        // Masking with 0xffffff drops the alpha byte, so only the colour is compared.
        assertEquals(0xff0000, pixel[0] & 0xffffff);

        Image[] sprites = (Image[]) phone.get("sprites");
        for (int i = 0; i < sprites.length; i++) {
            // A null slot is loaded on demand, checked, then released, so the array ends as it
            // began.
            if (sprites[i] == null) {
                phone.call("loadImage", i);
                assertNotNull("sprite " + i, sprites[i]);
                phone.call("releaseImage", i);
            }
        }
        assertNotNull(phone.get("netImage"));
        for (String strip : new String[] {"playerFrames", "opponentFrames"}) {
            for (Image frame : (Image[]) phone.get(strip)) {
                assertNotNull(strip, frame);
            }
        }
        Object[] sounds = (Object[]) phone.get("sounds");
        short[] sizes = (short[]) phone.get("soundSizes");
        // Sound keeps its bytes in a private field, so each length is read by reflection and must
        // equal its size entry.
        Field data = Class.forName("com.nokia.mid.sound.Sound").getDeclaredField("data");
        data.setAccessible(true);
        for (int i = 0; i < sounds.length; i++) {
            assertEquals("sound " + i, sizes[i], ((byte[]) data.get(sounds[i])).length);
        }

        assertArrayEquals(new int[] {1, 0, 1, 1, 0, 0, 0, 0}, phone.records());
    }
}
