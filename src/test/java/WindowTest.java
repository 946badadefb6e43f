import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Point;
import java.awt.event.InputEvent;

import org.junit.jupiter.api.Test;

/** Minimize and drag (close is in ChecklistTest, as it ends the program). */
class WindowTest {
  @Test
  void minimizeIconifiesAndDraggingTheBackgroundMovesTheWindow() throws Exception {
    Sketch s = Sketch.launch(ChecklistTest.ITEMS, null);
    Point before = s.origin();
    s.move(150, 250);
    Sketch.robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    for (int i = 1; i <= 10; i++) {
      Sketch.robot.mouseMove(before.x + 150 + 6 * i, before.y + 250 + 4 * i);
      Sketch.waitMillis(50);
    }
    Sketch.waitMillis(300);
    Sketch.robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    Sketch.waitMillis(300);
    assertEquals(new Point(before.x + 60, before.y + 40), s.origin());

    s.click(210, 10);
    Sketch.waitFor(() -> (s.gApp.jf.getExtendedState() & Frame.ICONIFIED) != 0);
    s.close();
  }

  @Test
  void aDragThatStartsOnAWidgetLeavesTheWindow() throws Exception {
    Sketch s = Sketch.launch(ChecklistTest.ITEMS, null);
    Point before = s.origin();
    s.move(125, 15);
    Sketch.robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    Sketch.robot.mouseMove(before.x + 185, before.y + 55);
    Sketch.waitMillis(300);
    Sketch.robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    Sketch.waitMillis(300);
    assertEquals(before, s.origin());
    s.close();
  }
}
