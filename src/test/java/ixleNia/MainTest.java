/*
 * Drives the window through Main. writeFrames makes the input pictures and find collects the
 * controls. The test queues a runnable with asyncExec before constructing Main, so it runs inside
 * Main's event loop once the shell exists. That runnable first starts a run on a missing folder,
 * then polls the progress group until the run has failed. It then restarts with the real folder
 * and closes the shell when the run completes. After new Main returns, the test checks the output
 * files and the saved preferences.
 */
package ixleNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The window job, driven through Main as main() joins it.
 */
public class MainTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  // Writes 64x48 frames frame_00.png... with a red 8x8 square that moves 8 px a frame, in a
  // shuffled order so that the directory order is not the name order
  static void writeFrames(File dir, int count) throws IOException {
    List<Integer> order = new ArrayList<Integer>();
    for (int i = 0; i < count; i++) {
      order.add(i);
    }
    // The fixed seed repeats the same shuffle on every run, so frames are written in a stable
    // order that is not the name order.
    Collections.shuffle(order, new Random(1));
    for (int i : order) {
      BufferedImage frame = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = frame.createGraphics();
      g.setColor(Color.RED);
      // For example, i=9 gives x=8*(9%8)=8 and y=8*(9/8%6)=8; the square moves right for eight
      // frames and then wraps to the next row.
      g.fillRect(8 * (i % 8), 8 * (i / 8 % 6), 8, 8);
      g.dispose();
      // Padding to two digits keeps name order equal to frame order for counts up to 100.
      ImageIO.write(frame, "png", new File(dir, String.format("frame_%02d.png", i)));
    }
  }

  // The controls of one type in creation order
  static <T extends Control> List<T> find(Composite parent, Class<T> type) {
    List<T> found = new ArrayList<T>();
    // Depth first: a matching Composite comes before its own children, so indices follow the
    // nesting order of creation.
    for (Control child : parent.getChildren()) {
      if (type.isInstance(child)) {
        found.add(type.cast(child));
      }
      if (child instanceof Composite) {
        found.addAll(find((Composite) child, type));
      }
    }
    return found;
  }

  @Test
  public void startConvertsFolderAndSavesSettings() throws Exception {
    final Preferences prefs = Preferences.userNodeForPackage(Main.class);
    // Clearing stops folders saved by earlier runs from filling the fields.
    prefs.clear();
    final File in = tmp.newFolder("in"), out = tmp.newFolder("out");
    writeFrames(in, 4);

    final Display display = new Display();
    display.asyncExec(new Runnable() {
      public void run() {
        final Shell shell = display.getShells()[0];
        final List<Text> texts = find(shell, Text.class);
        final Button start = find(shell, Button.class).get(0);
        // Index 2 depends on the order in which the window creates its groups.
        final Group progress = find(shell, Group.class).get(2);
        // A folder that does not exist first, which fails and gives the controls back
        texts.get(0).setText(new File(in, "missing").getPath());
        texts.get(1).setText(out.getPath());
        // An empty name keeps Start disabled
        assertFalse(start.getEnabled());
        texts.get(2).setText("my anim");
        assertTrue(start.getEnabled());
        find(shell, Combo.class).get(0).select(2);
        start.notifyListeners(SWT.Selection, new Event());
        assertFalse(texts.get(0).getEnabled());

        // The timer re-arms itself every 100 ms until the run completes; the failed branch swaps
        // in the real folder once the controls are enabled again.
        display.timerExec(100, new Runnable() {
          public void run() {
            if (progress.getText().contains("Failed: No images") && texts.get(0).getEnabled()) {
              assertTrue(start.getEnabled());
              texts.get(0).setText(in.getPath());
              start.notifyListeners(SWT.Selection, new Event());
            } else if (progress.getText().contains("Completed")) {
              assertTrue(start.getEnabled());
              assertTrue(texts.get(2).getEnabled());
              shell.close();
              return;
            }
            display.timerExec(100, this);
          }
        });
      }
    });
    // The assertions below run once this returns, after the timer has closed the shell.
    new Main(display);

    for (String file : new String[] {"my_anim.png", "my_animPacked.png", "my_anim.js", "demo.html"}) {
      assertTrue(file, new File(out, file).isFile());
    }
    assertEquals(in.getPath(), prefs.get(Main.IMAGE_PATH, null));
    assertEquals(out.getPath(), prefs.get(Main.OUTPUT_PATH, null));
    // The expected 2 is the combo index selected above.
    assertEquals(2, prefs.getInt(Main.BLOCK_SIZE, -1));
  }
}
