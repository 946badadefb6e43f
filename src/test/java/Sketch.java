import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import processing.core.PApplet;
import processing.sound.SoundFile;

/**
 * The sketch started the way main() starts it, in a sketch folder of its own, clicked with a
 * Robot, with the texts of its last drawn frame and the sounds it plays recorded.
 */
public class Sketch extends AbilityTimer {
  static final String[] DATA = {"mplus-2p-bold-12.vlw", "mplus-2m-bold-24.vlw", "camera.png",
    "chime.mp3", "joined.mp3", "coin.mp3", "fail.mp3"};
  static Robot robot;
  /** The sketch started last, closed when the next one starts, should a failed test have left it open. */
  static Sketch last;

  Path folder;
  List<String> drawing = new ArrayList<>();
  volatile List<String> shown;
  final List<String> heard = Collections.synchronizedList(new ArrayList<>());

  /** Starts the sketch with Items.csv (none when null) and save.csv (none when null). */
  static Sketch launch(String items, String saved) throws Exception {
    return launch(Files.createTempDirectory("sketch"), items, saved);
  }

  static Sketch launch(Path folder, String items, String saved) throws Exception {
    data(folder, items, saved);
    closeLast();
    Sketch s = last = new Sketch();
    s.folder = folder;
    PApplet.runSketch(new String[] {"--location=0,0", "--sketch-path=" + folder, "Sketch"}, s);
    waitFor(() -> s.shown != null && s.gApp.jf.isShowing());
    // the window manager may still move the window it has just been handed
    waitMillis(1000);
    return s;
  }

  static void closeLast() throws Exception {
    if (last != null) {
      last.close();
    }
    noDeadFrames();
  }

  /** Whether openbox lists a window that is gone. */
  static boolean deadFrame() {
    try {
      return new ProcessBuilder("sh", "-c", "for w in $(xprop -root _NET_CLIENT_LIST | grep -o '0x[0-9a-f]*'); do "
          + "xwininfo -id $w >/dev/null 2>&1 || exit 1; done").start().waitFor() != 0;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** Openbox at times keeps the frame of a window made and gone at once, over what a test reads; a restart drops it. */
  static void noDeadFrames() throws Exception {
    // a window disposed just now may still be listed for a moment
    if (!waitFor(() -> !deadFrame(), 1000)) {
      new ProcessBuilder("openbox", "--restart").start().waitFor();
      waitMillis(1000);
    }
  }

  static void data(Path folder, String items, String saved) throws Exception {
    if (robot == null) {
      robot = new Robot();
    }
    Path data = Files.createDirectories(folder.resolve("data"));
    for (String f : DATA) {
      Files.copy(Paths.get("data", f), data.resolve(f), StandardCopyOption.REPLACE_EXISTING);
    }
    if (items != null) {
      Files.writeString(data.resolve("Items.csv"), items);
    }
    if (saved != null) {
      Files.writeString(folder.resolve("save.csv"), saved);
    }
  }

  public void setup() {
    super.setup();
    gApp.chime = new Heard("chime.mp3");
    gApp.joined = new Heard("joined.mp3");
    gApp.shotOkSound = new Heard("coin.mp3");
    gApp.shotNgSound = new Heard("fail.mp3");
  }

  public void draw() {
    drawing = new ArrayList<>();
    super.draw();
    if (!drawing.isEmpty()) {
      shown = drawing;
    }
  }

  public void text(String str, float x, float y) {
    drawing.add(str);
    super.text(str, x, y);
  }

  class Heard extends SoundFile {
    String name;
    Heard(String _name) {
      super(Sketch.this, _name);
      name = _name;
    }
    public void play() {
      heard.add(name);
    }
  }

  void close() throws Exception {
    surface.stopThread();
    EventQueue.invokeAndWait(gApp.jf::dispose);
  }

  /** The sketch's drawing area on the screen, which Processing centres in a frame of at least 128 x 128. */
  Point origin() {
    return ((java.awt.Component) surface.getNative()).getLocationOnScreen();
  }

  void move(int x, int y) {
    Point p = origin();
    robot.mouseMove(p.x + x, p.y + y);
    waitMillis(300);
  }

  void click(int x, int y) {
    click(x, y, InputEvent.BUTTON1_DOWN_MASK);
  }

  void click(int x, int y, int button) {
    Point p = origin();
    clickScreen(p.x + x, p.y + y, button);
  }

  static void clickScreen(int x, int y, int button) {
    robot.mouseMove(x, y);
    waitMillis(300);
    robot.mousePress(button);
    waitMillis(100);
    robot.mouseRelease(button);
    waitMillis(300);
  }

  /** Presses at x, y, moves steps times by dx, dy, and lets go there. */
  void drag(int x, int y, int dx, int dy, int steps) {
    Point p = origin();
    move(x, y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    for (int i = 1; i <= steps; i++) {
      robot.mouseMove(p.x + x + dx * i, p.y + y + dy * i);
      waitMillis(50);
    }
    waitMillis(300);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    waitMillis(300);
  }

  void wheel(int x, int y, int count) {
    move(x, y);
    robot.mouseWheel(count);
    waitMillis(300);
  }

  Color at(int x, int y) {
    Point p = origin();
    return robot.getPixelColor(p.x + x, p.y + y);
  }

  /** Shows the stand-in for the game's window, right of the sketch with its drawer open, on the given page. */
  static void game(String... page) throws Exception {
    noGame();
    String[] args = new String[page.length + 1];
    args[0] = "900,0";
    System.arraycopy(page, 0, args, 1, page.length);
    EventQueue.invokeAndWait(() -> GameWindow.main(args));
    waitMillis(1500);
  }

  static void noGame() throws Exception {
    for (java.awt.Frame f : java.awt.Frame.getFrames()) {
      if (f.getTitle().equals("GameWindow")) {
        EventQueue.invokeAndWait(f::dispose);
      }
    }
    noDeadFrames();
  }

  void openDrawer() {
    click(230, 147);
    waitFor(() -> width == 840);
  }

  /** Counts the pixels near colour rgb in the given area of the window. */
  int pixels(int x, int y, int w, int h, int rgb) {
    Point p = origin();
    java.awt.image.BufferedImage img = robot.createScreenCapture(new java.awt.Rectangle(p.x + x, p.y + y, w, h));
    int n = 0;
    for (int i = 0; i < w; i++) {
      for (int j = 0; j < h; j++) {
        int c = img.getRGB(i, j);
        boolean near = true;
        for (int shift = 0; shift <= 16; shift += 8) {
          near &= Math.abs((c >> shift & 0xff) - (rgb >> shift & 0xff)) < 48;
        }
        n += near ? 1 : 0;
      }
    }
    return n;
  }

  boolean shows(String text) {
    waitFor(() -> shown.contains(text), 3000);
    return shown.contains(text);
  }

  static void waitMillis(int ms) {
    try {
      Thread.sleep(ms);
    }
    catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  static void waitFor(BooleanSupplier done) {
    if (!waitFor(done, 20000)) {
      throw new AssertionError("timed out");
    }
  }

  static boolean waitFor(BooleanSupplier done, int ms) {
    long end = System.currentTimeMillis() + ms;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      waitMillis(50);
    }
    return true;
  }
}
