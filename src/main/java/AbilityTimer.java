import java.awt.AWTException;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.JFrame;

import processing.awt.PSurfaceAWT;
import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PSurface;
import processing.data.Table;
import processing.data.TableRow;
import processing.event.MouseEvent;
import processing.sound.SoundFile;

public class AbilityTimer extends PApplet {
  enum AppMode {
       Checklist,
        Timer,
        }
  enum ServiceProvider {
       Nutaku,
        Dmm,
        }

  final boolean DebugOut = false;

// names for an executable version
  final String AppName = "AbilityTimer";
  final String AppVersion = "0.81";
  final String SaveFileName = "save.csv";
  final String ItemsFileName = "Items.csv";

  ArrayList<GuiItem> gTimerModeItems = new ArrayList<GuiItem>();
  ArrayList<GuiItem> gChecklistModeItems = new ArrayList<GuiItem>();
  ArrayList<Mission> gMissions = new ArrayList<Mission>();

// gDbg: object to facilitate debug
  Dbg gDbg = new Dbg(DebugOut);

// gApp: definition of my graphic application
  Appli gApp;

// gScouter: object to read display, search character information and fill it
  Scouter gScouter;

//
// void settings(): Processing interface to set up my graphic application before setup()
//
  public void settings() {
    // In a plain Java build, Processing requires size() to be called in settings().
    size (Appli.W, Appli.H);
  }

//
// void setup(): Processing interface for initial setup of my graphic application
//
  public void setup() {

// call exit handler at terminating this application
  prepareExitHandler();

// set undecorated, always-on-top window
    surface.setAlwaysOnTop(true);
    // A frame can be undecorated only while it is not displayable, so it is disposed first and
    // shown again after. Frame.setOpacity() in changeSize() also requires an undecorated frame.
    PSurfaceAWT.SmoothCanvas sc = (PSurfaceAWT.SmoothCanvas) surface.getNative();
    JFrame jframe = (JFrame) sc.getFrame();

    jframe.dispose();
    jframe.setUndecorated(true);
    jframe.setVisible(true);
    // The disposed window took the canvas's buffers with it, so new ones are made.
    sc.createBufferStrategy(2);
    surface.setResizable(true);

// set smooth drawing parameter
  smooth();

// set my graphic application
  gApp = new Appli(this, jframe);

// prepare object mSCOUTER
  gScouter = new Scouter(AppName, AppVersion);
  // The engines must be ready before the first scan reads the screen.
  initializeOcrEngines();

// prepare widgets at timer mode
    TimerDisplay tmdisp = new TimerDisplay(20, 5);
    gTimerModeItems.add(tmdisp);
    gTimerModeItems.add(new CloseButton(110, 0));
    gTimerModeItems.add(new MinimizeButton(90, 0));

// prepare widgets at checklist mode
    TimerBar tmbar = new TimerBar(5, 5, tmdisp);
    gChecklistModeItems.add(tmbar);

// read save.csv
    Table savedTbl = loadTable(SaveFileName, "header");

// read Items.csv to configure widgets
    Table itemTbl = loadTable(ItemsFileName, "header");
    // Default zone; a service row can change it. WallClock picks its table by comparing against
    // this zone.
    ZoneId zoneid = ZoneId.of("America/Los_Angeles");
    // i walks the save.csv rows and advances only on mission rows, so saved values are matched to
    // missions by position. Reordering missions in Items.csv moves saved checks to other missions.
    int i = 0, missionNum = 0;
    if (itemTbl != null) {

// reconfigure mission checkboxes
      for (TableRow itemRow : itemTbl.rows()) {
        String kind = itemRow.getString("kind");

        if (kind.equals("mission")) {
          String name = itemRow.getString("name");
          // For mission rows, "value" is the number of checkboxes.
          int items = itemRow.getInt("value");
          int value = 0;
          if (savedTbl != null) {
           if (i < savedTbl.getRowCount()) {
             TableRow savedRow = savedTbl.getRow(i);
             if (savedRow != null) {
               value = savedRow.getInt("value");
               i++;
             }
           }
          }
          // Mission rows are 29 pixels apart, starting at y 5.
          Mission m = new Mission(5, 5 + missionNum * 29, name, items, value);
          missionNum++;
          gChecklistModeItems.add(m);
          gMissions.add(m);
        }

// check service provider
        else if (kind.equals("service")) {
          String name = itemRow.getString("name");
          // Any other name keeps the default zone and provider.
          if (name.equals("DMM")) {
            zoneid = ZoneId.of("Asia/Tokyo");
            gApp.setServiceProvider(ServiceProvider.Dmm);
          }
        }
      }
    }
    // Also reached when Items.csv could not be loaded, since itemTbl is then null.
    if (missionNum == 0) {
      gChecklistModeItems.add(new ErrorLabel("Items.csv is corrupted or missing."));
    }

// prepare widgets excepting missions at checklist mode
    WallClock wallc = new WallClock(zoneid);
    gChecklistModeItems.add(wallc);
    gChecklistModeItems.add(new TimerBarLabel(tmbar));
    gChecklistModeItems.add(new CloseButton(220, 0));
    gChecklistModeItems.add(new MinimizeButton(200, 0));

    DrawerButton drawerb = new DrawerButton(220, 127);
    gChecklistModeItems.add(drawerb);
    gChecklistModeItems.add(new CameraButton(180, 0));

  }

//
// void draw(): Processing interface for main drawing
//
  long gPrevEpochSecond = 0;
  int gToggle = 0;
  public void draw() {
    
// assume background is selected until a widget under the mouse clears it
// (not while a button is held: a drag started on a widget never moves the window)
    if (!mousePressed) {
      gApp.setBgSelected(true);
    }

// check draw modes && display size
    boolean changed = (gApp.prevMode != gApp.mode);
    // A mode change only clears, resizes and resets state, then returns without drawing. The next
    // frame renders at the new size. Resetting gPrevEpochSecond makes the minute test fire on that
    // frame.
    if (changed) {
      background(224);
      gApp.changeSize(gDbg);
      gApp.setMustRedraw(true);
      gPrevEpochSecond = 0;
      gApp.prevMode = gApp.mode;
      return;
    }

// pick up items enable to redraw
    boolean mustRedraw = false;
    ArrayList<GuiItem> items = gTimerModeItems;
    // Timer mode redraws every frame so the tenths of a second keep moving.
    if (gApp.isTimerMode()) {
      mustRedraw = true;
    }
    else {
      items = gChecklistModeItems;

      long currentEpochSecond = Instant.now().getEpochSecond();
      // Bit 0x200 of millis() flips every 512 ms, and gToggle flips after each scan. A scan
      // therefore runs once per half-period, about every 0.5 s, however fast frames come.
      if (gScouter.enabled && (millis() & 0x200) == gToggle) {
        gScouter.detectGameWindow();
        mustRedraw = true;
        gToggle = (gToggle == 0)? 0x200 : 0;
      }
      // Otherwise the checklist is redrawn only on input, on request, on each new second during a
      // slot's last minute, or on each new minute.
      if (gApp.getMustRedraw() || mustRedraw || mousePressed || pmouseX != mouseX || pmouseY != mouseY ||
            (gApp.getLastOneMinute() && currentEpochSecond != gPrevEpochSecond) ||
            (currentEpochSecond/60) != (gPrevEpochSecond/60)) {
        mustRedraw = true;
      }
      gPrevEpochSecond = currentEpochSecond;
    }

// clear requirement to redraw
    gApp.setMustRedraw(false);

// if redraw necessary
    if (mustRedraw) {
      background(224);
      for (GuiItem item : items) {
        item.render();
      }
      return;
    }
  }

//
// relation between mouse position and responce
//

  int gPrevMouseX = 0, gPrevMouseY = 0;

  public void mousePressed() {

// save mouse pressed position
    gPrevMouseX = mouseX;
    gPrevMouseY = mouseY;

// select widget group according to current mode
    ArrayList<GuiItem> items = gTimerModeItems;
    if (gApp.isChecklistMode()) {
      items = gChecklistModeItems;
    }

// call press() of member in the group
    for (GuiItem item : items) {
      item.press();
    }
  }

  public void mouseReleased() {
  }

  public void mouseDragged() {
// if mouse dragged with background selected, move window along to mouse moving
    if (gApp.getBgSelected()) {
      java.awt.Point mouse = MouseInfo.getPointerInfo().getLocation();
      // Keeps the pressed point under the pointer: screen position minus the in-window position
      // saved at press time.
      surface.setLocation(mouse.x - gPrevMouseX, mouse.y - gPrevMouseY);
      // The pressed point is under the pointer again, so no widget that the pointer passed over
      // on the way clears bgSelected before the next drag.
      mouseX = gPrevMouseX;
      mouseY = gPrevMouseY;
    }
  }

  public void mouseWheel(MouseEvent event) {

// need redraw
    gApp.setMustRedraw(true);

// select widget group according to current mode
    ArrayList<GuiItem> items = gTimerModeItems;
    if (gApp.isChecklistMode()) {
      items = gChecklistModeItems;
    }

// call wheel() of member in the group
    for (GuiItem item : items) {
      item.wheel(event);
    }
  }

//
// prepare a Runnable exit handler to store currently collected checks in csv
//
  private void prepareExitHandler () {
    // The hook also runs when CloseButton calls exit(). It writes one "value" row per mission in
    // gMissions order, which setup() reads back by position.
    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
    public void run () {
      try {
// save state of mission checkboxes
        Table tbl = new Table();
        tbl.addColumn("value");
        for (Mission m : gMissions) {
          TableRow row = tbl.addRow();
          row.setInt("value", m.getValue());
        }
        saveTable(tbl, SaveFileName);

        stop();
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    }));
  }

//
// class to facilitate debug
//
  class Dbg {
    boolean enabled;
    int baseY;
    int mostRecentImageH;

    Dbg(boolean _enabled) {
      enabled = _enabled;
      baseY = 0;
      mostRecentImageH = 0;
    }

    public void pln(final String msg) {
      if (enabled) {
        println(msg);
      }
    }

    public void p(final String msg) {
      if (enabled) {
        print(msg);
      }
    }

    public void reset() {
      baseY = 5;
      mostRecentImageH = 0;
    }

    public void txt(final String msg) {
      if (enabled) {
// move below the tallest image put on the previous line
        baseY += mostRecentImageH + 8;
        mostRecentImageH = 0;

        textFont(gApp.font12);
        textSize(12);
        fill(64);

        text(msg, Appli.DebugX, baseY);
        baseY += 2;
      }
    }

    public void img(final PImage img, final int dx) {
      if (enabled) {
// reflect PImage img to frame
        image(img, Appli.DebugX + dx, baseY);
        if (mostRecentImageH < img.height) {
          mostRecentImageH = img.height;
        }
      }
    }
  }

// rgb color system
  class Rgb {
    int r, g, b;
    Rgb(final int c) {
      // Alpha in the top byte is ignored.
      r = (c>>16)&0xff;
      g = (c>>8)&0xff;
      b = c&0xff;
    }
    public int getR() {
      return r;
    }
    public int getG() {
      return g;
    }
    public int getB() {
      return b;
    }
  }

// numbers padded with leading spaces to the given width
  public static String nfspc(final int value, final int width) {
    // nfspc(7, 3) gives "  7". A value longer than width is returned unpadded.
    String str = nf(value);

// expand with spaces till just digit width
    for (int i = str.length(); i<width; i++) {
      str = " "+str;
    }
    return str;
  }

// computes the average color of an image
  public int averageOfImage(PImage img) {
    // Reads img.pixels directly and divides by the pixel count, so img must be non-empty with its
    // pixels loaded. The result has no alpha. For the 15 x 15 icons a channel sum stays below 225
    // * 255 = 57375.
    int r = 0, g = 0, b = 0;
    int w = img.width;
    int h = img.height;
    for (int i = 0; i < w * h; i++) {
      Rgb p = new Rgb(img.pixels[i]);
      r += p.getR();
      g += p.getG();
      b += p.getB();
    }
    r /= (w * h);
    g /= (w * h);
    b /= (w * h);
    return (r << 16) + (g << 8) + b;
  }

