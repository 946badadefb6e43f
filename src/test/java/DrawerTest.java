/*
 * Checks the drawer, the wide panel that the tab at 230,147 opens, as it reads the GameWindow
 * image that Sketch.game places at 900,0. Each test launches a fresh sketch with
 * ChecklistTest.ITEMS and ends by disposing the game window before closing the sketch. Pages are
 * named by the argument strings that GameWindow's main accepts. Several expected numbers are the
 * same ones RulesTest pins down for the exp calculators.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.InputEvent;
import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import processing.core.PImage;

/** The drawer reading the stand-in for the game's window. */
class DrawerTest {
  Sketch s;

  @BeforeEach
  void launch() throws Exception {
    s = Sketch.launch(ChecklistTest.ITEMS, null);
  }

  @AfterEach
  void close() throws Exception {
    // Disposes the game window first, so the next test starts without one.
    Sketch.noGame();
    s.close();
  }

  @Test
  void theTabOpensAndClosesTheDrawer() throws Exception {
    s.openDrawer();
    // The drawer widens the sketch to 840 and makes it opaque. Closed at 240 wide, it returns to
    // 0.75.
    assertEquals(840, s.gApp.jf.getWidth());
    assertEquals(1.0F, s.gApp.jf.getOpacity());
    assertTrue(s.shows("AbilityTimer version 0.81"));
    s.click(230, 147);
    Sketch.waitFor(() -> s.width == 240);
    assertEquals(0.75F, s.gApp.jf.getOpacity());
  }

  @Test
  void raidShowsHpAndRingsOnceWhenTheParticipantsReachTheThreshold() throws Exception {
    s.openDrawer();
    // 12 participants and two enemy HPs. With three numbers, GameWindow draws the enemies at
    // places 1 and 2 rather than the big one.
    Sketch.game("raid", "12", "80", "37");
    assertTrue(s.shows("80%"));
    assertTrue(s.shows("37%"));
    assertTrue(s.shows("Bells when"));
    s.wheel(340, 140, -14);
    s.click(387, 142);
    // After the wheel and the click the bell threshold is 13. The next page reaches 13
    // participants, so joined.mp3 must play exactly once in the following 1.5 s.
    assertEquals(13, s.gScouter.playersBox.getValue());
    Sketch.game("raid", "13", "80", "37");
    Sketch.waitMillis(1500);
    assertEquals(List.of("joined.mp3"), s.heard);
  }

  @Test
  void accessoryPageGivesTheMaterialsExp() throws Exception {
    s.openDrawer();
    // 6835 is the calculateExpToMax(40, 12, 40) that RulesTest expects for level 12 with NEXT 40.
    Sketch.game("accessory", "enhance", "SR", "12", "40");
    assertTrue(s.shows("Lv    12"));
    assertTrue(s.shown.containsAll(List.of("SR", "NEXT  40", "to  Lv40:  6835exp", "as a bait:  339exp", "Weekly Accessory P : ? / 2500")));
    // two SSR of the same element at level 1
    s.click(680, 112);
    s.click(680, 112);
    // The padded texts are compared whole, spaces included, so changing a column width breaks
    // these checks. 23 and NEXT 35 are the pair that RulesTest expects calculateLvFromExp(1610) to
    // give.
    assertTrue(s.shows("              23"), s.shown.toString());
    assertTrue(s.shown.containsAll(List.of(" 2", " 1200", "  200", "NEXT   35", "  Super Lv    28")));
    // right click, wheel and AC
    s.click(535, 112, InputEvent.BUTTON3_DOWN_MASK);
    assertEquals(2, s.gScouter.accetotal.ar[0].rareBox.getValue());
    s.wheel(575, 112, -3);
    assertEquals(4, s.gScouter.accetotal.ar[0].lvBox.getValue());
    // The button at 490,285 clears the material rows, leaving 0 items.
    s.click(490, 285);
    assertTrue(s.shows("    0"));
    assertEquals(0, s.gScouter.accetotal.ar[0].getItems());
  }

  @Test
  void weaponPageGivesTheMaterialsExp() throws Exception {
    s.openDrawer();
    Sketch.game("weapon", "SSR", "7", "95");
    assertTrue(s.shows("SL     7"));
    assertTrue(s.shown.containsAll(List.of("SSR", "NEXT  95", "to  SL20:  3335exp")));
    // two SSR at level 5
    s.click(655, 154);
    s.click(655, 154);
    // The page's piled 465 plus 1500 from two level-5 SSR is 1965, which RulesTest maps to SL 14
    // with 135 to next.
    assertTrue(s.shows("              14"), s.shown.toString());
    assertTrue(s.shown.containsAll(List.of(" 1500", "NEXT  135")));
    s.click(490, 245);
    assertTrue(s.shows("    0"));
  }

  @Test
  void weeklyAccessoryPIsReadAndCountedAgainst2500() throws Exception {
    s.openDrawer();
    Sketch.game("weekly", "2400");
    // Waits until the weekly points are read before checking their value.
    Sketch.waitFor(() -> s.gScouter.weeklyAccePFound);
    assertEquals(2400, s.gScouter.weeklyAcceP);
    Sketch.game("accessory", "info", "N", "20", "0");
    assertTrue(s.shows("Weekly Accessory P : 2400 / 2500"));
    assertTrue(s.shown.contains("N"));
    // three SSR: 300 AcceP, 100 of them left this week
    for (int i = 0; i < 3; i++) {
      s.click(680, 112);
    }
    assertTrue(s.shows("  200"), s.shown.toString());
    assertTrue(s.shown.containsAll(List.of("  100", "------")));
  }

  @Test
  void dmmLayoutIsReadAtItsOwnPlaces() throws Exception {
    s.openDrawer();
    // The "dmm" argument moves every value to that layout's own places. Reading it sets the
    // japanese flag.
    Sketch.game("weekly", "dmm", "1234");
    Sketch.waitFor(() -> s.gScouter.weeklyAcceP == 1234);
    Sketch.game("accessory", "enhance", "dmm", "SSR", "7", "95");
    assertTrue(s.shows("Lv     7"));
    assertTrue(s.shown.containsAll(List.of("SSR", "NEXT  95", "Weekly Accessory P : 1234 / 2500")));
    Sketch.game("accessory", "info", "dmm", "R", "25", "120");
    assertTrue(s.shows("Lv    25"));
    assertTrue(s.shown.containsAll(List.of("R", "NEXT 120")));
    Sketch.game("raid", "dmm", "3", "64");
    assertTrue(s.shows("64%"));
    assertTrue(s.gScouter.japanese);
  }

  @Test
  void cameraSavesTheGameImageOrFails() throws Exception {
    // With no game window up, the camera click fails with fail.mp3 and saves nothing.
    s.click(190, 10);
    assertEquals(List.of("fail.mp3"), s.heard);
    Sketch.game("weekly", "2400");
    s.move(150, 200);
    s.click(190, 10);
    assertEquals(List.of("fail.mp3", "coin.mp3"), s.heard);
    File[] shots = s.folder.toFile().listFiles((dir, name) -> name.endsWith(".jpg"));
    assertEquals(1, shots.length);
    PImage shot = s.loadImage(shots[0].getPath());
    // The saved jpg is the 960 x 640 game image alone, without the 8-row strip above it.
    assertEquals(960, shot.width);
    assertEquals(640, shot.height);
  }
}
