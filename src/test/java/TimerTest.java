/*
 * Checks the countdown. Hovering the left bar shows a duration, and clicking it starts a timer in
 * a small half-transparent window. A click there cancels it without a sound, and at zero the chime
 * plays and the checklist returns at full size.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The countdown timer. */
class TimerTest {
  @Test
  void theBarStartsTheCountdownAndAClickCancelsIt() throws Exception {
    Sketch s = Sketch.launch(ChecklistTest.ITEMS, null);
    // 25 s at the top, 5 s more every 7 px
    s.move(30, 11);
    assertTrue(s.shows("25sec"));
    s.move(30, 12);
    assertTrue(s.shows("30sec"));
    s.click(30, 75);
    // 130 x 100, in a frame that Processing keeps at least 128 high
    Sketch.waitFor(() -> s.gApp.jf.getWidth() == 130 && s.gApp.jf.getHeight() == 128);
    assertEquals(0.5F, s.gApp.jf.getOpacity());
    Sketch.waitFor(() -> s.shown.stream().anyMatch(t -> t.matches("07[0-4]\\.\\d")));
    s.click(50, 20);
    Sketch.waitFor(() -> s.width == 240 && s.height == 320);
    assertEquals(0.75F, s.gApp.jf.getOpacity());
    assertTrue(s.heard.isEmpty());
    s.close();
  }

  @Test
  void atZeroTheChimePlaysAndTheChecklistComesBack() throws Exception {
    Sketch s = Sketch.launch(ChecklistTest.ITEMS, null);
    s.click(30, 11);
    Sketch.waitFor(() -> s.gApp.isTimerMode());
    ((AbilityTimer.TimerDisplay) s.gTimerModeItems.get(0)).endTime = s.millis() + 500;
    Sketch.waitFor(() -> s.width == 240);
    assertTrue(s.shows("Daily"));
    assertEquals(List.of("chime.mp3"), s.heard);
    s.close();
  }
}