//
// void initializeOcrEngines()
//
  OcrEngine gOcrV;  
  OcrEngine gOcrBurst;
  OcrEngine gOcrMyPage;
  OcrEngine gOcrMyPageDark;
  OcrEngine gOcrEnhLv;
  OcrEngine gOcrEnhNext;
  OcrEngine gOcrInfoLv;
  OcrEngine gOcrInfoNext;
  OcrEngine gOcrPlayers;
  OcrEngine gOcrSkillLv;
  OcrEngine gOcrSkillNext;
  OcrEngine gOcrDmmEnhLv;
  OcrEngine gOcrDmmEnhNext;
  OcrEngine gOcrDmmInfoNext;
  OcrEngine gOcrWeeklyAP;
  OcrEngine gOcrDmmWeeklyAP;

  public void initializeOcrEngines() {

      // Each inner array is one glyph, with one short per pixel row from the top. The lowest w
      // bits hold the row, with its leftmost pixel in the highest of those bits. The glyph's index
      // is what ocr() returns on a match.
      final short [][] charV = {  // 8 x 8
        //  01234567
           {0b00000000, // 0
            0b00100010, // 1
            0b00100010, // 2
            0b00110110, // 3
            0b00010100, // 4
            0b00011100, // 5
            0b00011100, // 6
            0b00000000},// 7
           {0b00000000, // 0
            0b00000000, // 1
            0b00000000, // 2
            0b00100000, // 3
            0b00110000, // 4
            0b00011111, // 5
            0b00001111, // 6
            0b00000000},// 7
      };
      // "15 x 16" means 15 pixels wide and 16 rows, so the leading bit of each 16-digit literal is
      // 0 here.
      final short[][] burstOnOff = { // 15 x 16
        //  0         1
        //  0123456789abcdef
           {0b0111100011111110, // 0
            0b0110000000111111, // 1
            0b0000000000001111, // 2
            0b0111111111111111, // 3
            0b0111110111111100, // 4
            0b0111000001111000, // 5
            0b0111100001111000, // 6
            0b0111100011111000, // 7
            0b0111111111111111, // 8
            0b0111110111111100, // 9
            0b0111000001111000, // a
            0b0111001001111011, // b
            0b0100011001111000, // c
            0b0000111001111000, // d
            0b0011111001111111, // e
            0b0111111100000000},// f
           {0b0000111011101110, // 0
            0b0100111000000110, // 1
            0b0100111000000110, // 2
            0b0100111000000110, // 3
            0b0000010000000100, // 4
            0b0000000000000000, // 5
            0b0100000000000000, // 6
            0b0100111111111111, // 7
            0b0100110110111011, // 8
            0b0100110110111011, // 9
            0b0100110110111011, // a
            0b0100110110111011, // b
            0b0000110110111011, // c
            0b0000110110111011, // d
            0b0001111111111111, // e
            0b0000000000000000},// f
      };
      final short[][] myPage = { // 15 x 16
        //  0         1
        //  0123456789abcdef
           {0b0111111100111111, // 0
            0b0000000100111110, // 1
            0b0000000000110110, // 2
            0b0011110000111110, // 3
            0b0011111000011100, // 4
            0b0110011100000000, // 5
            0b0100001100000000, // 6
            0b0000000110000110, // 7
            0b0000000011000000, // 8
            0b0000100011100000, // 9
            0b0001110001110000, // a
            0b0011110000111000, // b
            0b0111111000111100, // c
            0b0111111100011100, // d
            0b0111111110001110, // e
            0b0111111110001110},// f
      };
  // OcrEngine1: OCR based on on-off bitmap
      gOcrV = new OcrEngine1(charV, 8, 8, 0.8F, 21);
      gOcrBurst = new OcrEngine1(burstOnOff, 15, 16, 0.85F, 20);
      gOcrMyPage = new OcrEngine1(myPage, 15, 16, 0.9F, 20);
      // Same glyphs as gOcrMyPage with a much lower threshold, so dimmer pixels still count as
      // set. searchJapanese() tries both.
      gOcrMyPageDark = new OcrEngine1(myPage, 15, 16, 0.28F, 20);

  // OcrEngine2: OCR based on wall shortness heuristics
      gOcrEnhLv = new OcrEngine2(9, 11, 0.8F, 1.0F);
      gOcrEnhNext = new OcrEngine2(9, 11, 0.8F, 1.0F);
      gOcrInfoLv = new OcrEngine2(10, 15, 0.8F, 2);
      gOcrInfoNext = new OcrEngine2(8, 11, 0.8F, 2);
      gOcrPlayers = new OcrEngine2(9, 12, 0.8F, 1.0F);
      gOcrSkillLv = new OcrEngine2(10, 14, 0.8F, 1.0F);
      gOcrSkillNext = new OcrEngine2(9, 12, 0.7F, 1.0F);
      gOcrDmmEnhLv = new OcrEngine2(9, 12, 0.7F, 1.0F);
      gOcrDmmEnhNext = new OcrEngine2(9, 12, 0.7F, 1.0F);
      gOcrDmmInfoNext = new OcrEngine2(9, 12, 0.7F, 1.0F);
      gOcrWeeklyAP = new OcrEngine2(13, 17, 0.8F, 1.7F);
      gOcrDmmWeeklyAP = new OcrEngine2(13, 17, 0.8F, 1);
  }

//
// class defining my graphic application
//
  class Appli {
    static final int W = 240, H = 320;
    static final int TimerW = 130, TimerH = 100;
    /**
     * DebugX 845 lies past the 840-pixel drawer, so debug output appears only in the extra width.
     */
    static final int DebugW = 240, DebugX = 720 + 125;
    static final int WeeklyAccePMax = 2500;

    PSurface ps;
    JFrame jf;
    PFont font12;   // mplus-2p-bold-12
    PFont font24;   // mplus-2m-bold-24
    PImage cameraIcon;
    SoundFile chime;
    SoundFile joined;
    SoundFile shotOkSound;
    SoundFile shotNgSound;
    AppMode mode, prevMode;
    ServiceProvider provider;
    boolean lastOneMinute, bgSelected, mustRedraw;

    Appli(PApplet pa, JFrame _jf) {
      ps = surface;
      jf = _jf;
      font12 = loadFont("mplus-2p-bold-12.vlw");
      font24 = loadFont("mplus-2m-bold-24.vlw");
      cameraIcon = loadImage("camera.png");
      chime = new SoundFile(pa, "chime.mp3");
      joined = new SoundFile(pa, "joined.mp3");
      shotOkSound = new SoundFile(pa, "coin.mp3");
      shotNgSound = new SoundFile(pa, "fail.mp3");
      
      mode = AppMode.Checklist;
      prevMode = AppMode.Timer;  // for initial draw()
      provider = ServiceProvider.Nutaku;
      lastOneMinute = false;
      bgSelected = false;
      mustRedraw = false;
    }
    public boolean isTimerMode() {
      return (mode == AppMode.Timer);
    }
    public boolean isChecklistMode() {
      return (mode == AppMode.Checklist);
    }
    public void setServiceProvider(final ServiceProvider _provider) {
      provider = _provider;
    }
    public boolean isNutaku() {
      return (provider == ServiceProvider.Nutaku);
    }
    public void changeSize(Dbg dbginst) {
      if (isTimerMode()) {
        jf.setOpacity(0.5F);
        ps.setSize(TimerW, TimerH);
      }
      else if (gScouter.getEnabled()) {
        jf.setOpacity(1.0F);
        int forDebug = dbginst.enabled? DebugW : 0;
        ps.setSize(W + Scouter.W + forDebug, H);
      }
      else {
        jf.setOpacity(0.75F);
        ps.setSize(W, H);
      }
    }
    public void setLastOneMinute(boolean value) {
      lastOneMinute = value;
    }
    public boolean getLastOneMinute() {
      return lastOneMinute;
    }
    public void setBgSelected(boolean value) {
      bgSelected = value;
    }
    public boolean getBgSelected() {
      return bgSelected;
    }
    public void setMustRedraw(boolean value) {
      mustRedraw = value;
    }
    public boolean getMustRedraw() {
      return mustRedraw;
    }
  }

//
// base class for all widgets in my graphic application
//

  class GuiItem {
    // position to display the item
    int x, y;

    // the area for the item(e.g. checkbox area)
    int itemWidth, itemHeight;

    GuiItem(final int _x, final int _y, final int _itemWidth, final int _itemHeight) {  // item width init
      x = _x;
      y = _y;
      itemWidth = _itemWidth;
      itemHeight = _itemHeight;
    }
    GuiItem(final int _x, final int _y) {  // GuiItem as a group/layout
      this(_x, _y, 0, 0);
    }
    GuiItem() {  // GuiItem as overwrittable
      this(0, 0, 0, 0);
    }

    public void render() {
    }

    public void press() {
    }

    public void wheel(final MouseEvent event) {
    }

    // returns true if the mouse is on the area(here, itemWidth x itemHeight) at this position(x, y), else false
    public boolean isOver() {
      // The screen pointer is checked against the window rectangle first, since mouseX and mouseY
      // keep their last value once the pointer leaves the window.
      int windowX = gApp.jf.getX();
      int windowY = gApp.jf.getY();
      int maxX = windowX + Appli.W + (gScouter.getEnabled()? Scouter.W : 0);
      int maxY = windowY + Appli.H;
      boolean rc = false;
      PointerInfo info = MouseInfo.getPointerInfo();
      if (info != null) {  // getPointerInfo() may return null
        java.awt.Point mouse = info.getLocation();
        if (windowX <= mouse.x && mouse.x < maxX && windowY <= mouse.y && mouse.y < maxY) {
          int mx = mouseX;
          int my = mouseY;
          rc = (x <= mx) && (mx < x + itemWidth) && (y <= my) && (my < y + itemHeight);
        }
      }
      if (rc) {
        // A hit clears bgSelected, so a drag that starts on a widget does not move the window.
        gApp.setBgSelected(false);
      }
      return rc;
    }
  }

//
// a label displaying remaining time
//
  class TimerDisplay extends GuiItem {
    int endTime = 0;
    static final int W = 70, H = 30;
    TimerDisplay(final int _x, final int _y) {
      super(_x, _y, W, H);
    }
    public void start(final int seconds) {
      // endTime is on the millis() clock, so it counts from the sketch start.
      endTime = millis() + (seconds * 1000);
      gApp.mode = AppMode.Timer;
    }

    public void render() {
      int currentTime = millis();
      int remainTime = endTime - currentTime;
      // Checklist mode no longer renders this widget, so the chime plays once.
      if (remainTime <= 0) {
        gApp.mode = AppMode.Checklist;
        gApp.chime.play();
      }
      else {
        strokeWeight(2);
        stroke(128);
        fill(isOver()? 64 : 0);
        rect(x, y, W-1, H-1);
        fill(0, 255, 0);
        int sec = remainTime/1000;
        int decimal = (remainTime/100) % 10;
        // 12345 ms left shows "012.3".
        String msg = nf(sec, 3) + "." + str(decimal);
        textFont(gApp.font24);
        textSize(24);
        text(msg, x+5, y+22);
      }
    }
    public void press() {
      if (isOver()) {
        gApp.mode = AppMode.Checklist;
      }
    }
  }

//
// a bar selecting timer length
//
  class TimerBar extends GuiItem {
    TimerDisplay td;
    static final int W = 64, H = 310;
    TimerBar(final int _x, final int _y, final TimerDisplay _td) {
      super(_x, _y, W, H);
      td = _td;
    }
    public void render() {
      stroke(224);
      strokeWeight(1);
      fill(255);
      triangle(x, y, x, y+H, x+W-1, y+H-1);
      fill(240);
      triangle(x, y, x+W, y, x+W-1, y+H-1);
      if (isOver()) {
        fill(0, 255, 0);
        // Width mouseY / 5 follows the bar's slope of about 64 / 310.
        triangle(x, y, x, mouseY, x+(mouseY/5), mouseY);
      }
    }
    public int computeSeconds() {
      // Steps of 5 seconds every 7 pixels, starting from 25 s. mouseY 5 gives 25, 75 gives 75, and
      // 314 gives 25 + 44 * 5 = 245.
      return 25 + ((mouseY-y)/7)*5;
    }
    public void press() {
      if (isOver()) {
        td.start(computeSeconds());
      }
    }
  }

//
// a floating label appearing onto a TimerBar showing current selected value
//
  class TimerBarLabel extends GuiItem {
    TimerBar tb;
    TimerBarLabel(TimerBar _tb) {
      super();
      tb = _tb;
    }
    public void render() {
      if(tb.isOver()) {
        String msg = str(tb.computeSeconds()) + "sec";
        int y = mouseY;
        // Keeps the 24-pixel text from being cut off at the top.
        if (y<20) {
          y=20;
        }
        textFont(gApp.font24);
        textSize(24);
        fill(64);
        text(msg, tb.x+15+mouseY/5+2, y+2);
        fill(0, 255, 0);
        text(msg, tb.x+15+mouseY/5, y);
      }
    }
  }

//
// a checkbox definition: set/reset via mouse pressing
//
  class Checkbox extends GuiItem {
    boolean checked;
    static final int W = 20, H = 20;
    Checkbox(final int _x, final int _y, final boolean _checked) {
      super(_x, _y, W, H);
      checked = _checked;
    }
    public void render() {
      stroke(0);
      strokeWeight(1);
      fill(isOver()? 224 : 255);
      rect(x, y, W-1, H-1);
      if (checked) {
        stroke(255, 0, 0);
        strokeWeight(2);
        line(x+2, y+10, x+10, y+15);
        line(x+10, y+15, x+17, y+3);
      }
    }
    public void press() {
      if (isOver()) {
        checked = !checked;
      }
    }
    public boolean get() {
      return checked;
    }
    public void set() {
      checked = true;
    }
    public void reset() {
      checked = false;
    }
  }

//
// mission: group of checkboxes always set sequentially
//

  class Mission extends GuiItem {
    String name;
    Checkbox [] boxes;
    /**
     * Lays out _items checkboxes 25 pixels apart, starting 110 pixels right of the name. The first
     * _value boxes start checked, so a _value above _items checks them all.
     */
    Mission(final int _x, final int _y, final String _name, final int _items, final int _value) {
      super();
      name = _name;
      boxes = new Checkbox[_items];
      x = _x;
      y = _y;
      for (int i = 0; i < boxes.length; i++) {
        boxes[i] = new Checkbox(x+110+25*i, y, i < _value);
      }
    }
  
    /**
     * Mission has no area of its own; hovering is decided by its checkboxes.
     */
    public boolean isOver() {
      return false;
    }
    public void render() {
      boolean isCurrent = false;
      for (Checkbox box : boxes) {
        box.render();
        // Once a hovered box is found, isOver() is not called for the remaining boxes.
        isCurrent = isCurrent ? true : box.isOver();
      }
      textFont(gApp.font12);
      textSize(12);
      if (isCurrent) {
        fill(128);
        text(name, x, y+15);
        fill(0);
        text(name, x-1, y+15-1);
      }
      else {
        fill(0);
        text(name, x, y+15);
      }
    }
    /**
     * Keeps the checked boxes a prefix. After the pressed box toggles, a checked box i checks
     * every box before it, and an unchecked one clears every box after it. From [x, x, x, _],
     * pressing box 1 leaves [x, _, _, _]. From [x, _, _, _], pressing box 3 gives [x, x, x, x].
     */
    public void press() {
      for (int i = 0; i < boxes.length; i++) {
        boxes[i].press();
        if (boxes[i].get()) {
          for (int j = i - 1; j >= 0; j--) {
            boxes[j].set();
          }
        }
        else {
          for (int j = i + 1; j < boxes.length; j++) {
            boxes[j].reset();
          }
        }
      }
    }
    /**
     * Index of the last checked box plus one, which equals the count under the prefix rule; 0 when
     * none is checked. This is the number written to save.csv.
     */
    public int getValue() {
      int i;
      for (i = boxes.length - 1; i >= 0; i--) {
        if (boxes[i].get()) break;
      }
      return (i+1);
    }
  }

