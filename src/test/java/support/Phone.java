package support;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts a MIDlet the way the emulator does (MicroEmulator headless, its device, its
 * resource folder, a memory record store) and drives it by the phone's key codes. The MIDlet's
 * classes live in the emulator's own class loader, so its state is read by name.
 */
public final class Phone {

	private Phone() {
	}

	/**
	 * phone is "siemens" or "nokia"; extra arguments go before the MIDlet. Without them the MIDlet
	 * gets the phone's JAD, whose ranking server is on this machine.
	 */
	public static MIDlet start(String phone, String midlet, String... extra) throws Exception {
		if (extra.length == 0) {
			extra = new String[] { "--propertiesjad", "src/" + phone + "/" + phone + ".jad" };
		}
		String[] args = new String[5 + extra.length];
		args[0] = "--device";
		args[1] = "device/" + phone + ".xml";
		System.arraycopy(extra, 0, args, 2, extra.length);
		args[2 + extra.length] = "--appclasspath";
		args[3 + extra.length] = "target/classes:src/" + phone + "/resources";
		args[4 + extra.length] = midlet;
		Headless.main(args);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && display().getCurrent() != null, 10000);
		return MIDletBridge.getCurrentMIDlet();
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** The canvas on the screen. */
	public static Object screen() {
		return display().getCurrent();
	}

	/** Presses and releases each key on the emulator's event thread, holding it for a few frames. */
	public static void press(int... keyCodes) throws InterruptedException {
		for (int code : keyCodes) {
			hold(code, 300);
		}
	}

	public static void hold(final int keyCode, long millis) throws InterruptedException {
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		display.callSerially(() -> display().keyPressed(keyCode));
		Thread.sleep(millis);
		display.callSerially(() -> display().keyReleased(keyCode));
		Thread.sleep(150);
	}

	/** A field of the running MIDlet's classes: target is an instance, or a class name for a static. */
	public static Object get(Object target, String name) throws Exception {
		return field(target, name).get(target instanceof String ? null : target);
	}

	public static int num(Object target, String name) throws Exception {
		return ((Number) get(target, name)).intValue();
	}

	public static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target instanceof String ? null : target, value);
	}

	private static Field field(Object target, String name) throws Exception {
		Class<?> c = target instanceof String
				? Class.forName((String) target, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader())
				: target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	/** Waits until the check holds; fails after the given time. */
	public static void waitFor(Check check, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + millis + " ms");
			}
			Thread.sleep(50);
		}
	}
}
