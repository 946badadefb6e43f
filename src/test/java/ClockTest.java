/*
 * Checks the clock and the gem-quest table against times computed here with java.time from
 * AbilityTimer.NutakuGemTimeTable. The table holds three hours per weekday, Monday first. A
 * negative entry means no quest, and a fractional hour means half past. The first test sets the
 * JVM default zone to Tokyo so that the local zone differs from Los Angeles, and restores it in
 * finally.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/** The clock of the provider's zone and the gem-quest times. */
class ClockTest {
  static final ZoneId LA = ZoneId.of("America/Los_Angeles");
  static final ZoneId TOKYO = ZoneId.of("Asia/Tokyo");

  static boolean gemTime(ZonedDateTime t) {
    // Turns the time into fractional hours, so 14:45 becomes 14.75. Each gem start then opens a
    // half-hour window, and Monday's getValue() of 1 maps to table indices 0 to 2.
    float hour = t.getHour() + t.getMinute() / 60F;
    for (int i = 0; i < 3; i++) {
      float gem = AbilityTimer.NutakuGemTimeTable[(t.getDayOfWeek().getValue() - 1) * 3 + i];
      if (gem >= 0 && gem <= hour && hour < gem + 0.5F) {
        return true;
      }
    }
    return false;
  }

  /** The clock's text as it should read now in zone, in either of its two forms. */
  static String clockPattern(ZoneId zone) {
    // For example, Tue the 5th at 09:xx gives "Tue ( 5 )?09:\d\d(:\d\d)?". This matches both "Tue
    // 5 09:12" and "Tue 09:12:33".
    ZonedDateTime t = ZonedDateTime.now(zone);
    return t.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US) + " (" + String.format("%2d", t.getDayOfMonth())
      + " )?" + String.format("%02d", t.getHour()) + ":\\d\\d(:\\d\\d)?";
  }

  static boolean showsClock(Sketch s, ZoneId zone) {
    return Sketch.waitFor(() -> s.shown.stream().anyMatch(t -> t.matches(clockPattern(zone))), 3000);
  }

  /** The week's Nutaku gem-quest times from now on, as the table lists them in zone local. */
  static List<String> weekTable(ZoneId local) {
    ZonedDateTime start = ZonedDateTime.now(LA).truncatedTo(ChronoUnit.MINUTES);
    // Rounds up to the next quarter hour in Los Angeles: 10:07 becomes 10:15, while 10:00 stays,
    // since (15 - 0) % 15 is 0.
    start = start.plusMinutes((15 - start.getMinute() % 15) % 15);
    List<ZonedDateTime> slots = new ArrayList<>();
    for (int i = 0; i < 21; i++) {
      float gem = AbilityTimer.NutakuGemTimeTable[i];
      if (gem < 0) {
        continue;
      }
      // Takes the slot on weekday i / 3 + 1, on or after start, at the table's whole hour, using
      // minute 30 when the hour has a fraction.
      ZonedDateTime t = start.with(TemporalAdjusters.nextOrSame(DayOfWeek.of(i / 3 + 1)))
        .withHour((int) gem).withMinute(gem % 1 > 0 ? 30 : 0);
      // A slot earlier than start moves on a week, so every slot falls within the seven days from
      // start before it is shown in the local zone.
      slots.add((t.isBefore(start) ? t.plusWeeks(1) : t).withZoneSameInstant(local));
    }
    // The earliest instant is the next quest, which its line wraps in > <. The == test works
    // because next is the same object that stays in the list.
    slots.sort(null);
    ZonedDateTime next = slots.get(0);
    // The list is then re-sorted by local time of day, so each weekday's line lists its slots in
    // clock order after the zone shift may have moved them across days.
    slots.sort((a, b) -> a.toLocalTime().compareTo(b.toLocalTime()));
    List<String> lines = new ArrayList<>();
    for (DayOfWeek d : DayOfWeek.values()) {
      String line = d.getDisplayName(TextStyle.SHORT, Locale.US) + " ";
      for (ZonedDateTime t : slots) {
        if (t.getDayOfWeek() == d) {
          String hhmm = String.format("%02d:%02d", t.getHour(), t.getMinute());
          line += (t == next) ? ">" + hhmm + "<" : " " + hhmm + " ";
        }
      }
      lines.add(line);
    }
    return lines;
  }

  @Test
  void nutakuShowsLosAngelesTimeYellowInGemTimeAndTheWeekOnHover() throws Exception {
    TimeZone saved = TimeZone.getDefault();
    // Makes Tokyo the zone that the table calls "your Timezone".
    TimeZone.setDefault(TimeZone.getTimeZone(TOKYO));
    try {
      Sketch s = Sketch.launch(ChecklistTest.ITEMS, null);
      s.move(150, 200);
      assertTrue(showsClock(s, LA));
      assertTrue(s.shown.contains("America/Los_Angeles"));
      // More than 100 yellow pixels in the clock area must show exactly when the current Los
      // Angeles time falls in a gem window.
      assertEquals(gemTime(ZonedDateTime.now(LA)), s.pixels(157, 299, 82, 20, 0xffff00) > 100);

      // Hovering at 190,308 brings up the week table in the local zone.
      s.move(190, 308);
      assertTrue(s.shows("Gem Quest on your Timezone"));
      assertTrue(showsClock(s, TOKYO));
      assertTrue(s.shown.containsAll(weekTable(TOKYO)), s.shown + " " + weekTable(TOKYO));
      assertTrue(s.shown.contains("Asia/Tokyo"));
      s.close();
    }
    finally {
      TimeZone.setDefault(saved);
    }
  }

  @Test
  void dmmShowsTokyoTimeWithoutGemQuests() throws Exception {
    // With this service row the clock runs on Tokyo time, draws no yellow at all, and shows no
    // table on hover.
    Sketch s = Sketch.launch("kind,name,value\nservice,DMM,\nmission,Daily,1\n", null);
    s.move(150, 200);
    assertTrue(showsClock(s, TOKYO));
    assertTrue(s.shown.contains("Asia/Tokyo"));
    assertEquals(0, s.pixels(157, 299, 82, 20, 0xffff00));
    s.move(190, 308);
    assertFalse(s.shows("Gem Quest on your Timezone"));
    s.close();
  }
}