//
// a label showing current numeric value
//

  class Valuebox extends GuiItem {
    static final int W = 30, H = 20;
    int value, lowerLimit, threshold, upperLimit;
    LabeledButton plusB, minusB;
    Valuebox(final int _x, final int _y, final int _lowerLimit, final int _threshold, final int _upperLimit) {
      super(_x, _y, W, H);
      value = _lowerLimit;
      lowerLimit = _lowerLimit;
      threshold = _threshold;
      upperLimit = _upperLimit;
      plusB = new LabeledButton(_x+W, _y, "+", this);
      minusB = new LabeledButton(_x+W+LabeledButton.W, _y, "-", this);
    }

    Valuebox(final int _x, final int _y, final int _lowerLimit, final int _threshold, final int _upperLimit, final int _value) {
      super(_x, _y, W, H);
      value = _value;
      lowerLimit = _lowerLimit;
      threshold = _threshold;
      upperLimit = _upperLimit;
      plusB = new LabeledButton(_x+W, _y, "+", this);
      minusB = new LabeledButton(_x+W+LabeledButton.W, _y, "-", this);
    }

    public void render() {
      plusB.render();
      minusB.render();
      stroke(0);
      strokeWeight(1);
      fill(isOver()? 224 : 255);
      rect(x, y, W-1, H-1);
      textFont(gApp.font24);
      textSize(16);
      // Red above threshold. A linked StrValuebox may change the threshold.
      if (value > threshold) {
        fill(255, 0, 0);
      }
      else {
        fill(0);
      }
      text(nfspc(value, 2), x+6, y+16);
    }
    public void press() {
      if (plusB.isOver()) {
        up();
      }
      else if (minusB.isOver()) {
        down();
      }
    }
    public void up() {
      value ++;
      if (value > upperLimit) {
        value = upperLimit;
      }
    }
    public void down() {
      value --;
      if (value < lowerLimit) {
        value = lowerLimit;
      }
    }
    public void wheel(final MouseEvent event) {
      // The wheel also works over the +/- buttons. Wheel up (negative count) increases the value.
      if (isOver() || plusB.isOver() || minusB.isOver()) {
        float count = event.getCount();
        if (count < 0) {
          up();
        }
        else if (count > 0) {
          down();
        }
      }
    }
    public void setValue(int _value) {
      value = _value;
    }
    public int getValue() {
      return value;
    }
    public void setThreshold(int _threshold) {
      threshold = _threshold;
    }
  }

//
// a label showing current string
//
  class StrValuebox extends GuiItem {
    static final int H = 20;
    String [] strs;
    int value, limit;
    Valuebox vbox;
    int[] thresholds;
    int width;

    StrValuebox(final int _x, final int _y, String [] _strs, final int _value, final Valuebox _vbox, final int[] _thresholds, final int _width) {
      super(_x, _y, _width, H);
      strs = _strs;
      value = _value;
      limit = _strs.length - 1;
      vbox = _vbox;
      thresholds = _thresholds;
      width = _width;
      if (vbox != null) {
        // thresholds is indexed by the string index, so it needs one entry per string whenever
        // vbox is set.
        vbox.setThreshold(thresholds[value]);
      }
    }
    StrValuebox(final int _x, final int _y, String [] _strs, final int _value) {
      this(_x, _y, _strs, _value, null, null, 40);
    }
    StrValuebox(final int _x, final int _y, String [] _strs, final int _value, final Valuebox _vbox, final int[] _thresholds) {
      this(_x, _y, _strs, _value, _vbox, _thresholds, 40);
    }

    public void render() {
      stroke(0);
      strokeWeight(1);
      fill(isOver()? 224 : 255);
      rect(x, y, width-1, H-1);
      textFont(gApp.font24);
      textSize(16);
      fill(0);
      text(strs[value], x+6, y+16);
    }
    public void up() {
      value ++;
      // Both directions wrap: past the last string back to 0, and below 0 to the last string.
      if (value > limit) {
        value = 0;
      }
      if (vbox != null) {
        vbox.setThreshold(thresholds[value]);
      }
    }
    public void down() {
      value --;
      if (value < 0) {
        value = limit;
      }
      if (vbox != null) {
        vbox.setThreshold(thresholds[value]);
      }
    }
    public void press() {
      if (isOver()) {
        if (mouseButton == LEFT) {
          up();
        }
        else if (mouseButton == RIGHT) {
          down();
        }
      }
    }
    public void wheel(final MouseEvent event) {
      if (isOver()) {
        float count = event.getCount();
        if (count < 0) {
          up();
        }
        else if (count > 0) {
          down();
        }
      }
    }
    public void setValue(int _value) {
      value = _value;
    }
    public int getValue() {
      return value;
    }
  }

//
// a button showing "+" or "-"
//
  class LabeledButton extends GuiItem {
    static final int W = 20, H = 20;
    String label;
    Valuebox box;
    LabeledButton(final int _x, final int _y, final String _label, final Valuebox _box) {
      super(_x, _y, W, H);
      label = _label;
      box = _box;
    }
    public void render() {
      stroke(64);
      strokeWeight(1);
      fill(isOver()? 180 : 200);
      rect(x, y, W-1, H-1);
      textFont(gApp.font24);
      textSize(24);
      fill(0);
      text(label, x+4, y+16);
    }
  }

//
// a class for the line representing an accessory entry including
// element, rarelity, level and item number
//

  class AcceRow extends GuiItem{
    StrValuebox elemBox;
    StrValuebox rareBox;
    Valuebox lvBox;
    Valuebox numBox; 
    ArrayList<GuiItem> gitems;
    /**
     * These shadow GuiItem.x and y, which stay 0 from super(). render() and the child widgets use
     * these.
     */
    int x, y;
    final int delta_y = 29;
  
    AcceRow(final int _x, final int _y, final int _initialElem, final int _initialRare) {
      super();
      x = _x;
      y = _y;
      String [] elem = {"Same", "Diff"};
      String [] rare = {"N", "R", "SR", "SSR"};
      int [] lvThresholds = {20, 30, 40, 50};
      elemBox = new StrValuebox(x+0, y, elem, _initialElem);
      // lvBox must exist before rareBox, because the StrValuebox constructor at once replaces
      // lvBox's threshold with lvThresholds[_initialRare]. The level range is 1..50.
      lvBox = new Valuebox(x+90, y, 1, 99, 50);
      rareBox = new StrValuebox(x+45, y, rare, _initialRare, lvBox, lvThresholds);
      // Item counts range 0..99 and turn red above 20.
      numBox = new Valuebox(x+170, y, 0, 20, 99);
      gitems = new ArrayList<GuiItem>();
      gitems.add(elemBox);
      gitems.add(rareBox);
      gitems.add(lvBox);
      gitems.add(numBox);
    }
    public boolean isCurrent() {
      for(GuiItem item : gitems) {
        if (item.isOver()) {
          return true;
        }
      }
      return false;
    }
    public void render() {
      for(GuiItem item : gitems) {
        item.render();
      }
      textFont(gApp.font24);
      textSize(16);
      fill(0);
      text(nfspc(getExp(), 5), x+245, y+16);
      text(nfspc(getAcceP(), 5), x+300, y+16);
    }
    public void press() {
      for(GuiItem item : gitems) {
        item.press();
      }
    }
    public void wheel(final MouseEvent event) {
      for(GuiItem item : gitems) {
        item.wheel(event);
      }
    }
    public int getItems() {
      return numBox.getValue();
    }
    public int getExp() {
      int exp;
      exp = 400;
      // Base exp by rarity index 0..3 is 50, 100, 200, 400; the shift needs an index in that
      // range. Index 2 at level 10 with same element gives 200 + 18 = 218, then 218 + 109 = 327
      // per item.
      exp = exp >> (3 - rareBox.getValue());
      exp = exp + AccessoryBaitExpTable[lvBox.getValue()];
      if(elemBox.getValue() == 0) {
        exp = exp + ((exp + 1) >> 1);  // same-elem bonus, which makes 1.5 times
      }
      return exp * numBox.getValue();
    }
    public int getAcceP() {
      int acceP = 0;

      switch(rareBox.getValue()) {
        case 0:
          acceP = 1;
          break;
        case 1:
          acceP = 10;
          break;
        case 2:
          acceP = 30;
          break;
        case 3:
          acceP = 100;
          break;
        default:
          break;
      }
      return acceP * numBox.getValue();
    }
  }
  
//
// a class for the group of AcceRow's
//
  class AcceTotal {
    /**
     * Eight rows: same element for rarity indices 3 down to 0, then different element the same
     * way.
     */
    final int [] initialElem = {0, 0, 0, 0, 1, 1, 1, 1};
    final int [] initialRare = {3, 2, 1, 0, 3, 2, 1, 0};
    AcceRow [] ar;
    AllClearButton ac;
  
    AcceTotal() {
      ar = new AcceRow[initialElem.length];
      ac = new AllClearButton(480, 275);  
      allClear();
    }
  
    /**
     * Replaces every row with a new one, so levels and counts return to their defaults.
     */
    public void allClear() {
      for (int i = 0; i < initialElem.length; i++) {
        ar[i] = new AcceRow(470, 102+i*21, initialElem[i], initialRare[i]);
      }
    }

    public void render(final AcceConstant acce, final int level, final int nextExp) {
  
      int expToMax = calculateExpToMax(acce.maxLv, level, nextExp);
      int piledExp = calculatePiledExp(level, nextExp, acce.maxLv);
  
// display level and next exp of current accessory at top
      textFont(gApp.font24);
      textSize(16);
      fill(0);
      text(acce.str, 470, 20);
      text("Lv   "+nfspc(level, 3), 470, 35);
      text("NEXT "+nfspc(nextExp, 3), 470, 50);
      text("to  Lv"+nf(acce.maxLv)+": "+(expToMax > 0? (nfspc(expToMax, 5)+"exp") : "-"), 470, 65);
  
// display exp of current accessory used as a bait
      int exp = acce.exp;
      exp = exp + AccessoryBaitExpTable[level];
      exp = exp + ((exp + 1) >> 1);  // same-elem bonus, which makes 1.5 times
      text("as a bait: "+nfspc(exp, 4)+"exp", 470, 80);
  
// display headers for col and row of grid
      textFont(gApp.font12);
      textSize(12);
      text("Elem    Rare    Lv                Items", 475, 97);
      text("Exp      AcceP", 730, 97);
  
      int items = 0, total = 0, accePtotal = 0;
      for(AcceRow row : ar) {
        row.render();
        items += row.getItems();
        total += row.getExp();
        accePtotal += row.getAcceP();
      }
      ac.render();
  
// display total of piled col
/**
 *        :Total
 *        : TotExp
 * Exp    : Success Lv
 * NextExp: AftExp
 */
      if (total > 0) {
        stroke(0, 255, 0);
        strokeWeight(2);
        fill(224);
        triangle(617, 38, 635, 50, 617, 62);

        // The upper line shows the result for twice the listed exp, the lower line for the listed
        // exp.
        int [] enhanced = calculateLvFromExp(piledExp + total*2);
        int enhancedLv = enhanced[0];
        int enhancedNext = enhanced[1];
        // Past the max, the level is capped and NEXT is shown as 0.
        if (enhancedLv >= acce.maxLv) {
          enhancedLv = acce.maxLv;
          enhancedNext = 0;
        }
        fill(96);
        textFont(gApp.font24);
        textSize(16);
        text("  Super Lv   "+nfspc(enhancedLv, 3), 640, 20);
        textSize(14);
        text("NEXT "+nfspc(enhancedNext, 4), 705, 35);
  
        enhanced = calculateLvFromExp(piledExp + total);
        enhancedLv = enhanced[0];
        enhancedNext = enhanced[1];
        if (enhancedLv >= acce.maxLv) {
          enhancedLv = acce.maxLv;
          enhancedNext = 0;
        }
        fill(0);
        textSize(16);
        text("Success Lv   ", 640, 50);
        fill(0, (enhancedLv == acce.maxLv)? 255 : 0, 0);
        text("             "+nfspc(enhancedLv, 3), 640, 50);
        textSize(14);
        fill(0);
        text("NEXT "+nfspc(enhancedNext, 4), 705, 65);
  
// display exp of the enhanced accessory used as a bait
        exp = acce.exp;
        exp = exp + AccessoryBaitExpTable[enhancedLv];
        exp = exp + ((exp + 1) >> 1);  // same-elem bonus, which makes 1.5 times
        textSize(16);
        text("as a bait: "+nfspc(exp, 4)+"exp", 648, 80);
      }

// display "Total"
      textFont(gApp.font12);
      textSize(12);
      fill(0);
      text("Total", 594, 286);

// display total items
      textFont(gApp.font24);
      textSize(16);
      fill((items > 20)? 255 : 0, 0, 0);
      text(nfspc(items, 2), 645, 286);
  
// display total exp
      fill(0, (total >= expToMax)? 255 : 0, 0);
      text(nfspc(total, 5), 715, 286);
  
// display total AcceP
      if (accePtotal == 0 || !gScouter.weeklyAccePFound) {
        fill(0);
        text(nfspc(accePtotal, 5), 770, 286);
      }
      else {
        // Allowance left this week. With 2400 already used and a listed total of 300, max is 100
        // and is shown in green. The excess 200 is shown in red below it, under a dash line.
        int max = Appli.WeeklyAccePMax - gScouter.weeklyAcceP;
        if(accePtotal > max) {
          fill(0, (max > 0)? 255 : 0, 0);
          text(nfspc(max, 5), 770, 286);

          fill(255, 0, 0);
          text(nfspc(accePtotal-max, 5), 770, 286+13);

          fill(64);
          text("------", 770, 286+13);
        }
        else {
          fill(0, 255, 0);
          text(nfspc(accePtotal, 5), 770, 286);
        }
      }
    }
    public void press() {
      for(AcceRow row : ar) {
        row.press();
      }
      if(ac.isOver()) {
        allClear();
      }
    }
    public void wheel(final MouseEvent event) {
      for(AcceRow row : ar) {
        row.wheel(event);
      }
    }
  }
  
