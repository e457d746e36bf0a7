package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.runner.Description;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.microemu.app.classloader.ClassPreprocessor;
import org.microemu.app.classloader.InstrumentationConfig;

/**
 * Runs each test method in a class loader of its own, so that every test starts MicroEmulator and the game with
 * fresh statics. The game's classes are instrumented as MicroEmulator's MIDletClassLoader does it (resources,
 * System.out and threads go through the emulator), the tests and MicroEmulator are loaded as they are.
 */
public final class FreshRunner extends BlockJUnit4ClassRunner {
	static {
		// Set before any AWT class loads, so no display is needed.
		System.setProperty("java.awt.headless", "true");
		// the instrumentation here logs each class it loads; the emulators in the tests log through their own Logger
		org.microemu.log.Logger.removeAllAppenders();
	}

	public FreshRunner(Class<?> c) throws InitializationError {
		super(c);
	}

	@Override
	protected void runChild(FrameworkMethod method, RunNotifier notifier) {
		Description d = describeChild(method);
		if (isIgnored(method)) {
			notifier.fireTestIgnored(d);
			return;
		}
		// Located through each class's code source. The loader is closed after this one method, so
		// the next method loads everything again.
		try (Loader loader = new Loader(where(getTestClass().getJavaClass()), where(org.microemu.app.Common.class),
				where(MIDACT.class))) {
			// Loaded by name through the new loader, so the test class, the emulator and the game
			// all start with new statics.
			BlockJUnit4ClassRunner runner = new BlockJUnit4ClassRunner(loader.loadClass(getTestClass().getName()));
			// Runs only the method being reported; otherwise every method would run again in each
			// loader.
			runner.filter(Filter.matchMethodDescription(d));
			runner.run(notifier);
		} catch (Exception e) {
			// Failing to load the class reports as a failure of this method, and the rest of the
			// class still runs.
			notifier.fireTestFailure(new Failure(d, e));
		}
	}

	private static URL where(Class<?> c) {
		return c.getProtectionDomain().getCodeSource().getLocation();
	}

	/** Child first for the tests, MicroEmulator and the game; JUnit comes from the parent. */
	private static final class Loader extends URLClassLoader {
		private final String game;
		private final InstrumentationConfig config = new InstrumentationConfig();

		Loader(URL tests, URL emulator, URL game) {
			// The parent is this runner's loader, so JUnit classes are shared with the notifier.
			super(new URL[] {tests, emulator, game}, FreshRunner.class.getClassLoader());
			this.game = game.toString();
			config.setEnhanceThreadCreation(true);
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// Per-name lock: defineClass throws if the same name is defined twice.
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				// JUnit and Hamcrest come from the parent, so annotations and assertion errors are
				// the types the outer runner knows.
				if (c == null && !name.startsWith("org.junit.") && !name.startsWith("junit.")
						&& !name.startsWith("org.hamcrest.")) {
					URL url = findResource(name.replace('.', '/') + ".class");
					// Only classes found under the game's location are instrumented; tests and
					// emulator classes are defined as they are.
					if (url != null && url.toString().startsWith(game)) {
						try (InputStream in = url.openStream()) {
							byte[] code = ClassPreprocessor.instrument(in, config);
							c = defineClass(name, code, 0, code.length);
						} catch (IOException e) {
							throw new ClassNotFoundException(name, e);
						}
					} else if (url != null) {
						c = findClass(name);
					}
				}
				// Names not found in the three locations, such as JDK classes, go to the parent.
				return c != null ? c : super.loadClass(name, resolve);
			}
		}
	}
}
