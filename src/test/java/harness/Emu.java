package harness;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;

/**
 * MicroEmulator's default device (176x220 full screen) with no window, as org.microemu.app.Headless sets it up.
 * Tests run with {@link Emu.Runner}: their classes and the game's are loaded through the emulator's MIDlet class
 * loader, which routes Class.getResourceAsStream to the MIDlet's resources as the phone does.
 */
public final class Emu {
    /** Runs a test class, with the game's classes, in a MIDlet class loader of its own, so each class starts afresh. */
    public static class Runner extends BlockJUnit4ClassRunner {
        public Runner(Class<?> test) throws Exception {
            super(loader().loadClass(test.getName()));
        }

        public void run(RunNotifier notifier) {
            MIDletResourceLoader.classLoader = getTestClass().getJavaClass().getClassLoader();
            super.run(notifier);
        }
    }

    static MIDletClassLoader loader() throws Exception {
        MIDletClassLoader loader = new MIDletClassLoader(Emu.class.getClassLoader()) {
            public boolean classLoadByParent(String name) {
                return !name.startsWith("unnamed.") && !name.startsWith("com.ixtatec.");
            }
        };
        loader.addURL(new File("target/classes").toURI().toURL());
        loader.addURL(new File("target/test-classes").toURI().toURL());
        return loader;
    }

    /** The last URL that a MIDlet handed to platformRequest. */
    public static String requested;

    private static NoUiDisplayComponent screen;
    private static Emulator emulator;

    /** Common keeps the JAD attributes that MIDlet.getAppProperty reads in a protected field. */
    static class Emulator extends Common {
        Emulator(EmulatorContext c) { super(c); }
        void put(String key, String value) { jad.getMainAttributes().putValue(key, value); }
    }

    /** What MIDlet.getAppProperty(key) returns from now on (as if the JAD had it). */
    public static void appProperty(String key, String value) {
        init();
        emulator.put(key, value);
    }

    public static synchronized void init() {
        if (screen != null) return;
        final NoUiDisplayComponent s = new NoUiDisplayComponent();
        EmulatorContext ctx = new EmulatorContext() {
            private final InputMethod im = new J2SEInputMethod();
            private final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            private final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return s; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { requested = url; return false; }
        };
        emulator = new Emulator(ctx);
        List<String> params = new ArrayList<String>();
        params.add("--rms");
        params.add("memory");
        emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        MIDletBridge.getRecordStoreManager().init(emulator);
        screen = s;
    }

    /** Constructs the MIDlet in a fresh context and calls startApp, as MicroEmulator's launcher does. */
    public static <T extends MIDlet> T start(Class<T> type) throws Exception {
        init();
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        try {
            T m = type.newInstance();
            MIDletBridge.getMIDletAccess(m).startApp(); // also makes it the current MIDlet
            return m;
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
    }

    public static void destroy(MIDlet m) throws Exception {
        MIDletBridge.getMIDletAccess(m).destroyApp(true);
    }

    public static DisplayAccess display(MIDlet m) {
        return MIDletBridge.getMIDletAccess(m).getDisplayAccess();
    }

    /** Waits until the display's event thread has run everything queued so far (setCurrent, keys, paints). */
    public static void sync(MIDlet m) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(m).callSerially(new Runnable() {
            public void run() { done.countDown(); }
        });
        if (!done.await(20, TimeUnit.SECONDS)) throw new AssertionError("event thread stuck");
    }

    /** Press and release a MIDP key code (-1..-4 arrows, -5 fire, -6/-7 soft keys, '0'..'9', '*', '#'). */
    public static void key(MIDlet m, int keyCode) throws InterruptedException {
        display(m).keyPressed(keyCode);
        display(m).keyReleased(keyCode);
        sync(m);
    }

    /** Repaints the current screen through the device and returns a copy of what it shows. */
    public static BufferedImage frame(MIDlet m) throws InterruptedException {
        sync(m);
        display(m).repaint();
        display(m).serviceRepaints();
        sync(m);
        J2SEMutableImage img = (J2SEMutableImage) screen.getDisplayImage();
        BufferedImage src = (BufferedImage) img.getImage();
        BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(src, 0, 0, null);
        return copy;
    }
}