//
// a class for the line representing an weapon entry including
// rarelity, level and item number
//
  class WeaponRow extends GuiItem{
    StrValuebox rareBox;
    Valuebox lvBox;
    Valuebox numBox; 
    ArrayList<GuiItem> gitems;
    int x, y;
    final int delta_y = 29;
  
    WeaponRow(final int _x, final int _y, final int _initialRare, final int _initialLv) {
      super();
      x = _x;
      y = _y;
      String [] rare = {"R", "SR", "SSR", "Grail", "FalseG", "HolyG"};
      // The last rarity shows its level in red above 1; every other rarity shows red above 20.
      int [] lvThresholds = {20, 20, 20, 20, 20, 1};
      // lvBox is created before rareBox for the same reason as in AcceRow. The initial level is
      // taken as given.
      lvBox = new Valuebox(x+65, y, 1, 20, 20, _initialLv);
      rareBox = new StrValuebox(x+0, y, rare, _initialRare, lvBox, lvThresholds, 60);
      numBox = new Valuebox(x+145, y, 0, 20, 99);
      gitems = new ArrayList<GuiItem>();
      gitems.add(rareBox);
      gitems.add(lvBox);
      gitems.add(numBox);
    }
    public boolean isCurrent() {
      for(GuiItem item : gitems) {
        if (item.isOver()) {
          return true;
        }
      }
      return false;
    }
    public void render() {
      for(GuiItem item : gitems) {
        item.render();
      }
      textFont(gApp.font24);
      textSize(16);
      fill(0);
      text(nfspc(getExp(), 5), x+220, y+16);
    }
    public void press() {
      for(GuiItem item : gitems) {
        item.press();
      }
    }
    public void wheel(final MouseEvent event) {
      for(GuiItem item : gitems) {
        item.wheel(event);
      }
    }
    public int getItems() {
      return numBox.getValue();
    }
    public int getExp() {
      int exp = calcWeaponExp(rareBox.getValue(), lvBox.getValue());
      return exp * numBox.getValue();
    }
  }
  
//
// a class for the group of WeaponRow's
//
  class WeaponTotal {
    /**
     * One row per rarity index, with these starting levels.
     */
    final int [] initialRare = {0, 1, 2, 3, 4, 5};
    final int [] initialLv = {1, 4, 5, 4, 5, 1};
    WeaponRow [] wr;
    AllClearButton ac;
  
    WeaponTotal() {
      wr = new WeaponRow[initialRare.length];
      ac = new AllClearButton(480, 235);  
      allClear();
    }
  
    public void allClear() {
      for (int i = 0; i < initialRare.length; i++) {
        wr[i] = new WeaponRow(470, 102+i*21, initialRare[i], initialLv[i]);
      }
    }

    public void render(final WeaponConstant weap, final int level, final int nextExp) {
  
      int expToMax = calcWeaponExpToMax(weap, level, nextExp);
      int piledExp = calcWeaponPiledExp(weap, level, nextExp);
  
// display level and next exp of current weapon at top
      textFont(gApp.font24);
      textSize(16);
      fill(0);
      text(weap.str, 470, 20);
      text("SL   "+nfspc(level, 3), 470, 35);
      text("NEXT "+nfspc(nextExp, 3), 470, 50);
      text("to  SL"+nf(weap.maxLv)+": "+(expToMax > 0? (nfspc(expToMax, 5)+"exp") : "-"), 470, 65);
  
// display headers for col and row of grid
      textFont(gApp.font12);
      textSize(12);
      text("Rare          Lv                Items", 470, 97);
  
      int items = 0, total = 0;
      for(WeaponRow row : wr) {
        row.render();
        items += row.getItems();
        total += row.getExp();
      }
      ac.render();
  
// display total of piled col
/**
 *        :Total
 *        : TotExp
 * Exp    : Success Lv
 */
      if (total > 0) {
        stroke(0, 255, 0);
        strokeWeight(2);
        fill(224);
        triangle(617, 38, 635, 50, 617, 62);

        int [] enhanced = calcWeaponLvFromExp(weap, piledExp + total);
        int enhancedLv = enhanced[0];
        int enhancedNext = enhanced[1];
        if (enhancedLv >= weap.maxLv) {
          enhancedLv = weap.maxLv;
          enhancedNext = 0;
        }
        fill(0);
        textSize(16);
        text("Success Lv   ", 640, 50);
        fill(0, (enhancedLv == weap.maxLv)? 255 : 0, 0);
        text("             "+nfspc(enhancedLv, 3), 640, 50);
        textSize(14);
        fill(0);
        text("NEXT "+nfspc(enhancedNext, 4), 705, 65);
      }

// display "Total"
      textFont(gApp.font12);
      textSize(12);
      fill(0);
      text("Total", 569, 244);

// display total items
      textFont(gApp.font24);
      textSize(16);
      fill((items > 20)? 255 : 0, 0, 0);
      text(nfspc(items, 2), 620, 244);
  
// display total exp
      fill(0, (total >= expToMax)? 255 : 0, 0);
      text(nfspc(total, 5), 690, 244);
    }

    public void press() {
      for(WeaponRow row : wr) {
        row.press();
      }
      if(ac.isOver()) {
        allClear();
      }
    }
    public void wheel(final MouseEvent event) {
      for(WeaponRow row : wr) {
        row.wheel(event);
      }
    }
  }
  
//
// a button to exit my graphic application
//
  class CloseButton extends GuiItem {
    static final int W = 20, H = 20;
    CloseButton(final int _x, final int _y) {
      super(_x, _y, W, H);
    }
    public void render() {
      noStroke();
      fill(isOver()? 255 : 224);
      rect(x, y, W-1, H-1);
      stroke(isOver()? 0 : 64);
      strokeWeight(2);
      line(x+3, y+3, x+16, y+16);   // "\"
      line(x+3, y+16, x+16, y+3);   // "/"
    }
    public void press() {
      if (isOver()) {
        exit();
      }
    }
  }

//
// a button to minimize my graphic application
//

  class MinimizeButton extends GuiItem {
    static final int W = 20, H = 20;
    MinimizeButton(final int _x, final int _y) {
      super(_x, _y, W, H);
    }
    public void render() {
      noStroke();
      fill(isOver()? 255 : 224);
      rect(x, y, W-1, H-1);
      stroke(isOver()? 0 : 64);
      strokeWeight(2);
      line(x+3, y+12, x+16, y+12);  // "-"
    }
    public void press() {
      if (isOver()) {
        // OR-ing keeps any other state bits, such as maximized.
        gApp.jf.setExtendedState(gApp.jf.getExtendedState()|JFrame.ICONIFIED);
      }
    }
  }

//
// a button to take a picture of the game window
//

  class CameraButton extends GuiItem {
    static final int W = 20, H = 20;
    CameraButton(final int _x, final int _y) {
      super(_x, _y, W, H);
    }
    public void render() {
      noStroke();
      fill(isOver()? 255 : 224);
      rect(x, y, W-1, H-1);
      if (!isOver()) {
        // tint() stays in effect for later images, so it is reset after the icon.
        tint(255, 192);
      }
      image(gApp.cameraIcon, x+2, y+2);
      tint(255);
    }
    public void press() {
      if (isOver()) {
        if(gScouter.takePicture()) {
          gApp.shotOkSound.play();
        }
        else {
          gApp.shotNgSound.play();
        }
      }
    }
  }

//
// a class to show current time and time to check quest appearance
//

  class WallClock extends GuiItem {
    ZoneId zid;
    int [] gemTimeTable;
    static final int W = 82, H = 20;
    WallClock(final ZoneId _zid) {
      super(77+80, 299, W, H);
      zid = _zid;
      gemTimeTable = new int[DmmGemTimeTable.length];
      // Both tables have 21 entries, three per day starting Monday. The Los Angeles zone selects
      // the second table; any other zone uses the first.
      float [] tbl = DmmGemTimeTable;
      if(zid.equals(ZoneId.of("America/Los_Angeles"))) {
        tbl = NutakuGemTimeTable;
      }
      for(int i = 0; i < DmmGemTimeTable.length; i++) {
        // Hours are stored in hundredths: 12.5 becomes 1250, 19.5 becomes 1950. An unused -1
        // becomes -100, which no time of day can match.
        gemTimeTable[i] = PApplet.parseInt(tbl[i] * 100);
      }
    }
    public void render() {
      Instant currentTime = Instant.now();
      ZonedDateTime zoneTime = currentTime.atZone(zid);
      int w = zoneTime.getDayOfWeek().getValue();
      int hour = zoneTime.getHour();
      int minute = zoneTime.getMinute();

      boolean isGemTime = false;
      if(gApp.isNutaku()) {
        // Same hundredths scale: 19:45 gives 1900 + 75 = 1975.
        int nowHour = hour * 100 + ((minute * 100) / 60);

// if the local time's inside one of 3 hours
        gApp.setLastOneMinute(false);
        for(int i = 0; i < 3; i++) {
          // getDayOfWeek().getValue() is 1 for Monday, so Monday uses entries 0..2.
          int gemHour = gemTimeTable[(w-1)*3 + i];
          // A slot lasts 50 hundredths, which is 30 minutes. For 1950 that is 19:30 through 19:59.
          if((gemHour <= nowHour) && (nowHour < gemHour + 50)) {
            isGemTime = true;

// if the local time's very close to the next Gem Quest
            if((minute == (30 - 1)) || (minute == (60 - 1))) {
              gApp.setLastOneMinute(true);
            }
            break;
          }
        }
      }

// while hovered, show the time of the local machine
      if(isOver()) {
        // Only the displayed time changes; the highlight above still follows the provider's zone.
        zoneTime = currentTime.atZone(ZoneId.systemDefault());
        hour = zoneTime.getHour();
        minute = zoneTime.getMinute();
      }

      strokeWeight(2);
      stroke(128);
      if(isGemTime) {
        fill(255, 255, 0);
      }
      else {
        fill(0, 0, 0);
      }
      rect(x, y, W-1, H-1);
      if(isGemTime) {
        fill(0);
      }
      else {
        fill(0, 255, 0);
      }
      textFont(gApp.font24);
      textSize(12);
      String dow = zoneTime.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US);
      int day = zoneTime.getDayOfMonth();
      String msg = dow;
      if(!gApp.getLastOneMinute()) {
        msg += " " + (day < 10? " " : "") + str(day);
        msg += " " + nf(hour, 2) + ':' + nf(minute, 2);
        text(msg, x+4, y+14);
      }
      else {
        int second = zoneTime.getSecond();
        msg += " " + nf(hour, 2) + ':' + nf(minute, 2) + ':' + nf(second, 2);
        text(msg, x+4, y+14);
      }

// put table if mouse over && TimeZone is Nutaku (LA)
      if (gApp.isNutaku() && isOver()) {
        putGemQuestTable(currentTime);
      }
      else {
// put text to display timezone dynamically
        textFont(gApp.font12);
        textSize(12);
        fill(0);
        textAlign(RIGHT);
        text(zid.toString(), x - 2, 312);
        textAlign(LEFT);
      }
    }
