/*
 * Checks that the splash is over once the title menu runs, that the menu is drawn, and that the
 * keypad moves through it or ends the MIDlet.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class StartTest {
	static int pixel(GameCanvas canvas, int x, int y) {
		int[] rgb = new int[1];
		// Reads one pixel from the frame buffer, and the mask drops the alpha byte.
		canvas.frameBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	void splashPassesAndTheTitleMenuIsDrawn() {
		GameCanvas canvas = Phone.start();
		assertFalse(GameCanvas.splashActive);
		Phone.waitFor(() -> canvas.menuBarImage != null);
		// a new phone has no player name yet: the menu offers SELECT PLAYER first
		assertEquals(7, canvas.menuIndex);
		assertEquals(0x3ca03c, pixel(canvas, 1, 1));
		assertEquals(0x783c14, pixel(canvas, 1, GameCanvas.screenHeight - 1));
	}

	@Test
	void sixStepsThroughTheMenuAndHashEndsTheMidlet() {
		GameCanvas canvas = Phone.start();
		// From SELECT PLAYER at index 7, 6 wraps to 0 and then steps to 1. 4 steps back up,
		// wrapping to 7.
		Phone.press(54);
		assertEquals(0, canvas.menuIndex);
		Phone.press(54);
		assertEquals(1, canvas.menuIndex);
		Phone.press(52, 52);
		assertEquals(7, canvas.menuIndex);
		// # ends the MIDlet, so the emulator's current MIDlet changes.
		Phone.press(35);
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != AppHost.midlet);
		assertNotSame(canvas, Phone.screen());
	}
}
