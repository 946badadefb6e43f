/*
 * Checks the drawer's rules without the sketch window. These are the accessory and weapon exp
 * calculators, every OCR engine against cells drawn by GameWindow.digit and GameWindow.bits, and
 * game-window detection on a real undecorated frame. The AbilityTimer t is used only to build
 * inner rows, constants, engines and a Scouter. The OCR engines need initializeOcrEngines before
 * their fields are read.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import processing.core.PImage;

/** The rules the drawer rests on: the exp calculators, the OCR engines and the frame signature. */
class RulesTest {
  /**
   * JUnit makes a new instance for each test, so every test gets its own t.
   */
  AbilityTimer t = new AbilityTimer();

  @Test
  void accessoryExp() {
    // The enhance page at level 12 with NEXT 40 shows this 6835 as "to Lv40". At level 40 with 0
    // next, nothing remains.
    assertEquals(6835, AbilityTimer.calculateExpToMax(40, 12, 40));
    assertEquals(0, AbilityTimer.calculateExpToMax(40, 40, 0));
    assertEquals(30, AbilityTimer.calculatePiledExp(3, 15, 20));
    assertEquals(1045, AbilityTimer.calculatePiledExp(20, 0, 20));
    // calculateLvFromExp(30) returns {3, 15}, the inverse of calculatePiledExp(3, 15, 20) = 30. A
    // huge total stops at level 50 with 0 next.
    assertArrayEquals(new int[] {3, 15}, AbilityTimer.calculateLvFromExp(30));
    assertArrayEquals(new int[] {23, 35}, AbilityTimer.calculateLvFromExp(1610));
    assertArrayEquals(new int[] {50, 0}, AbilityTimer.calculateLvFromExp(100000));
    // material: rarity SR at level 10 gives 200 + 18, the same element half again
    AbilityTimer.AcceRow same = t.new AcceRow(0, 0, 0, 2);
    AbilityTimer.AcceRow diff = t.new AcceRow(0, 0, 1, 0);
    same.lvBox.setValue(10);
    same.numBox.setValue(2);
    diff.numBox.setValue(3);
    // Worked through: (200 + 18) * 1.5 = 327 exp for each same-element SR at level 10, and 30
    // AcceP each.
    assertEquals(2 * 327, same.getExp());
    assertEquals(2 * 30, same.getAcceP());
    // The other material gives 50 exp and 1 AcceP each.
    assertEquals(3 * 50, diff.getExp());
    assertEquals(3, diff.getAcceP());
  }

  @Test
  void weaponExp() {
    // The three middle numbers are the SR and SSR icon colours that GameWindow.RARITY_COLORS
    // draws.
    AbilityTimer.WeaponConstant sr = t.new WeaponConstant("SR", 20, 117, 133, 148, 1);
    AbilityTimer.WeaponConstant ssr = t.new WeaponConstant("SSR", 20, 183, 131, 75, 2);
    assertEquals(240, AbilityTimer.calcWeaponExpToMax(sr, 18, 50));
    assertEquals(0, AbilityTimer.calcWeaponExpToMax(sr, 20, 0));
    assertEquals(0, AbilityTimer.calcWeaponPiledExp(sr, 1, 10));
    assertEquals(465, AbilityTimer.calcWeaponPiledExp(ssr, 7, 95));
    // 1965 is the total the weapon page in DrawerTest reaches: 465 piled at SL 7 with 95 next,
    // plus 1500.
    assertArrayEquals(new int[] {14, 135}, AbilityTimer.calcWeaponLvFromExp(ssr, 1965));
    assertArrayEquals(new int[] {31, 0}, AbilityTimer.calcWeaponLvFromExp(ssr, 100000));
    assertEquals(750, AbilityTimer.calcWeaponExp(2, 5));
    assertEquals(1500, AbilityTimer.calcWeaponExp(5, 3));
    assertEquals(80, AbilityTimer.calcWeaponExp(3, 4));
    assertEquals(0, AbilityTimer.calcWeaponExp(6, 4));
  }

  static PImage cell(int w, int h, int digit) {
    // The image starts black, and digit draws nothing for -1, so cell(w, h, -1) is a blank cell.
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    GameWindow.digit(img.createGraphics(), digit, 0, 0, w, h);
    return new PImage(img);
  }