// do nothing when press
    public void press() {
    }
    public void putGemQuestTable(final Instant currentTime) {
      ZonedDateTime zoneTime = currentTime.atZone(zid);
      int m = zoneTime.getMinute();
      // Rounds up to the next quarter hour so the 15-minute steps below land exactly on the
      // table's :00 and :30 times. For example 19:07 becomes 19:15. Seconds are kept but never
      // compared.
      if((m % 15) > 0) {
        zoneTime = zoneTime.plusMinutes(15 - (m % 15));
      }

      stroke(128);
      strokeWeight(1);
      fill(0);
      rect(5+1, 85+1, 231, 201);
      fill(255);
      rect(5, 85, 231-1, 201-1);

      int msgY = 100;
      boolean first = true;
      // Holds seven local days with up to four times each. Integer.MAX_VALUE marks an empty slot
      // and sorts after every real time.
      int [] localGemTimeTable = new int[28];
      for(int i = 0; i < 28; i++) {
        localGemTimeTable[i] = Integer.MAX_VALUE;
      }
      // 24 * 4 * 7 = 672 steps of 15 minutes cover exactly one week ahead.
      for(int i = 0; i < 24 * 4 * 7; i++) {
        int w = zoneTime.getDayOfWeek().getValue();
        int hour = zoneTime.getHour();
        int minute = zoneTime.getMinute();

        int nowHour = hour * 100 + ((minute * 100) / 60);
        for(int j = 0; j < 3; j++) {
          int gemHour = gemTimeTable[(w-1)*3 + j];
          if(gemHour == nowHour) {
// convert to local time
            Instant t = Instant.from(zoneTime);
            ZonedDateTime local = t.atZone(ZoneId.systemDefault());
            int lw = local.getDayOfWeek().getValue();
            int lh = local.getHour();
            int lm = local.getMinute();
            int found = lh * 100 + ((lm * 100) / 60);

// mark the first (upcoming) gem quest with an odd last digit
            if(first == true) {
              found += 1;
              first = false;
            }
// put into the table
            int index = (lw - 1) * 4;
            // Merging through sort keeps each day's four slots ascending. A fifth time in one
            // local day would push out the latest.
            int [] part = {found, localGemTimeTable[index + 0], localGemTimeTable[index + 1], localGemTimeTable[index + 2], localGemTimeTable[index + 3]};
            Arrays.sort(part);
            System.arraycopy(part, 0, localGemTimeTable, index, 4);
          }
        }

// advance time by 15 minutes
        zoneTime = zoneTime.plusMinutes(15);
      }

// display local time
      textFont(gApp.font12);
      textSize(12);
      fill(0);
      text("Gem Quest on your Timezone", 10, msgY);
      msgY += 30;
      for(int w = 1; w <= 7; w++) {
        String msg = DayOfWeek.of(w).getDisplayName(TextStyle.SHORT, Locale.US);
        msg += " ";
        for(int i = 0; i < 4; i++) {
          int index = (w - 1) * 4 + i;
          int value = localGemTimeTable[index];
          if(value == Integer.MAX_VALUE) {
            continue;
          }
          int lh = value / 100;
          // Converts back from hundredths: 1950 becomes 19:30.
          int lm = (value % 100) * 60 / 100;

// mark the upcoming gem quest
          if((value % 10) == 1) {
            msg += ">" + nf(lh, 2) + ":" + nf(lm, 2) + "<";
          }
          else {
            msg += " " + nf(lh, 2) + ":" + nf(lm, 2) + " ";
          }
        }

// display gem quest time at table
        textFont(gApp.font24);
        textSize(12);
        fill(0);
      text(msg, 15, msgY);
      msgY += 20;
      }

// display local time zone
      textFont(gApp.font12);
      textSize(12);
      fill(0);
      text(ZoneId.systemDefault().toString(), x - 55, y - 20);
      stroke(0);
      strokeWeight(2);
      line(x - 10, y - 15, x, y - 3);
    }
  }

//
// a class for launch position && displacement of LV and HP bar of target character
//

  class LvHpPosition {
    int lvX, lvY, hpX, hpY, hpPix;
    LvHpPosition(final int _lvX, final int _lvY, final int _hpX, final int _hpY, final int _hpPix) {
      lvX = _lvX;
      lvY = _lvY;
      hpX = _hpX;
      hpY = _hpY;
      hpPix = _hpPix;
    }
  }

//
// type/function of each accessory, up to which accessory can increase
//

  class AcceConstant {
    String str;
    int maxLv, r, g, b, exp;
    AcceConstant(final String _str, final int _maxLv, final int _r, final int _g, final int _b, final int _exp) {
      str = _str;
      maxLv = _maxLv;
      r = _r;
      g = _g;
      b = _b;
      exp = _exp;
    }
  }

//
// relation between accessory position on the display and offset,
// left top of parameters relative to the offset
//
  class AccePosition {
    int offsetX, offsetY, w, h;
    int rarelityX, rarelityY;
    int levelX, levelY;
    int nextX, nextY;
    AccePosition(
        final int _offsetX, final int _offsetY, 
        final int _w, final int _h, 
        final int _rarelityX, final int _rarelityY,
        final int _levelX, final int _levelY,
        final int _nextX, final int _nextY) {
      offsetX = _offsetX;
      offsetY = _offsetY;
      w = _w;
      h = _h;
      rarelityX = _rarelityX;
      rarelityY = _rarelityY;
      levelX = _levelX;
      levelY = _levelY;
      nextX = _nextX;
      nextY = _nextY;
    }
  }

//
// type/function of each weapon, up to which weapon can increase
//

  class WeaponConstant {
    String str;
    int maxLv, r, g, b, rare;
    WeaponConstant(final String _str, final int _maxLv, final int _r, final int _g, final int _b, final int _rare) {
      str = _str;
      maxLv = _maxLv;
      r = _r;
      g = _g;
      b = _b;
      rare = _rare;
    }
  }

//
// position of weapon parameters on the display
//
  class WeaponPosition {
    int slX, slY, rarelityX, rarelityY;
    int nextX, nextY;
    WeaponPosition(
        final int _slX, final int _slY, 
        final int _rarelityX, final int _rarelityY,
        final int _nextX, final int _nextY) {
      slX = _slX;
      slY = _slY;
      rarelityX = _rarelityX;
      rarelityY = _rarelityY;
      nextX = _nextX;
      nextY = _nextY;
    }
  }

