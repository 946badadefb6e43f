/*
 * Checks window moves: dragging the background moves the window by the drag distance, while a drag
 * that starts on a widget leaves it in place, and the button at 210,10 iconifies it.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Point;

import org.junit.jupiter.api.Test;

/** Minimize and drag (close is in ChecklistTest, as it ends the program). */
class WindowTest {
  @Test
  void minimizeIconifiesAndDraggingTheBackgroundMovesTheWindow() throws Exception {
    Sketch s = Sketch.launch(ChecklistTest.ITEMS, null);
    Point before = s.origin();
    // Ten steps of 6,4 px add up to 60,40, the move the origin must show.
    s.drag(150, 250, 6, 4, 10);
    assertEquals(new Point(before.x + 60, before.y + 40), s.origin());

    s.click(210, 10);
    Sketch.waitFor(() -> (s.gApp.jf.getExtendedState() & Frame.ICONIFIED) != 0);
    s.close();
  }

  @Test
  void aDragThatStartsOnAWidgetLeavesTheWindow() throws Exception {
    Sketch s = Sketch.launch(ChecklistTest.ITEMS, null);
    Point before = s.origin();
    s.drag(125, 15, 60, 40, 1);
    assertEquals(before, s.origin());
    s.close();
  }
}
