/*
 * Runs the mission checklist end to end. Each test writes Items.csv and save.csv into a fresh
 * sketch folder through Sketch.launch, then checks the texts recorded from the last frame, the red
 * check pixels read by the Robot, and the values in gMissions. Missions are the rows of kind
 * "mission" in file order, and values() and checks() index them in that same order. The close test
 * runs the program as a separate process, finds its window by scanning the screen, reads save.csv
 * after the process exits, and relaunches to see the saved checks come back.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.event.InputEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The start, the mission checklist and its save.csv. */
class ChecklistTest {
  /**
   * The value column sets how many boxes a mission has: Daily 2, Raids 4, Quests 1. The service
   * row sits between the missions and takes no box row.
   */
  static final String ITEMS = "kind,name,value\nmission,Daily,2\nservice,Nutaku,\nmission,Raids,4\nmission,Quests,1\n";

  /**
   * Returns each mission's checked count, in list order.
   */
  static int[] values(Sketch s) {
    return s.gMissions.stream().mapToInt(m -> m.getValue()).toArray();
  }

  /**
   * Boxes start at x 115 and are 25 px apart, and mission rows start at y 5 and are 29 px apart.
   * For example, mission 1, box 3 is the 20 x 20 square at (190, 34). The result is positive only
   * when that box is drawn red.
   */
  static int checks(Sketch s, int mission, int box) {
    return s.pixels(115 + 25 * box, 5 + 29 * mission, 20, 20, 0xff0000);
  }

  /** The top left corner of a window on the black screen, found as a sketch run as its own process has no handle here. */
  static Point corner() {
    // Scans the top 100 x 100 pixels row by row and returns the first pixel that is not black.
    // This relies on the screen around the origin being black, and it returns null while the
    // window is not up yet.
    BufferedImage img = Sketch.robot.createScreenCapture(new Rectangle(0, 0, 100, 100));
    for (int y = 0; y < 100; y++) {
      for (int x = 0; x < 100; x++) {
        if ((img.getRGB(x, y) & 0xffffff) != 0) {
          return new Point(x, y);
        }
      }
    }
    return null;
  }

  @Test
  void startShowsTheMissionsWithTheirSavedChecks() throws Exception {
    // save.csv rows go to the missions by position; the service row takes none
    Sketch s = Sketch.launch(ITEMS, "value\n1\n5\n");
    // The saved 1 and 5 give Daily 1 and Raids 4, because 5 is more than Raids' four boxes. Quests
    // gets 0 because save.csv has no third row.
    assertTrue(s.gApp.jf.isUndecorated());
    assertTrue(s.gApp.jf.isAlwaysOnTop());
    assertEquals(new Dimension(240, 320), s.gApp.jf.getSize());
    assertTrue(s.shown.containsAll(List.of("Daily", "Raids", "Quests", "America/Los_Angeles")));
    assertArrayEquals(new int[] {1, 4, 0}, values(s));
    assertTrue(checks(s, 0, 0) > 0);
    assertEquals(0, checks(s, 0, 1));
    assertTrue(checks(s, 1, 3) > 0);
    assertEquals(0, checks(s, 2, 0));
    assertEquals(0, s.at(225, 140).getRed(), "drawer tab");
    s.close();
  }

  @Test
  void withoutMissionsTheErrorShows() throws Exception {
    // A null Items.csv means no file is written at all, and the second file has only a service
    // row, so neither run yields a mission.
    for (String items : new String[] {null, "kind,name,value\nservice,DMM,\n"}) {
      Sketch s = Sketch.launch(items, null);
      assertTrue(s.shown.contains("Items.csv is corrupted or missing."));
      // The red error text must fill part of the band at y 150.
      assertTrue(s.pixels(8, 150, 200, 12, 0xff0000) > 0);
      assertTrue(s.gMissions.isEmpty());
      s.close();
    }
  }

  @Test
  void clicksKeepTheChecksAPrefix() throws Exception {
    Sketch s = Sketch.launch(ITEMS, null);
    // Clicking box 2 of Raids at 0 checks boxes 0 to 2, giving 3.
    s.click(125 + 25 * 2, 15 + 29);
    assertArrayEquals(new int[] {0, 3, 0}, values(s));
    assertTrue(checks(s, 1, 0) > 0);
    // Clicking box 1 while Raids is at 3 unchecks it and every box after it, leaving 1.
    s.click(125 + 25 * 1, 15 + 29);
    assertArrayEquals(new int[] {0, 1, 0}, values(s));
    assertEquals(0, checks(s, 1, 2));
    s.close();
  }

  @Test
  void closeSavesTheChecksForTheNextStart() throws Exception {
    Path folder = Files.createTempDirectory("sketch");
    Sketch.data(folder, ITEMS, null);
    // no window of this JVM may be under the clicks, lest its close button end the tests
    Sketch.closeLast();
    // Starts the same java binary with the test class path, running AbilityTimer's main at 0,0 on
    // the prepared folder.
    String jvm = ProcessHandle.current().info().command().get();
    Process p = new ProcessBuilder(jvm, "-cp", System.getProperty("java.class.path"), "AbilityTimer",
        "--location=0,0", "--sketch-path=" + folder).inheritIO().start();
    try {
      // corner() is called twice because the window can appear between the calls. A null corner
      // stops the check before the pixel is read.
      Sketch.waitFor(() -> corner() != null && Sketch.robot.getPixelColor(corner().x + 200, corner().y + 230).getRed() == 224);
      Point p0 = corner();
      Sketch.robot.mouseMove(p0.x + 150, p0.y + 200);
      Sketch.waitMillis(1000);
      // Clicking Raids box 1 from a fresh start gives the value 2. The click at 230,10 is the
      // close button, which must end the process within 20 s.
      Sketch.clickScreen(p0.x + 150, p0.y + 44, InputEvent.BUTTON1_DOWN_MASK);
      Sketch.clickScreen(p0.x + 230, p0.y + 10, InputEvent.BUTTON1_DOWN_MASK);
      assertTrue(p.waitFor(20, TimeUnit.SECONDS));
    }
    finally {
      // Runs in finally so that a child process which hangs or fails does not outlive the test.
      p.destroy();
    }
    // save.csv holds a header line and one value per mission, in mission order.
    assertEquals(List.of("value", "0", "2", "0"), Files.readAllLines(folder.resolve("save.csv")));

    // A new sketch on the same folder must read the saved values back.
    Sketch s = Sketch.launch(folder, ITEMS, null);
    assertArrayEquals(new int[] {0, 2, 0}, values(s));
    s.close();
  }
}