//
// class reading the game window on the display
//
  class Scouter {
    static final int W = 600;
    String name;
    String ver;
    boolean usable;
    Robot bot;
    Rectangle area;
    PImage fullImg, windowImg, hpImg;
    WritableRaster wr;
    int hpDisplayHysteresis;
    AcceTotal accetotal;
    WeaponTotal weapontotal;
    boolean gameWindowDetected, acceFound, weaponFound, weeklyAccePFound;
    int prevPlayers;
    Valuebox playersBox;
    boolean playersBoxVisible;
    int weeklyAcceP;
    boolean japanese;
    boolean enabled;

    final LvHpPosition [] lvhppos = {
      new LvHpPosition(215, 16, 205, 32, 358),
      new LvHpPosition(165, 31, 155, 47, 177),
      new LvHpPosition(466, 31, 455, 47, 177),
      new LvHpPosition(291, 16, 280, 32, 177),
      new LvHpPosition(116, 66, 105, 82, 177),
      new LvHpPosition(466, 66, 455, 82, 177),
    };
    int [] hppos;
    int [] hp;
    final AccePosition [] accepos = {
      new AccePosition(687, 103, 220, 349, 152, 135, 196, 3, 111, 301),
      new AccePosition(264, 15, 355, 300, 41, 11, 49, 280, 301, 283),
      new AccePosition(687, 103, 220, 349, 152, 135, 196, 4, 110, 301),
      new AccePosition(264, 15, 355, 300, 41, 11, 49, 283, 315, 285),
    };
    final AcceConstant [] acceconst = {
      new AcceConstant("SSR", 50, 183, 131, 75, 400),
      new AcceConstant("SR", 40, 117, 133, 148, 200),
      new AcceConstant("R", 30, 152, 82, 51, 100),
      new AcceConstant("N", 20, 132, 117, 103, 50),
    };
    final WeaponPosition weaponpos = new WeaponPosition(753, 258, 152, 135, 795, 411);
    final WeaponConstant [] weaponconst = {
      new WeaponConstant("R", 20, 152, 82, 51, 0),
      new WeaponConstant("SR", 20, 117, 133, 148, 1),
      new WeaponConstant("SSR", 20, 183, 131, 75, 2),
    };

    /**
     * Robot construction throws AWTException where screen capture is not available, such as a
     * headless environment. Then usable stays false and the drawer widgets and hp arrays stay
     * null. Every public method returns early on !usable.
     */
    Scouter(String _name, String _ver) {
      name = _name;
      ver = _ver;
      usable = false;
      try {
        bot = new Robot();
        // The capture area is fixed here to the default screen size. The raster built in
        // detectGameWindow() relies on every later capture having this same size and layout.
        area = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
        usable = true;
      }
      catch(AWTException e) {
      }
      gameWindowDetected = false;
      acceFound = false;
      weaponFound = false;
      weeklyAccePFound = false;
      prevPlayers = 0;
      playersBoxVisible = false;
      weeklyAcceP = 0;
      hpDisplayHysteresis = 0;
      japanese = false;
      if(usable) {
        accetotal = new AcceTotal();
        weapontotal = new WeaponTotal();
        playersBox = new Valuebox(327, 132, 0, 99, 30);
        hppos = new int[lvhppos.length];
        hp = new int[lvhppos.length];
      }
      enabled = false;  // disabled default
    }

    public void toggle() {
      if(!usable) {
        return;
      }

      if(enabled) {
        // Closing clears the HP state so reopening does not draw old bars.
        hpDisplayHysteresis = 0;
        for(int i = 0; i < lvhppos.length; i++) {
          hppos[i] = 0;
          hp[i] = 0;
        }
        enabled = false;
      }
      else {
        enabled = true;
      }
    }

    public boolean getUsable() {
      return usable;
    }

    public boolean getEnabled() {
      return enabled;
    }

    public void detectGameWindow() {
      if(!usable) {
        return;
      }
      gameWindowDetected = false;
      BufferedImage bimg = bot.createScreenCapture(area);
      if(fullImg == null) {
        // Only the first capture builds a PImage. Its pixels array is then wrapped as the data
        // buffer of a raster with the capture's sample model. Later copyData() calls write
        // straight into fullImg.pixels without allocating a new image per scan.
        fullImg = new PImage(bimg);
// share the pixels array of fullImg with a raster so later captures can be copied into it
        DataBufferInt dbi = new DataBufferInt(fullImg.pixels, fullImg.pixels.length);
        wr = Raster.createWritableRaster(bimg.getSampleModel(), dbi, new Point(0, 0));
        fullImg.loadPixels();
      }
      else {
        bimg.copyData(wr);
        // Marks the pixels array as changed so get() and drawing see the new capture.
        fullImg.updatePixels();
      }

// limit Y so that 8 vertical pixels can be read
      int maxX = fullImg.width - 1;
      int maxY = fullImg.height - 8;
      int px, py;

// search for the frame signature of the game window
      for(px = 0; px <= maxX; px++) { 
        for(py = 0; py <= maxY; py++) {
          int [] g = new int[8];
          for(int i = 0; i < 8; i++) {
            Rgb p = new Rgb(fullImg.pixels[fullImg.width*(py+i)+px]);
            g[i] = p.getG();
            if(i == 0) {
// top pixel must have a small, non-zero green value
              if((g[0] >= 40) || (g[0] == 0)) {
                // The early break leaves g[1..7] at 0, so the full test below fails as well.
                break;
              }
            }
          }
          if((g[0] < 40) && (g[0] != 0) && (g[1] > 200) && (g[2] < 40) && (g[3] > 200) && (g[4] < 40) && (g[5] > 200) && (g[6] > 200) && (g[7] < 40)) {
            // The game image is the 960 x 640 area starting 142 pixels left of and 8 pixels below
            // the matched column. Every position table in this class is relative to that crop.
            windowImg = fullImg.get(px-142, py+8, 960, 640);
            gameWindowDetected = true;
            return;
          }
        }
      }
    }

    /**
     * Picks the layout that the later searches use by reading two markers. A result of 0 or 1 from
     * gOcrBurst means one of its two glyphs matched; gOcrMyPage has only glyph 0.
     */
    public boolean searchJapanese() {
      gDbg.txt("search burst");
      OcrEngine engine = gOcrBurst;
      PImage img = windowImg.get(837, 602, engine.getW(), engine.getH());
      gDbg.img(img, 0);
      int rc = engine.ocr(img);
      // ocr() thresholds img in place, so this second debug image shows the binarised crop.
      gDbg.img(img, 20);
      gDbg.pln("search burst : " + rc);
      if((rc >= 0) && (rc <= 1)) {
        return true;
      }

      gDbg.txt("search mypage");
      for(int i = 0; i <= 1; i++) {
        engine = (i == 0)? gOcrMyPage : gOcrMyPageDark;
        img = windowImg.get(50, 45, engine.getW(), engine.getH());
        gDbg.img(img, 40*i);
        rc = engine.ocr(img);
        gDbg.img(img, 20+ 40*i);
        gDbg.pln("search mypage : " + rc);
        if(rc == 0) {
          return true;
        }
      }
      return false;
    }
    
    public boolean searchHpBar() {
      int lvCount = 0;
      boolean[] found = new boolean[lvhppos.length];

// OcrEngine.ocr(img) the "Lv" mark of each character position
      gDbg.txt("search hpbar");
      OcrEngine engine = gOcrV;
      for(int i = 0; i < lvhppos.length; i++) {
        // With the japanese layout the Lv mark sits one pixel lower.
        PImage lvImg = windowImg.get(
          lvhppos[i].lvX, lvhppos[i].lvY + (japanese? 1 : 0), engine.getW(), engine.getH());

        int rc = engine.ocr(lvImg);
        gDbg.img(lvImg, (engine.getW() + 4) * i);
        if(rc == 0) {  // found
           found[i] = true;
           lvCount ++;
          // A match at position 0 ends the search and leaves the other positions unmarked.
          if(i == 0) {
            break;
          }
        }
      }

// initialize HP parameters if LV is detected
      if(lvCount > 0) {
        for(int i = 0; i < hp.length; i++) {
          hp[i] = 0;
        }
      }

      for(int i = 0; i < lvhppos.length; i++) {
        if(!found[i]) {
          continue;
        }

// enumerate hp pixels from the right to find out the edge of remaining hp
        for(int x = lvhppos[i].hpPix - 1; x >= 0; x--) {
          Rgb p = new Rgb(windowImg.pixels[windowImg.width * lvhppos[i].hpY + lvhppos[i].hpX + x]);
          int r = p.getR(), g = p.getG(), b = p.getB();

          if((r > 240) && (g < 40) && (b < 90)) {
            // The percentage is rounded up. With hpPix 177, a hit at x = 88 gives 8800 / 176 = 50.
            // A hit at x = 0 gives 0, which is not drawn.
            hp[i] = (int)Math.ceil((double)(x * 100) / (lvhppos[i].hpPix - 1));
            hppos[i] = x;
            gDbg.pln("hp:" + hp[i] + " x:" + x);
            break;
          }
        }
      }

      if(lvCount > 0) {
// set hysteresis to keep position if freeze due to page move etc
        hpDisplayHysteresis = 5;

// hp bar --(grayscale)--> hpImg and just copy at non-detect
        hpImg = windowImg.get(48, 10, 600, 116);
        hpImg.filter(GRAY);
        image(hpImg, 240, 0);
      }
      else {
		  // Each call without a Lv match redraws the last grayscale strip and counts down. hpImg
		  // is non-null here because the counter is only set right after it is captured. After
		  // five misses in a row the method returns false and render() moves on to the other
		  // pages.
		  if(hpDisplayHysteresis > 0) {
			  hpDisplayHysteresis--;
              image(hpImg, 240, 0);
		  }
        else {
          return false;
        }
      }

      for(int i = 0; i < lvhppos.length; i++) {
        if(hp[i] > 0) {
          strokeWeight(1);

          // The strip was cut from window x 48, y 10 and drawn at x 240, y 0. A window coordinate
          // therefore maps to 240 + x - 48 and y - 10.
          int orgX = 240 + lvhppos[i].hpX - 48;
          int orgY = lvhppos[i].hpY - 10;
          int hpPix = lvhppos[i].hpPix;
          if(gDbg.enabled) {
            stroke(255, 0, 0);
            line(orgX, orgY, orgX+hpPix-1, orgY);
          }

          stroke(0, 255, 0);         
          line(orgX+hppos[i], orgY, orgX+hppos[i], orgY+12);

          line(orgX, orgY+4, orgX, orgY+9);      // left edge
          line(orgX, orgY+6, orgX+hpPix-1, orgY+6);
          line(orgX+hpPix-1, orgY+4, orgX+hpPix-1, orgY+9);
          line(orgX+hpPix/2, orgY+4, orgX+hpPix/2, orgY+9);
          // Ticks mark 0 %, 30 %, 50 % and 100 % of the bar.
          line(orgX+hpPix*0.3F, orgY+4, orgX+hpPix*0.3F, orgY+9);

          textFont(gApp.font12);
          textSize(12);
          fill(0);
          text(nf(hp[i])+"%", orgX+hpPix-24, orgY+3);
          fill(0, 255, 0);
          text(nf(hp[i])+"%", orgX+hpPix-25, orgY+2);
        }
      }

// look up number of players joined current raid
      int players = 0;
      playersBoxVisible = false;

// OcrEngine.ocr(img) to find out players value
      gDbg.txt("detect players");
      engine = gOcrPlayers;
      // Reads two digits. A failed read (-1) stops the loop. Blank or solid cells (10, 11) are
      // skipped without shifting, so one digit followed by a blank keeps its own value.
      for(int i = 0; i < 2; i++) {
        PImage playersImg = windowImg.get(723+engine.getCharfeed(i), 10, engine.getW(), engine.getH());
        gDbg.img(playersImg, (engine.getW() + 4) * i);
        int num = engine.ocr(playersImg);
        if(num < 0) {
          break;
        }
        if(num < 10) {
          players = players * 10 + num;
        }
      }

      if(players > 0) {
        playersBoxVisible = true;
        textFont(gApp.font12);
        textSize(12);
        fill(0);
        text("Bells when", 260, 150);
        text("or more participants joined.", 405, 150);
        playersBox.render();
        gDbg.pln("players : " + players);
        int threshold = playersBox.getValue();
        // Rings only on the read where the count first reaches the threshold. With threshold 5,
        // counts 4 then 5 ring once; later reads of 5 or more stay silent because prevPlayers is
        // no longer below the threshold.
        if((players >= threshold) && (threshold > prevPlayers)) {
          gApp.joined.play();
        }
        prevPlayers = players;
      }
      return true;
    }

    public boolean searchAccessory() {
      PImage acImg;

// check page's mode
      int origin = (japanese? 2 : 0);
      for(int view = origin; view <  origin + 2; view++) {
        OcrEngine engine;
        gDbg.txt("search accessory");
        AccePosition apos = accepos[view];
        acImg = windowImg.get(apos.offsetX, apos.offsetY, apos.w, apos.h);

// OcrEngine.ocr(img) to read level
        switch(view) {
          case 1:
            engine = gOcrInfoLv;  // Info, or
            break;
          case 2:
            engine = gOcrDmmEnhLv;  // DMM Enh, or
            break;
          case 3:
            engine = gOcrInfoLv;
            break;
          default:
            engine = gOcrEnhLv;  // Nutaku Enh
            break;
        }
        int level = 0;
        for(int i = 0; i < 2; i++) {
          PImage numImg = acImg.get(apos.levelX + engine.getCharfeed(i), apos.levelY, engine.getW(), engine.getH());
          gDbg.img(numImg, (engine.getW() + 4) * i);
          int num = engine.ocr(numImg);
          if(num < 0) {
            break;
          }
          if(num < 10) {
            level = level * 10 + num;
          }
        }
// retry a single digit level slightly shifted for Nutaku Enh, DMM Enh
        if(((view == 0) || (view == 2)) && (level == 0)) {
          PImage numImg = acImg.get(apos.levelX+5, apos.levelY, engine.getW(), engine.getH());
          gDbg.img(numImg, (engine.getW() + 4) * 2);
          int num = engine.ocr(numImg);
          if(num >= 0) {
            if(num < 10) {
              level = num;
            }
          }
        }

// OcrEngine.ocr(img) to read "Next Exp"
        switch(view) {
          case 1:
            engine = gOcrInfoNext;  // Accessory Info, or
            break;
          case 2:
            engine = gOcrDmmEnhNext;  // Accessory Dmm Enh, or
            break;
          case 3:
            engine = gOcrDmmInfoNext;  // Accessory DMM Info, or
            break;
          default:
            engine = gOcrEnhNext;  // Accessory Nutaku Enh
            break;
        }
        int nextExp = 0;
        for(int i = 0; i < 4; i++) {
          PImage numImg = acImg.get(apos.nextX + engine.getCharfeed(i), apos.nextY, engine.getW(), engine.getH());
          gDbg.img(numImg, (engine.getW() + 4) * (4 + i));
          int num = engine.ocr(numImg);
          if(num < 0) {
            break;
          }
          if(num < 10) {
            nextExp = nextExp * 10 + num;
          }
        }

// get and parse rarelity icon into RGB
        AcceConstant acce = acceconst[0];
        PImage iconImg = acImg.get(apos.rarelityX, apos.rarelityY, 15, 15);
        Rgb p = new Rgb(averageOfImage(iconImg));
        int r = p.getR(), g = p.getG(), b = p.getB();
        for(int i = 0; i < acceconst.length; i++) {
          if(((acceconst[i].r - 10 <= r) && (r <= acceconst[i].r + 10)) &&
              ((acceconst[i].g - 10 <= g) && (g <= acceconst[i].g + 10)) &&
              ((acceconst[i].b - 10 <= b) && (b <= acceconst[i].b + 10))) {
            acce = acceconst[i];
            break;
          }
        }

        // A read is accepted when the level equals the rarity's maxLv, in which case nextExp is
        // not required. It is also accepted when both numbers are non-zero.
        if((level == acce.maxLv) || ((level > 0) && (nextExp > 0))) {
          acImg.filter(GRAY);

// render the window
          if((view == 0) || (view == 2)) {
            image(acImg, 240, 0);
          }
          else {

// cut off video image && render all three
            PImage trimImg = acImg.get(105, 0, accepos[0].w, apos.h);
            PImage lvImg = acImg.get(15+12, apos.h-24, accepos[0].w, 24);
            PImage nextImg = acImg.get(239+12, apos.h-24, 320, 24);
            image(trimImg, 240, 0);
            image(lvImg, 240, apos.h-24);
            image(nextImg, 240+115, apos.h-24);
          }

// render table
          accetotal.render(acce, level, nextExp);

// display weekly AcceP limit
          String msg = "Weekly Accessory P : ";
          if(weeklyAccePFound) {
            msg += weeklyAcceP;
          }
          else {
            msg += '?';
          }
          textFont(gApp.font12);
          textSize(12);
          fill(0);
          text(msg + " / " + Appli.WeeklyAccePMax, 540, 308);

// for debug
          gDbg.pln("Rarelity icon RGB: " + nf(r) + " " + nf(g) + " " + nf(b));
          gDbg.txt("rarelity icon");
          if(gDbg.enabled) {
            strokeWeight(1);
            stroke(255, 0, 0);
            line(240+apos.rarelityX, apos.rarelityY, 240+apos.rarelityX+10, apos.rarelityY+10);
            gDbg.img(iconImg, 0);
          }

          return true;
        }
      }
      return false;
    }

    public boolean searchWeapon() {
      OcrEngine engine;
      int level = 0;

// OcrEngine.ocr(img) to read SkillLv
      engine = gOcrSkillLv;
      gDbg.txt("search weapon");
      for(int i = 0; i < 2; i++) {
        PImage numImg = windowImg.get(weaponpos.slX + engine.getCharfeed(i), weaponpos.slY, engine.getW(), engine.getH());
        gDbg.img(numImg, (engine.getW() + 4) * i);
        int num = engine.ocr(numImg);
        if(num < 0) {
          break;
        }
        if(num < 10) {
          level = level * 10 + num;
        }
      }

// OcrEngine.ocr(img) to read "Next Exp"
      engine = gOcrSkillNext;
      int nextExp = 0;
      for(int i = 0; i < 4; i++) {
        PImage numImg = windowImg.get(weaponpos.nextX + engine.getCharfeed(i), weaponpos.nextY, engine.getW(), engine.getH());
        gDbg.img(numImg, (engine.getW() + 4) * (3 + i));
        int num = engine.ocr(numImg);
        if(num < 0) {
          break;
        }
        if(num < 10) {
          nextExp = nextExp * 10 + num;
        }
      }
      gDbg.pln("SkillLv " + level + " Next " + nextExp);

// get and parse rarelity icon into RGB
      AccePosition apos = accepos[0];
      PImage acImg = windowImg.get(apos.offsetX, apos.offsetY, apos.w, apos.h);
      WeaponConstant weap = weaponconst[0];
      PImage iconImg = acImg.get(apos.rarelityX+2, apos.rarelityY+15, 15, 15);
      Rgb p = new Rgb(averageOfImage(iconImg));
      int r = p.getR(), g = p.getG(), b = p.getB();
      for(int i = 0; i < weaponconst.length; i++) {
        if(((weaponconst[i].r - 10 <= r) && (r <= weaponconst[i].r + 10)) &&
            ((weaponconst[i].g - 10 <= g) && (g <= weaponconst[i].g + 10)) &&
            ((weaponconst[i].b - 10 <= b) && (b <= weaponconst[i].b + 10))) {
          weap = weaponconst[i];
          break;
        }
      }

// accept max level or a valid level/next pair
      if((level == 20) || ((level > 0) && (nextExp > 0))) {
        acImg.filter(GRAY);
        image(acImg, 240, 0);

// render table
        weapontotal.render(weap, level, nextExp);

// for debug
        gDbg.txt("rarelity icon");
        if(gDbg.enabled) {
          strokeWeight(1);
          stroke(255, 0, 0);
          line(240+apos.rarelityX+2, apos.rarelityY+15, 240+apos.rarelityX+12, apos.rarelityY+25);
          gDbg.img(iconImg, 0);
        }
        gDbg.pln("Rarelity icon RGB: " + nf(r) + " " + nf(g) + " " + nf(b) + " Rarelity: " + weap.str);

        return true;
      }
      return false;
    }

    public boolean searchWeeklyAcceP() {
      gDbg.txt("detect weekly accep");
      int acceP = 0;
      boolean found = false;

// OcrEngine.ocr(img) detemines Weekly AcceP value
      OcrEngine engine = (japanese? gOcrDmmWeeklyAP : gOcrWeeklyAP);
      for(int i = 0; i < 4; i++) {
        // The two layouts read the value at different heights: y 82 and y 80.
        PImage img = windowImg.get(547+engine.getCharfeed(i), japanese? (50+32) : 68+12, engine.getW(), engine.getH());
        gDbg.img(img, 15+(engine.getW() + 4) * i);
        int num = engine.ocr(img);
        if(num < 0) {
          break;
        }
        if(num < 10) {
          found = true;
          acceP = acceP * 10 + num;
        }
      }
      gDbg.pln("WeeklyAcceP : " + acceP);

      // weeklyAcceP keeps its last value when nothing is read. render() never clears
      // weeklyAccePFound, so the accessory table keeps using the last value seen.
      if(found) {
        weeklyAcceP = acceP;
      }
      return found;
    }

    public void render() {
      if(!usable) {
        return;
      }
      // Each render detects the page again. press() and wheel() use these flags, so drawer widgets
      // respond only to the page drawn last.
      acceFound = false;
      weaponFound = false;

// initialize debug display
      gDbg.reset();

// search for accessory icon
      if(gameWindowDetected) {
        // The HP bar wins, then the accessory page, then the weapon page. The weekly AcceP is read
        // only when none of them matched.
        japanese = searchJapanese();
        boolean found = searchHpBar();
        if(!found) {

// check Accessory Mode
          acceFound = searchAccessory();

// check Weapon Mode
          if(!acceFound) {
            weaponFound = searchWeapon();

// search weekly AcceP if Accessory and Weapon Mode failed
            if(!weaponFound) {
              if(searchWeeklyAcceP()) {
                weeklyAccePFound = true;
              }
            }
          }
        }
      }

// display the version unless the accessory table is shown
      if(!acceFound) {
          textFont(gApp.font12);
          textSize(12);
          fill(0);
          text(name + " version " + ver, 670, 312);
      }
    }

    public void press() {
      if(!usable) {
        return;
      }
      if(enabled) {
        if(acceFound) {
          accetotal.press();
        }

        if(weaponFound) {
          weapontotal.press();
        }

        if(playersBoxVisible) {
          playersBox.press();
        }
      }    
    }

    public void wheel(final MouseEvent event) {
      if(!usable) {
        return;
      }
      if(enabled) {
        if(acceFound) {
          accetotal.wheel(event);
        }

        if(weaponFound) {
          weapontotal.wheel(event);
        }

        if(playersBoxVisible) {
          playersBox.wheel(event);
        }
      }    
    }

    public boolean takePicture() {
      if(!usable) {
        return false;
      }
      // Captures again so the picture is current even between the scans started by draw().
      detectGameWindow();
      if(!gameWindowDetected) {
        return false;
      }
      String name = LocalDateTime.now().toString();
      // Drops the fraction of a second and replaces ':', which Windows does not allow in file
      // names. "...T12:34:56.789" becomes "...T12-34-56.jpg". savePath() places it in the sketch
      // folder.
      name = name.replaceFirst("\\..*", "").replace(':', '-') + ".jpg";
      String path = savePath(name);
      windowImg.save(path);
      return true;
    }
  }

