package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * MicroEmulator's headless phone, set up as org.microemu.app.Headless does it (no display, RMS in memory), with a
 * frame gate: each paint of the current screen is one frame, and after a frame the event thread waits until the
 * test lets the next one run. Keys go through the emulator's event queue like a real key press.
 */
public final class Phone implements EmulatorContext, DisplayRepaintListener, LoggerAppender {
	private final NoUiDisplayComponent display = new NoUiDisplayComponent();
	private final InputMethod input = new J2SEInputMethod();
	private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
	private final FontManager fonts = new J2SEFontManager();

	/** URLs the MIDlet asked the platform to open. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	/** Resources the MIDlet's code opened (Class.getResourceAsStream), names without the leading '/'. */
	public final List<String> opened = new CopyOnWriteArrayList<String>();
	/** Resources a test puts in place of (or beside) the shipped ones. */
	private final Map<String, byte[]> replaced = new ConcurrentHashMap<String, byte[]>();

	private final ArrayDeque<String> log = new ArrayDeque<String>();
	private int frames;
	private int allowed;
	private boolean open;
	private MutableImage screen;

	public Phone(String midletClass) {
		// With the other appenders removed, every log line comes here and is capped at 400.
		Logger.removeAllAppenders();
		Logger.addAppender(this);
		// where MicroEmulator's MIDletClassLoader points the MIDlet's getResourceAsStream
		MIDletResourceLoader.classLoader = new ClassLoader(Phone.class.getClassLoader()) {
			@Override
			public InputStream getResourceAsStream(String name) {
				opened.add(name);
				byte[] data = replaced.get(name);
				// Each call gets a fresh stream over the replacement, so a resource can be read
				// more than once.
				return data != null ? new ByteArrayInputStream(data) : super.getResourceAsStream(name);
			}
		};
		display.addDisplayRepaintListener(this);
		Common emulator = new Common(this);
		// RMS is kept in memory, so saves never outlive one Phone; the screen is 240x320.
		emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "240", "320", midletClass)), new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), Device.class);
		emulator.initMIDlet(true);
	}

	/** Serves data as the resource name (e.g. "im/t.sct") from now on. */
	public void replace(String name, byte[] data) {
		replaced.put(name, data);
	}

	public synchronized void repaintInvoked(MutableImage image) {
		screen = image;
		// The frame is counted and waiters are woken before blocking, so frames() sees its
		// progress.
		frames++;
		notifyAll();
		// The thread blocks only while the gate is shut and the allowed count is reached; close()
		// opens it for good.
		while (!open && frames >= allowed) {
			try {
				wait();
			} catch (InterruptedException e) {
				// An interrupt lets the event thread go on without waiting.
				return;
			}
		}
	}

	/** Lets n more frames run and waits for them (a minute at most). */
	public synchronized void frames(int n) {
		// The target counts from the frames done so far, not from the old target, so n always
		// means n more frames.
		allowed = frames + n;
		notifyAll();
		// The deadline turns a game loop that has stopped into a failing assertion instead of a
		// hung test.
		long end = System.currentTimeMillis() + 60000;
		while (frames < allowed) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				throw new AssertionError("no frame for a minute (frame " + frames + ")");
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs frames one by one until the condition holds; false if it did not within max frames. */
	public boolean until(BooleanSupplier condition, int max) {
		for (int i = 0; i < max; i++) {
			if (condition.getAsBoolean()) {
				return true;
			}
			frames(1);
		}
		// The condition is checked once more after the last frame, so max frames give max + 1
		// checks.
		return condition.getAsBoolean();
	}

	public synchronized int frame() {
		return frames;
	}

	/** RGB of a pixel of the last frame. */
	public synchronized int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The alpha byte is masked off.
		return rgb[0] & 0xFFFFFF;
	}

	public void press(int keyCode) {
		access().keyPressed(keyCode);
	}

	public void release(int keyCode) {
		access().keyReleased(keyCode);
	}

	/** Press, two frames, release, one frame. */
	public void tap(int keyCode) {
		press(keyCode);
		// The key stays down for two frames before the release.
		frames(2);
		release(keyCode);
		frames(1);
	}

	/** The device key code of a MIDP game action (Canvas.LEFT ...). */
	public int key(int gameAction) {
		// This throws ClassCastException when the current screen is not a Canvas.
		return ((Canvas) access().getCurrent()).getKeyCode(gameAction);
	}

	/** Lets the event thread run freely from now on. */
	public synchronized void close() {
		open = true;
		notifyAll();
	}

	public synchronized void append(LoggingEvent event) {
		String line = event.getMessage() + (event.getThrowable() == null ? "" : " " + event.getThrowable());
		log.add(line);
		// Past 400 lines the oldest one is dropped.
		if (log.size() > 400) {
			log.remove();
		}
	}

	/** The last 400 lines the emulator and the MIDlet (System.out, printStackTrace) logged. */
	public synchronized String log() {
		return String.join("\n", log);
	}


	/**
	 * MicroEmulator's J2SE device with an event dispatcher that mends a race of EventDispatcher: its run() clears the
	 * pending paint outside the lock under which put() finds that paint and merges into it, so a repaint() from the
	 * game thread at that moment throws NullPointerException and ends the game loop: no frame comes any more. The
	 * paint is then no longer pending, so putting the event again queues it.
	 */
	public static final class Device extends J2SEDevice {
		private UIFactory ui;

		@Override
		public UIFactory getUIFactory() {
			// The factory is built once and wraps the J2SE factory, changing only the event
			// dispatcher.
			if (ui == null) {
				UIFactory j2se = super.getUIFactory();
				ui = new UIFactory() {
					public EventDispatcher createEventDispatcher(Display display) {
						return startDispatcher();
					}

					public AlertUI createAlertUI(Alert alert) {
						return j2se.createAlertUI(alert);
					}

					public CanvasUI createCanvasUI(Canvas canvas) {
						return j2se.createCanvasUI(canvas);
					}

					public CommandUI createCommandUI(Command command) {
						return j2se.createCommandUI(command);
					}

					public FormUI createFormUI(Form form) {
						return j2se.createFormUI(form);
					}

					public ListUI createListUI(javax.microedition.lcdui.List list) {
						return j2se.createListUI(list);
					}

					public TextBoxUI createTextBoxUI(TextBox textBox) {
						return j2se.createTextBoxUI(textBox);
					}
				};
			}
			return ui;
		}

		private static EventDispatcher startDispatcher() {
			EventDispatcher dispatcher = new EventDispatcher() {
				@Override
				public void put(Event event) {
					try {
						super.put(event);
					} catch (NullPointerException paintTakenMeanwhile) {
						// A second NullPointerException is not caught and propagates.
						super.put(event);
					}
				}
			};
			Thread thread = new Thread(dispatcher, EventDispatcher.EVENT_DISPATCHER_NAME);
			// As a daemon thread the dispatcher does not keep the JVM alive after the tests.
			thread.setDaemon(true);
			thread.start();
			return dispatcher;
		}
	}

	private static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public DisplayComponent getDisplayComponent() {
		return display;
	}

	public InputMethod getDeviceInputMethod() {
		return input;
	}

	public DeviceDisplay getDeviceDisplay() {
		return deviceDisplay;
	}

	public FontManager getDeviceFontManager() {
		return fonts;
	}

	public InputStream getResourceAsStream(String name) {
		return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
	}

	public boolean platformRequest(String url) {
		requests.add(url);
		// False tells the MIDlet that it need not exit for the request to be served.
		return false;
	}
}