  @Test
  void ocrReadsDigitsBlanksAndSolidCellsAndFailsOnTheRest() {
    t.initializeOcrEngines();
    for (AbilityTimer.OcrEngine e : List.of(t.gOcrEnhLv, t.gOcrEnhNext, t.gOcrInfoLv, t.gOcrInfoNext, t.gOcrPlayers,
        t.gOcrSkillLv, t.gOcrSkillNext, t.gOcrDmmEnhLv, t.gOcrDmmEnhNext, t.gOcrDmmInfoNext, t.gOcrWeeklyAP, t.gOcrDmmWeeklyAP)) {
      for (int n = 0; n <= 9; n++) {
        // Each engine must read every digit drawn at its own cell size.
        assertEquals(n, e.ocr(cell(e.getW(), e.getH(), n)), e.getW() + "x" + e.getH() + " " + n);
      }
      // A blank cell reads 10, and an all-white one, the inverted blank, reads 11.
      assertEquals(10, e.ocr(cell(e.getW(), e.getH(), -1)));
      PImage solid = cell(e.getW(), e.getH(), -1);
      solid.filter(PImage.INVERT);
      assertEquals(11, e.ocr(solid));
      // the left half of an 8 is no digit
      PImage half = cell(e.getW(), e.getH(), 8);
      BufferedImage img = (BufferedImage) half.getNative();
      Graphics2D g = img.createGraphics();
      g.setColor(java.awt.Color.BLACK);
      // Blackens everything from the middle column rightward. The rectangle runs past the image
      // and is clipped.
      g.fillRect(e.getW() / 2, 0, e.getW(), e.getH());
      assertEquals(-1, e.ocr(new PImage(img)));
    }
    // the bitmap engine: a glyph, blank, solid, or no match
    BufferedImage v = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
    // The Lv mark reads 0 on gOcrV. A blank cell reads 2, a solid one 3, and a digit matches
    // nothing.
    GameWindow.bits(v.createGraphics(), GameWindow.LV_MARK, 8, 0, 0);
    assertEquals(0, t.gOcrV.ocr(new PImage(v)));
    assertEquals(2, t.gOcrV.ocr(cell(8, 8, -1)));
    PImage solid = cell(8, 8, -1);
    solid.filter(PImage.INVERT);
    assertEquals(3, t.gOcrV.ocr(solid));
    assertEquals(-1, t.gOcrV.ocr(cell(8, 8, 4)));
    BufferedImage myPage = new BufferedImage(15, 16, BufferedImage.TYPE_INT_RGB);
    GameWindow.bits(myPage.createGraphics(), GameWindow.MY_PAGE, 15, 0, 0);
    assertEquals(0, t.gOcrMyPage.ocr(new PImage(myPage)));
    assertEquals(1, t.gOcrMyPageDark.ocr(cell(15, 16, -1)));
  }

  @Test
  void theGameImageIsFoundUnderItsFrameSignatureOnly() throws Exception {
    List<String> page = List.of("weapon", "SR", "12", "345");
    BufferedImage win = GameWindow.window(page);
    // Clears stale frames so none covers the window that the Scouter captures.
    Sketch.noDeadFrames();
    JFrame frame = new JFrame();
    EventQueue.invokeAndWait(() -> {
      frame.setUndecorated(true);
      frame.add(new JLabel(new ImageIcon(win)));
      frame.pack();
      frame.setLocation(1000, 300);
      frame.setVisible(true);
    });
    // Gives the frame time to be painted before the screen is read.
    Sketch.waitMillis(1500);
    AbilityTimer.Scouter scouter = t.new Scouter("AbilityTimer", "0.81");
    // only this window is read, whatever else the screen shows
    scouter.area = new java.awt.Rectangle(frame.getLocationOnScreen(), frame.getSize());
    scouter.detectGameWindow();
    assertTrue(scouter.gameWindowDetected);
    BufferedImage expected = GameWindow.page(page);
    // Sampling every 7th row and 3rd column, windowImg must equal the page alone, so the 8-row
    // signature strip is cut off above it.
    for (int y = 0; y < 640; y += 7) {
      for (int x = 0; x < 960; x += 3) {
        assertEquals(expected.getRGB(x, y) & 0xffffff, scouter.windowImg.pixels[y * 960 + x] & 0xffffff);
      }
    }
    // one pixel of the signature out of place, and nothing is found
    win.setRGB(142, 6, 0);
    // Repaints the frame so the screen shows the changed pixel before the second detection.
    EventQueue.invokeAndWait(frame::repaint);
    Sketch.waitMillis(1000);
    scouter.detectGameWindow();
    assertFalse(scouter.gameWindowDetected);
    EventQueue.invokeAndWait(frame::dispose);
  }
}
