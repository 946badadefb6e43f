// A plain stand-in for the game's browser window, which these machines lack. It is no game: it
// opens an undecorated window with the frame signature that AbilityTimer's drawer looks for, and
// under it a dark 960x640 game image with one page drawn from its arguments at the places the
// drawer reads. Standard library only:
//
//   java stubs/GameWindow.java X,Y PAGE [dmm] VALUES...
//
//   raid PLAYERS HP           one big enemy with HP percent HP, and PLAYERS participants
//   raid PLAYERS HP HP...     up to five enemies, one HP percent each
//   accessory enhance|info RARITY LV NEXT    RARITY: N, R, SR or SSR
//   weapon RARITY SL NEXT                    RARITY: R, SR or SSR
//   weekly AP                 the Accessory P used this week
//   dmm                       the DMM layout: its My Page marker and its places
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class GameWindow {
  static final Color DARK = Color.BLACK;
  static final Color LIGHT = Color.WHITE;
  /** Green values of the 8 pixels of the frame signature, from the top. */
  static final int[] SIGNATURE = {20, 255, 20, 255, 20, 255, 255, 20};
  /** The segments a digit is made of, in fractions of its cell: x0, y0, x1, y1. */
  static final double[][] SEGMENTS = {
    {0.15, 0.05, 0.85, 0.22},  // a: top
    {0.65, 0.05, 0.85, 0.55},  // b: upper right
    {0.65, 0.45, 0.85, 0.95},  // c: lower right
    {0.15, 0.78, 0.85, 0.95},  // d: bottom
    {0.15, 0.45, 0.35, 0.95},  // e: lower left
    {0.15, 0.05, 0.35, 0.55},  // f: upper left
    {0.15, 0.42, 0.85, 0.58},  // g: middle
    {0.15, 0.50, 0.85, 0.64},  // h: the middle of 2, a little lower
    {0.15, 0.58, 0.85, 0.72},  // i: the bar of 4, below the middle
    {0.65, 0.05, 0.85, 0.45},  // j: the short upper right of 7
    {0.40, 0.00, 0.60, 1.00},  // k: the stem of 1
    {0.15, 0.36, 0.85, 0.58},  // l: the middle of 5, a little higher
    {0.15, 0.55, 0.35, 0.95},  // m: the short lower left of 2
  };
  static final String[] DIGITS = {"abcdef", "k", "abhmd", "abgcd", "afbci", "aflcd", "afgedc", "aj", "abcdefg", "abcdfg"};
  /** The rarity icon colours, as AcceConstant and WeaponConstant name them. */
  static final List<String> RARITIES = Arrays.asList("N", "R", "SR", "SSR");
  static final Color[] RARITY_COLORS = {new Color(132, 117, 103), new Color(152, 82, 51), new Color(117, 133, 148), new Color(183, 131, 75)};
  /** Lv mark places and HP bars of the raid: lvX, lvY, hpX, hpY, hpPix, as Scouter.lvhppos. */
  static final int[][] ENEMIES = {
    {215, 16, 205, 32, 358}, {165, 31, 155, 47, 177}, {466, 31, 455, 47, 177},
    {291, 16, 280, 32, 177}, {116, 66, 105, 82, 177}, {466, 66, 455, 82, 177},
  };
  /** The Lv mark, 8 x 8, one row a value with the leftmost pixel in bit 7. */
  static final int[] LV_MARK = {0b00000000, 0b00100010, 0b00100010, 0b00110110, 0b00010100, 0b00011100, 0b00011100, 0b00000000};
  /** The DMM My Page marker, 15 x 16, leftmost pixel in bit 14. */
  static final int[] MY_PAGE = {
    0b0111111100111111, 0b0000000100111110, 0b0000000000110110, 0b0011110000111110,
    0b0011111000011100, 0b0110011100000000, 0b0100001100000000, 0b0000000110000110,
    0b0000000011000000, 0b0000100011100000, 0b0001110001110000, 0b0011110000111000,
    0b0111111000111100, 0b0111111100011100, 0b0111111110001110, 0b0111111110001110,
  };

  /** Draws digit n filling the w x h cell at x, y: each pixel whose centre lies in one of its strokes. */
  static void digit(Graphics2D g, int n, int x, int y, int w, int h) {
    if (n < 0) {
      return;
    }
    // the stroke of 7 runs from the upper right down to the lower middle
    Path2D.Double seven = new Path2D.Double();
    seven.moveTo(0.63, 0.35);
    seven.lineTo(0.87, 0.35);
    seven.lineTo(0.47, 0.95);
    seven.lineTo(0.23, 0.95);
    seven.closePath();
    g.setColor(LIGHT);
    for (int px = 0; px < w; px++) {
      for (int py = 0; py < h; py++) {
        double u = (px + 0.5) / w;
        double v = (py + 0.5) / h;
        boolean set = (n == 7) && seven.contains(u, v);
        for (char c : DIGITS[n].toCharArray()) {
          double[] r = SEGMENTS[c - 'a'];
          set |= r[0] <= u && u < r[2] && r[1] <= v && v < r[3];
        }
        if (set) {
          g.fillRect(x + px, y + py, 1, 1);
        }
      }
    }
  }

  /**
   * Draws value left to right in cells of w x h, the cell of digit i starting feed(i) = w * i +
   * (int) (space * i) right of x, as OcrEngine2.getCharfeed() steps; cells past the value stay blank.
   */
  static void number(Graphics2D g, int value, int x, int y, int w, int h, double space) {
    String s = Integer.toString(value);
    for (int i = 0; i < s.length(); i++) {
      digit(g, s.charAt(i) - '0', x + w * i + (int) (space * i), y, w, h);
    }
  }

  static void bits(Graphics2D g, int[] rows, int width, int x, int y) {
    g.setColor(LIGHT);
    for (int r = 0; r < rows.length; r++) {
      for (int c = 0; c < width; c++) {
        if ((rows[r] >> (width - 1 - c) & 1) == 1) {
          g.fillRect(x + c, y + r, 1, 1);
        }
      }
    }
  }

  /** The 960x640 game image showing the page that args name. */
  static BufferedImage page(List<String> args) {
    BufferedImage img = new BufferedImage(960, 640, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(DARK);
    g.fillRect(0, 0, 960, 640);
    boolean dmm = args.contains("dmm");
    args = args.stream().filter(a -> !a.equals("dmm")).toList();
    if (dmm) {
      bits(g, MY_PAGE, 15, 50, 45);
    }
    int[] v = args.stream().skip(1).filter(a -> a.matches("\\d+")).mapToInt(Integer::parseInt).toArray();
    switch (args.get(0)) {
      case "raid":
        // one HP is the big enemy at place 0, more are the enemies at places 1 to 5
        for (int i = 1; i < v.length; i++) {
          int[] e = ENEMIES[(v.length == 2) ? 0 : i];
          bits(g, LV_MARK, 8, e[0], e[1] + (dmm ? 1 : 0));
          g.setColor(Color.DARK_GRAY);
          g.fillRect(e[2], e[3] - 2, e[4], 5);
          g.setColor(Color.RED);
          g.fillRect(e[2], e[3] - 2, v[i] * (e[4] - 1) / 100 + 1, 5);
        }
        number(g, v[0], 723, 10, 9, 12, 1.0);
        break;
      case "accessory":
        boolean info = args.get(1).equals("info");
        int level = v[0];
        int next = v[1];
        g.setColor(RARITY_COLORS[RARITIES.indexOf(args.get(2))]);
        if (!info) {
          g.fillRect(687 + 152, 103 + 135, 15, 15);
          // a one-digit level stands 5 px right of the first digit's place
          int x = 687 + 196 + (level < 10 ? 5 : 0);
          number(g, level, x, 103 + (dmm ? 4 : 3), 9, dmm ? 12 : 11, 1.0);
          number(g, next, 687 + (dmm ? 110 : 111), 103 + 301, 9, dmm ? 12 : 11, 1.0);
        }
        else {
          g.fillRect(264 + 41, 15 + 11, 15, 15);
          number(g, level, 264 + 49, 15 + (dmm ? 283 : 280), 10, 15, 2.0);
          if (dmm) {
            number(g, next, 264 + 315, 15 + 285, 9, 12, 1.0);
          }
          else {
            number(g, next, 264 + 301, 15 + 283, 8, 11, 2.0);
          }
        }
        break;
      case "weapon":
        g.setColor(RARITY_COLORS[RARITIES.indexOf(args.get(1))]);
        g.fillRect(687 + 154, 103 + 150, 15, 15);
        number(g, v[0], 753, 258, 10, 14, 1.0);
        number(g, v[1], 795, 411, 9, 12, 1.0);
        break;
      case "weekly":
        number(g, v[0], 547, dmm ? 82 : 80, 13, 17, dmm ? 1.0 : 1.7);
        break;
      default:
        throw new IllegalArgumentException("no page " + args.get(0));
    }
    return img;
  }

  /** The window: the frame signature in a dark strip of 8 rows, the game image under it. */
  static BufferedImage window(List<String> args) {
    BufferedImage win = new BufferedImage(960, 648, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = win.createGraphics();
    for (int i = 0; i < 8; i++) {
      g.setColor(new Color(SIGNATURE[i], SIGNATURE[i], SIGNATURE[i]));
      g.fillRect(142, i, 1, 1);
    }
    g.drawImage(page(args), 0, 8, null);
    return win;
  }

  public static void main(String[] args) {
    String[] at = args[0].split(",");
    JFrame frame = new JFrame("GameWindow");
    frame.setUndecorated(true);
    frame.add(new JLabel(new ImageIcon(window(Arrays.asList(args).subList(1, args.length)))));
    frame.pack();
    frame.setLocation(Integer.parseInt(at[0]), Integer.parseInt(at[1]));
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setVisible(true);
  }
}
