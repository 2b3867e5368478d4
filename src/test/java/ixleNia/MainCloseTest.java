package ixleNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.prefs.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Closing the window during a run; a class of its own, so that its Display has a JVM of its own.
 */
public class MainCloseTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void closingStopsTheRunWithoutOutput() throws Exception {
    File in = tmp.newFolder("in"), out = tmp.newFolder("out");
    MainTest.writeFrames(in, 12);
    // The saved folders are restored and count as filled
    Preferences prefs = Preferences.userNodeForPackage(Main.class);
    prefs.put(Main.IMAGE_PATH, in.getPath());
    prefs.put(Main.OUTPUT_PATH, out.getPath());

    // The worker logs to System.out
    PrintStream console = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setOut(new PrintStream(log, true));
    final Display display = new Display();
    // Runs once Main has built its window and is dispatching events.
    display.asyncExec(new Runnable() {
      public void run() {
        Shell shell = display.getShells()[0];
        Button start = MainTest.find(shell, Button.class).get(0);
        // The third Text is the name; filling it enables Start.
        MainTest.find(shell, Text.class).get(2).setText("stopped");
        assertTrue(start.getEnabled());
        start.notifyListeners(SWT.Selection, new Event());
        // Closed in the same runnable as Start, so the worker is still early among its 12 frames.
        shell.close();
      }
    });
    new Main(display);

    // Waits for any worker still running, so the log and output folder are final before checking.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread instanceof AnimationThread) {
        thread.join();
      }
    }
    System.setOut(console);
    // The worker stopped at its next frame, before the end of the analysis
    assertTrue(log.toString(), log.toString().contains("Comparing"));
    assertFalse(log.toString().contains("Done analysis"));
    assertEquals(0, out.list().length);
  }
}