//
// a button to turn on/off callback and to extend/close drawer
//
  class DrawerButton extends GuiItem {
    static final int W = 20, H = 40;
    DrawerButton(final int _x, final int _y) {
      super(_x, _y, W, H);
    }
    public void render() {
      noStroke();
      fill(isOver()? 64 : 0);
      rect(x, y, W-1, H-1);
      stroke(isOver()? 0 : 64);
      strokeWeight(2);
      if(gScouter.getEnabled()) {
        line(x+3+13, y+3, x+3, y+3+16);  // "/"
        line(x+3, y+3+16+1, x+3+13, y+3+16+17);  // "\"
        // Scanning and drawing of the drawer happen here. They run only while the drawer is open
        // and the checklist is being redrawn.
        gScouter.render();
      }
      else {
        line(x+3, y+3, x+3+13, y+3+16);  // "\"
        line(x+3+13, y+3+16+1, x+3, y+3+16+17);  // "/"
      }
    }
    public void press() {
      if (isOver() && gScouter.getUsable()) {
        gScouter.toggle();
// change display size according to drawer opening
        gApp.changeSize(gDbg);
      }

// pass the press on to the widgets in the drawer
      gScouter.press();
    }
    public void wheel(final MouseEvent event) {
      gScouter.wheel(event);
    }
  }

//
// a button to clear accessory table
//
  class AllClearButton extends GuiItem {
    static final int W = 30, H = 20;
    AllClearButton(final int _x, final int _y) {
      super(_x, _y, W, H);
    }
    public void render() {
      strokeWeight(1);
      if(isOver()) {
        fill(255, 32, 32);
      }
      else {
        fill(255, 96, 96);
      }
      rect(x, y, W-1, H-1);
      fill(255, 255, 255);
      textFont(gApp.font24);
      textSize(16);
      text("AC", x+7, y+16);
    }  
  }

//
// a label showing the error info
//

  class ErrorLabel extends GuiItem {
    String msg;
    ErrorLabel(final String _msg) {
      super();
      msg = _msg;
    }
    public void render() {
      textFont(gApp.font12);
      textSize(12);
      fill(255, 0, 0);
      text(msg, 8, 160);
    }
  }

//
// OCR engine
//

public static int countHotbits(int value) {
	int result = 0;

	// The loop runs only while value > 0, so a negative argument counts as 0 bits. The OCR callers
	// keep row values non-negative.
	for(; value > 0; value >>>= 1) {
		if((value &1) == 1) {
			result++;
		}
	}
	return result;
}

class OcrEngine1 implements OcrEngine {

  short [][] table;
  int w, h;
  float binThreshold;
  int errorThreshold;

// constructor(table: On-Off table, w, h: dimension of the character image, binary threshold, tolerance
  OcrEngine1(final short[][] _table, final int _w, final int _h, float _binThreshold, int _errorThreshold) {
    table = _table;
    w = _w;
    h = _h;
    binThreshold = _binThreshold;
    errorThreshold = _errorThreshold;
  }

  public int getW() { return w; }
  public int getH() { return h; }
  public int getCharfeed(final int pos) { return 0; }
  
  /**
   * Compares the w x h crop with every glyph in table and returns the index of the closest one. It
   * returns table.length for an all-clear crop and table.length + 1 for an all-set crop. It
   * returns -1 when even the best match differs by errorThreshold or more. img is thresholded in
   * place.
   */
  public int ocr(final PImage img) {
  
    img.filter(THRESHOLD, binThreshold);  // the higher the value, the less the pixel will be.
    
// convert binary-feed into short value for bit manipulation
    short [] line = new short[h];
    for(int py = 0; py < h; py++) {
      line[py] = 0;
      for(int px = 0; px < w; px++) {
        Rgb p = new Rgb(img.pixels[w*py+px]);
        int c = p.getG();
        line[py] <<= 1;
        line[py] |= (c > 0)? 0b1 : 0b0;
      }
      gDbg.pln("y" + nf(py, 2) + ": " + hex(line[py], 4) + " : " + binary(line[py], w));
    }
  
// count differential hotbits with all digit definitions
    gDbg.p("OCR diff ");
    int minDiff = w * h;
    int minDiffNum = 0;
    // Two extra candidates follow the glyphs: all clear and all set. With the two glyphs of charV
    // the possible results are 0, 1, 2 (blank) and 3 (solid).
    int [] totalDiff = new int[table.length+2];
    for(int num = 0; num < totalDiff.length; num++) {
      int [] diff = new int[2];
      // sft 1 also tries the glyph moved one column to the left, so a crop one pixel off can still
      // match. The better of the two shifts is kept.
      for(int sft = 0; sft < diff.length; sft++) {
        for(int i = 0; i < h; i++) {
          int tmp = 0;
          if(num < table.length) {
            tmp = table[num][i] << sft ^ line[i];
          }
          else if(num == table.length) {
            tmp = line[i];
          }
          else {
            tmp = (0b1 << w) - 1 ^ line[i];  // bit flip
          }
          int bits = countHotbits(tmp);
          // A row differing in 2 bits adds 2, and one differing in 3 bits adds 6. Scattered noise
          // therefore costs less than a whole misplaced stroke.
          if(bits >= 3) {  // penalty for 2-dimensional discrepancy
            bits *= 2;
          }
          diff[sft] += bits;
        }
      }
      totalDiff[num] = (diff[0] < diff[1])? diff[0] : diff[1];
      // Strict less-than keeps the lower index when two candidates tie.
      if(totalDiff[num] < minDiff) {
        minDiff = totalDiff[num];
        minDiffNum = num;
      }
      gDbg.p(nf(num) + ":" + nf(totalDiff[num]) + " ");
    }
    gDbg.pln("");
    if(minDiff < errorThreshold) {
      gDbg.pln("OCR success " + nf(minDiffNum) + " diff:" + nf(totalDiff[minDiffNum]));
      return minDiffNum;
    }
    gDbg.pln("OCR fail:");
    return -1;
  }
}

//
// OCR engine version 2
//
class OcrEngine2 implements OcrEngine {
  final int width = 17;
  final int height = 17;

  final int WALL_L = 0b0_0000_0001;
  final int WALL_R = 0b0_0000_0010;
  final int WALL_U = 0b0_0000_0100;
  final int WALL_D = 0b0_0000_1000;
  final int DOT    = 0b0_0001_0000;
  final int ENCLOSED = ~0 & 0b0_0000_1111;
  final int OPEN_L = 0b0_0000_1110;
  final int OPEN_R = 0b0_0000_1101;
  final int OPEN_LD = 0b0_0000_0110;
  final int OPEN_RD = 0b0_0000_0101;
  
  int w, h;
  float binThreshold;
  float space;
  int[] line;

// constructor(w, h: dimension of the character image, binary threshold, space between characters
  OcrEngine2(final int _w, final int _h, float _binThreshold, float _space) {
    w = _w;
    h = _h;
    binThreshold = _binThreshold;
    space = _space;
    line = new int[width];
  }
  
  public int getW() { return w; }
  public int getH() { return h; }
  /**
   * Horizontal offset of the pos-th character from the first one. gOcrWeeklyAP (w 13, space 1.7)
   * puts character 3 at 13*3 + int(5.1) = 44 pixels. The fraction is truncated per position, not
   * accumulated.
   */
  public int getCharfeed(final int pos) { return w * pos + PApplet.parseInt(space * pos); }

  /**
   * Reads one character from img. It returns 0..9 for a digit, 10 when every row is empty, 11 when
   * every row is fully set, and -1 otherwise. The image is resized and thresholded in place, so
   * callers pass a fresh crop from get() and must not reuse it.
   */
  public int ocr(final PImage img) {
  
    // Every crop is scaled to the fixed 17 x 17 grid. w and h therefore only choose how much of
    // the screen is sampled. All probe coordinates below assume this grid.
    img.resize(width, height);
    img.filter(THRESHOLD, binThreshold);
    
// convert binary-feed into int value for bit manipulation
    for(int py = 0; py < height; py++) {
      line[py] = 0;
      for(int px = 0; px < width; px++) {
        Rgb p = new Rgb(img.pixels[width*py+px]);
        int c = p.getG();
        line[py] <<= 1;
        // Column 0 ends up in bit 16 and column 16 in bit 0. This matches the mask hot >>> px used
        // in searchWalls().
        line[py] |= (c > 0)? 0b1 : 0b0;
      }
      gDbg.pln("y" + nf(py, 2) + ": " + hex(line[py], 4) + " : " + binary(line[py], width));
    }

    int result = -1;
    // Rules are tried in order and the first match wins. A rule inserted earlier can capture
    // digits meant for a later one. Each probe is an (x, y) cell of the 17 x 17 grid.
    if((searchWalls(8, 4) == ENCLOSED) && (searchWalls(8, 8) == DOT) && (searchWalls(8, 12) == ENCLOSED)) {  // 8
      result = 8;
    }
    else if((searchWalls(8, 4) == ENCLOSED) && (searchWalls(8, 8) == ENCLOSED) && (searchWalls(8, 12) == ENCLOSED)) {  // 0
      result = 0;
    }
    else if((searchWalls(8, 4) == OPEN_R) && (searchWalls(8, 12) == ENCLOSED)) {  // 6
      result = 6;
    }
    else if((searchWalls(8, 4) == ENCLOSED) && (searchWalls(8, 12) == OPEN_L)) {  // 9
      result = 9;
    }
    else if((searchWalls(8, 8) == ENCLOSED) && (searchWalls(8, 13) == OPEN_LD)) {  // 4
      result = 4;
    }
    else if((searchWalls(8, 4) == OPEN_L) && (searchWalls(8, 12) == OPEN_L)) {  // 3
      result = 3;
    }
    else if((searchWalls(8, 4) == OPEN_L) && (searchWalls(7, 7) == OPEN_L) && (searchWalls(12, 12) == OPEN_R)) {  // 2
      result = 2;
    }
    else if((searchWalls(8, 4) == OPEN_R) && (searchWalls(8, 7) == DOT) && (searchWalls(8, 11) == OPEN_L)) {  // 5
      result = 5;
    }
    else if((searchWalls(8, 4) == OPEN_L) && (searchWalls(10, 8) == DOT) && (searchWalls(12, 13) == OPEN_RD)) {  // 7
      result = 7;
    }
    else if((searchWalls(8, 3) == DOT) && (searchWalls(8, 8) == DOT) && (searchWalls(8, 12) == DOT) && (searchWalls(8, 14) == DOT) &&
                  (searchWalls(1, 8) == WALL_R) && ((searchWalls(13, 8) & WALL_L) == WALL_L)) {  // 1
      result = 1;
    }
    else {
      // No digit rule matched. Tell a blank cell (10) from a solid one (11); anything else stays
      // -1, which callers treat as a failed read.
      int black = 0;
      int white = 0;
      for(int py = 0; py < height; py++) {
        if(line[py] == 0) {
          black++;
        }
        else if(line[py] == ((1 << width) - 1)) {
          white++;
        }
      }
      if(black >= height) {
        result = 10;
      }
      else if(white >= height) {
        result = 11;
      }
    }

    gDbg.pln("OcrEngine2.ocr() result:" + result);
    return result;
  }

  /**
   * Returns DOT when the cell at (posX, posY) is set. Otherwise it returns a mask of WALL_L/R/U/D
   * saying on which sides a set pixel exists in the same row or column, at any distance. A cell
   * inside a ring gives ENCLOSED (0b1111); a cell whose only gap is on the left gives OPEN_L. posX
   * and posY must lie in 0..16.
   */
  public int searchWalls(final int posX, final int posY) {
// check to see if (posX, posY) itself is a wall

    int px, py;
    // Bit 16 is column 0 of the 17-bit row.
    int hot = 0x1_0000;
    if((line[posY] & (hot >>> posX)) > 0) {  // bit position mask
      return DOT;
    }
    
    int walls = 0;
    
// othewise, look for walls vertically && horizontaly
    for(px = 0; px < width; px++) {
      if(px == posX) {
        continue;
      }
      if((line[posY] & (hot >>> px)) > 0) {
        if(px < posX) {
          walls |= WALL_L;
        }
        else{
          walls |= WALL_R;
        }
      }
    }
    for(py = 0; py < height; py++) {
      if(py == posY) {
        continue;
      }
      if((line[py] & (hot >>> posX)) > 0) {
        if(py < posY) {
          walls |= WALL_U;
        }
        else{
          walls |= WALL_D;
        }
      }
    }
    return walls;
  }
}

//
//  interface Ocr to refer to OCR engines
//
  interface OcrEngine {
    int ocr(PImage img);
    int getW();
    int getH();
    int getCharfeed(int pos);
  }

