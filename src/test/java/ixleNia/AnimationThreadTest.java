package ixleNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The conversion rules, run on the test's thread; the progress posts are never dispatched.
 */
public class AnimationThreadTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The file must be exactly "var <variable> = {...};"; the JSON is cut from the first brace up
   * to, but not including, the final semicolon.
   */
  private JSONObject readJs(File file, String variable) throws Exception {
    String js = new String(Files.readAllBytes(file.toPath()), "UTF-8");
    assertTrue(js, js.startsWith("var " + variable + " = ") && js.endsWith(";"));
    return (JSONObject) JSONValue.parse(js.substring(js.indexOf('{'), js.length() - 1));
  }

  @Test
  public void framesAreTakenInNameOrderAndRepeatedBlocksPackedOnce() throws Exception {
    File in = tmp.newFolder("in"), out = tmp.newFolder("out");
    MainTest.writeFrames(in, 6);
    // Files that no image reader knows are not frames
    Files.write(new File(in, ".DS_Store").toPath(), new byte[] {0, 0, 0, 1});
    Files.write(new File(in, "notes.txt").toPath(), "notes".getBytes());
    // Six frames give one base frame and five change lists. The name "2-my anim" is expected as
    // "_2_my_anim" in file and variable names.
    new AnimationThread(in.getPath(), out.getPath(), "2-my anim", 8, null).run();

    // The base frame is frame_00, with the square at the left
    BufferedImage first = ImageIO.read(new File(out, "_2_my_anim.png"));
    assertEquals(Color.RED.getRGB(), first.getRGB(4, 4));
    assertEquals(Color.BLACK.getRGB(), first.getRGB(12, 4));
    // Packed block 0 is the black one and block 1 the red one; every frame reuses both
    JSONObject json = readJs(new File(out, "_2_my_anim.js"), "_2_my_anim");
    // Each change is [packed column, packed row, block column, block row]; between frames i and
    // i+1, block i turns black and block i+1 red.
    assertEquals("[[[0,0,0,0],[1,0,1,0]],[[0,0,1,0],[1,0,2,0]],[[0,0,2,0],[1,0,3,0]],"
        + "[[0,0,3,0],[1,0,4,0]],[[0,0,4,0],[1,0,5,0]]]", json.get("frames").toString());
    assertEquals(5L, json.get("count"));
    assertEquals(8L, json.get("blockSize"));
    BufferedImage packed = ImageIO.read(new File(out, "_2_my_animPacked.png"));
    // Packed block 1 covers x 8 to 15 of the sheet.
    assertEquals(Color.RED.getRGB(), packed.getRGB(12, 4));

    String html = new String(Files.readAllBytes(new File(out, "demo.html").toPath()), "UTF-8");
    assertTrue(html.contains("<title>_2_my_anim</title>") && html.contains("src='_2_my_anim.js'"));
    assertTrue(html.contains("width='64' height='48'"));
    // Playback waits for the packed sheet to load
    assertTrue(html.contains("var render=false;"));
  }

  @Test
  public void packedSheetGrowsByOneRowWhenARowFills() throws Exception {
    File in = tmp.newFolder("in"), out = tmp.newFolder("out");
    // 11x3 blocks of 32 px, all black in frame 0 and each its own colour in frame 1
    BufferedImage changed = new BufferedImage(352, 96, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = changed.createGraphics();
    // Block k sits at column k / 3, row k % 3, e.g. k = 32 at (10, 2). No colour is black, so all
    // 33 blocks change.
    for (int k = 0; k < 33; k++) {
      g.setColor(new Color(255, k, 0));
      g.fillRect(k / 3 * 32, k % 3 * 32, 32, 32);
    }
    g.dispose();
    // A new image is all black; "a.png" sorts first and is the base.
    ImageIO.write(new BufferedImage(352, 96, BufferedImage.TYPE_INT_RGB), "png", new File(in, "a.png"));
    ImageIO.write(changed, "png", new File(in, "b.png"));
    new AnimationThread(in.getPath(), out.getPath(), "grow", 32, null).run();

    // 32 blocks fill the first row; the 33rd starts the second, and the first row is kept
    BufferedImage packed = ImageIO.read(new File(out, "growPacked.png"));
    // Two rows of 32 px blocks.
    assertEquals(64, packed.getHeight());
    assertEquals(new Color(255, 0, 0).getRGB(), packed.getRGB(0, 0));
    assertEquals(new Color(255, 32, 0).getRGB(), packed.getRGB(0, 32));
    // The only change list, from a.png to b.png.
    JSONArray changes = (JSONArray) ((JSONArray) readJs(new File(out, "grow.js"), "grow").get("frames")).get(0);
    assertEquals("[0,1,10,2]", changes.get(32).toString());
  }
}