//
// work table of exp required to increase accessory level
//

  static final short [] AccessoryNextExpTable;
  static {
    // Index lv holds the exp needed to go from level lv to lv + 1. Index 0 is unused, so entries
    // cover levels 1..49.
    AccessoryNextExpTable = new short[50];
    AccessoryNextExpTable[  1] =  10;
    AccessoryNextExpTable[ 25] = 220;
    AccessoryNextExpTable[ 49] = 700;
    AccessoryNextExpTable[  2] =  15;
    AccessoryNextExpTable[  3] =  20;
    AccessoryNextExpTable[  4] =  25;
    AccessoryNextExpTable[  5] =  30;
    AccessoryNextExpTable[  6] =  35;
    AccessoryNextExpTable[  7] =  40;
    AccessoryNextExpTable[  8] =  45;
    AccessoryNextExpTable[  9] =  50;
    AccessoryNextExpTable[ 10] =  55;
    AccessoryNextExpTable[ 11] =  60;
    AccessoryNextExpTable[ 12] =  65;
    AccessoryNextExpTable[ 13] =  70;
    AccessoryNextExpTable[ 14] =  75;
    AccessoryNextExpTable[ 15] =  80;
    AccessoryNextExpTable[ 16] =  85;
    AccessoryNextExpTable[ 17] =  90;
    AccessoryNextExpTable[ 18] =  95;
    AccessoryNextExpTable[ 19] = 100;
    AccessoryNextExpTable[ 20] = 120;
    AccessoryNextExpTable[ 21] = 140;
    AccessoryNextExpTable[ 22] = 160;
    AccessoryNextExpTable[ 23] = 180;
    AccessoryNextExpTable[ 24] = 200;
    AccessoryNextExpTable[ 26] = 240;
    AccessoryNextExpTable[ 27] = 260;
    AccessoryNextExpTable[ 28] = 280;
    AccessoryNextExpTable[ 29] = 300;
    AccessoryNextExpTable[ 30] = 320;
    AccessoryNextExpTable[ 31] = 340;
    AccessoryNextExpTable[ 32] = 360;
    AccessoryNextExpTable[ 33] = 380;
    AccessoryNextExpTable[ 34] = 400;
    AccessoryNextExpTable[ 35] = 420;
    AccessoryNextExpTable[ 36] = 440;
    AccessoryNextExpTable[ 37] = 460;
    AccessoryNextExpTable[ 38] = 480;
    AccessoryNextExpTable[ 39] = 500;
    AccessoryNextExpTable[ 40] = 520;
    AccessoryNextExpTable[ 41] = 540;
    AccessoryNextExpTable[ 42] = 560;
    AccessoryNextExpTable[ 43] = 580;
    AccessoryNextExpTable[ 44] = 600;
    AccessoryNextExpTable[ 45] = 620;
    AccessoryNextExpTable[ 46] = 640;
    AccessoryNextExpTable[ 47] = 660;
    AccessoryNextExpTable[ 48] = 680;
  }

 static final int [] AccessoryBaitExpTable;
 static {
//
// exp acquired as a bait
//
    AccessoryBaitExpTable = new int[51];
    AccessoryBaitExpTable[ 1] =  0;
    AccessoryBaitExpTable[ 2] =  1;
    AccessoryBaitExpTable[ 3] =  2;
    AccessoryBaitExpTable[ 4] =  3;
    AccessoryBaitExpTable[ 5] =  5;
    AccessoryBaitExpTable[ 6] =  7;
    AccessoryBaitExpTable[ 7] =  9;
    AccessoryBaitExpTable[ 8] = 12;
    AccessoryBaitExpTable[ 9] = 15;
    AccessoryBaitExpTable[10] = 18;
    AccessoryBaitExpTable[11] = 22;
    AccessoryBaitExpTable[12] = 26;
    AccessoryBaitExpTable[13] = 30;
    AccessoryBaitExpTable[14] = 35;
    AccessoryBaitExpTable[15] = 40;
    AccessoryBaitExpTable[16] = 45;
    AccessoryBaitExpTable[17] = 57;
    AccessoryBaitExpTable[18] = 69;
    AccessoryBaitExpTable[19] = 81;
    AccessoryBaitExpTable[20] = 95;
    AccessoryBaitExpTable[21] = 109;
    AccessoryBaitExpTable[22] = 123;
    AccessoryBaitExpTable[23] = 139;
    AccessoryBaitExpTable[24] = 155;
    AccessoryBaitExpTable[25] = 171;
    AccessoryBaitExpTable[26] = 189;
    AccessoryBaitExpTable[27] = 207;
    AccessoryBaitExpTable[28] = 225;
    AccessoryBaitExpTable[29] = 245;
    AccessoryBaitExpTable[30] = 265;
    AccessoryBaitExpTable[31] = 285;
    AccessoryBaitExpTable[32] = 318;
    AccessoryBaitExpTable[33] = 351;
    AccessoryBaitExpTable[34] = 384;
    AccessoryBaitExpTable[35] = 420;
    AccessoryBaitExpTable[36] = 456;
    AccessoryBaitExpTable[37] = 492;
    AccessoryBaitExpTable[38] = 531;
    AccessoryBaitExpTable[39] = 570;
    AccessoryBaitExpTable[40] = 609;
    AccessoryBaitExpTable[41] = 651;
    AccessoryBaitExpTable[42] = 693;
    AccessoryBaitExpTable[43] = 735;
    AccessoryBaitExpTable[44] = 780;
    AccessoryBaitExpTable[45] = 825;
    AccessoryBaitExpTable[46] = 870;
    AccessoryBaitExpTable[47] = 934;
    AccessoryBaitExpTable[48] = 998;
    AccessoryBaitExpTable[49] =1062;
    AccessoryBaitExpTable[50] =1130;

 }

//
// work table of exp required to increase weapon level
//

  static final int [] TempoWeaponNextExpTable;
  static {
    TempoWeaponNextExpTable = new int[20];
    TempoWeaponNextExpTable[ 1] =    30;
    TempoWeaponNextExpTable[ 2] =    60;
    TempoWeaponNextExpTable[ 3] =    90;
    TempoWeaponNextExpTable[ 4] =   120;
    TempoWeaponNextExpTable[ 5] =   160;
    TempoWeaponNextExpTable[ 6] =   200;
    TempoWeaponNextExpTable[ 7] =   250;
    TempoWeaponNextExpTable[ 8] =   300;
    TempoWeaponNextExpTable[ 9] =   360;
    TempoWeaponNextExpTable[10] =   420;
    TempoWeaponNextExpTable[11] =   490;
    TempoWeaponNextExpTable[12] =   560;
    TempoWeaponNextExpTable[13] =   640;
    TempoWeaponNextExpTable[14] =   720;
    TempoWeaponNextExpTable[15] =   810;
    TempoWeaponNextExpTable[16] =   900;
    TempoWeaponNextExpTable[17] =  1000;
    TempoWeaponNextExpTable[18] =  1100;
    TempoWeaponNextExpTable[19] =  1210;
  }

//
// work tables to define wall-clock time for gem quest on DMM and Nutaku
// (3 entries per day of week from Monday, -1 for none)
//

  static final float [] DmmGemTimeTable;
  static {
    DmmGemTimeTable = new float[] {12,   20,   -1,
                                 12.5F, 21,   -1,
                                 -1,   18,   21,
                                 -1,   19,   22,
                                 -1,   20,   23,
                                 12,   18,   22,
                                 12.5F, 19,   23};

    // Assigned here before its declaration below, which Java allows for a simple assignment in a
    // static initializer. Both arrays are set before any instance code reads them.
    NutakuGemTimeTable = new float[] {12,   19,    -1,
                                    12.5F, 19.5F,  -1,
                                    -1,   18,    22.5F,
                                    -1,   19,    23,
                                    -1,   19.5F,  23.5F,
                                    12,   18,    22,
                                    12.5F, 19,    23};
  }

  static final float [] NutakuGemTimeTable;

  /**
   * Exp still needed to reach maxLevel: the remaining nextExp plus the full cost of every level in
   * between. With maxLevel 20, level 18 and nextExp 30 that is 100 (level 19) + 30 = 130. At
   * maxLevel the result is 0.
   */
  public static int calculateExpToMax(final int maxLevel, final int level, final int nextExp) {
// expToMax: total exp to increase to the max level
    int result = 0;
    if(level != maxLevel) {
      for(int lv = level + 1; lv <= maxLevel - 1; lv++) {
        result += AccessoryNextExpTable[lv];
      }
      result += nextExp;
    }
    return result;
  }
  /**
   * Exp collected since level 1: the cost of each finished level plus the part of the current
   * level already earned. Level 3 with nextExp 15 gives 10 + 15 + (20 - 15) = 30. At maxLv the
   * current level adds nothing.
   */
  public static int calculatePiledExp(final int nowLevel, final int nextExp, final int maxLv) {
// piledExp: all exp piled to reach the current state
    int result = 0;
    for(int lv = 1; lv <= nowLevel - 1; lv++) {
        result += AccessoryNextExpTable[lv];
    }
    if(nowLevel < maxLv) {
        result += (AccessoryNextExpTable[nowLevel] - nextExp);
    }
    return result;
  }
  /**
   * Inverse of calculatePiledExp(). For 30 exp the running totals are 10, 25, 45, so the result is
   * {3, 15}. When exp covers every entry, the loop ends with lv 50 and next is clamped to 0.
   * Callers cap the level at the accessory's maxLv.
   */
  public static int[] calculateLvFromExp(final int exp) {
// returns {level, next exp} reached with the piled exp
    int total = 0;
    int lv;
    for(lv = 1; lv < AccessoryNextExpTable.length; lv++) {
      total += AccessoryNextExpTable[lv];
      if(exp < total) {
        break;
      }
    }
    int next = total - exp;
    if(next < 0) {  // max level exceeded
      next = 0;
    }
    return new int[] {lv, next};
  }

  /**
   * Exp a weapon of the given rarity index gives as material: a base times level, plus a flat
   * bonus for indices 2 and 5. Index 2 at level 5 gives 100 * 5 + 250 = 750; index 5 always gives
   * 1500. An unknown index gives 0.
   */
  public static int calcWeaponExp(final int rare, final int level) {
    int exp = 0;

//  rare: {"R", "SR", "SSR", "Grail", "FalseG", "HolyG"}
    switch(rare) {
      case 0:
        exp =  10;
        break;
      case 1:
        exp =  35;
        break;
      case 2:
        exp = 100;
        break;
      case 3:
        exp =  20;
        break;
      case 4:
        exp =  50;
        break;
      case 5:
        exp =   0;
        break;
      default:
        break;
      }
      exp = exp * level;

      switch(rare) {
// levelup material bonus
      case 2:
        exp += 250;
        break;
      case 5:
        exp += 1500;
        break;
      default:
        break;
      }

      return exp;
    }

  /**
   * Completing level lv costs base * lv, with base 5, 10 or 20 by weap.rare. For rare 1, level 18,
   * nextExp 50 and max 20: 10 * 19 + 50 = 240.
   */
  public static int calcWeaponExpToMax(final WeaponConstant weap, final int nowLevel, final int nextExp) {
// expToMax: total exp to increase to the max level
    int result = 0;
    if(nowLevel != weap.maxLv) {
      for(int lv = nowLevel + 1; lv <= weap.maxLv - 1; lv++) {
        int exp = 0;
        switch(weap.rare) {
          case 0:
          exp = 5;
          break;
        case 1:
          exp = 10;
          break;
        case 2:
          exp = 20;
          break;
        default:
          break;
        }
        exp = exp * lv;
        result += exp;
      }
      result += nextExp;
    }
    return result;
  }

  /**
   * Sums the cost of levels 1..nowLevel and subtracts what is still missing. Level 1 with nextExp
   * equal to the base therefore gives 0, matching calcWeaponLvFromExp().
   */
  public static int calcWeaponPiledExp(final WeaponConstant weap, final int nowLevel, final int nextExp) {
    int result = 0;
// piledExp: all exp piled to reach the current state
    for(int lv = 1; lv <= nowLevel; lv++) {
      int exp = 0;
      switch(weap.rare) {
        case 0:
          exp = 5;
          break;
        case 1:
          exp = 10;
          break;
        case 2:
          exp = 20;
          break;
        default:
          break;
      }
      exp = exp * lv;
      result += exp;
    }
    result -= nextExp;
    return result;
  }

  /**
   * Returns {level, next}. Up to 30 levels are summed. Beyond that, or for a rare value without a
   * base, lv ends at 31 and next at 0; the caller caps the level at weap.maxLv.
   */
  public static int[] calcWeaponLvFromExp(final WeaponConstant weap, final int exp) {
    int total = 0;
    int lv;
    for(lv = 1; lv <= 30; lv++) {
      int tmp = 0;
      switch(weap.rare) {
        case 0:
          tmp = 5;
          break;
        case 1:
          tmp = 10;
          break;
        case 2:
          tmp = 20;
          break;
        default:
          break;
      }
      total += tmp * lv;
      if(exp < total) {
        break;
      }
    }
    int next = total - exp;
    if(next < 0) {  // max level exceeded
      next = 0;
    }
    return new int[] {lv, next};
  }

//
// main(): Java interface for entry point
//
  public static void main(final String[] passedArgs) {
    // PApplet.main() reads options such as --location=x,y up to the sketch class name, so the
    // passed arguments go before it.
    String[] appletArgs = new String[] { AbilityTimer.class.getSimpleName() };
    if (passedArgs != null) {
      PApplet.main(concat(passedArgs, appletArgs));
    }
    else {
      PApplet.main(appletArgs);
    }
  }
}
