package ixleNia;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import org.eclipse.swt.widgets.Display;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Background worker that turns a folder of equal-size frames into a first frame, a packed sheet of
 * unique changed blocks, and a per-frame list of block copies.
 */
public class AnimationThread extends Thread {

  // Settings
  private String FOLDER_NAME;
  private String OUTPUT_FOLDER_NAME;
  private String NAME;
  private int BLOCK_SIZE;
  private int OUTPUT_WIDTH = 1024;

  // UI
  private Main main;
  private double progress = 0;
  
  // Data storage
  private ArrayList<File> files = new ArrayList<File>();
  private BufferedImage packedImage;
  private JSONObject packedJson = new JSONObject();
  private JSONArray frames = new JSONArray();
  private BufferedImage firstImage;
  private int packedBlocks = 0;
  private int packedRows = 1;
  private long startTime;
  private long endTime;
  
  //If we should end the thread (from UI)
  public volatile boolean endThread = false;

  public AnimationThread(String folderName, String outputFolderName, String name, int blockSize, Main main) {
    this.FOLDER_NAME = folderName;
    this.OUTPUT_FOLDER_NAME = outputFolderName;
    // Characters that can't stand in a JS identifier become underscores, as does a leading digit.
    this.NAME = name.replaceAll("\\W+|^(?=\\d)", "_");
    this.BLOCK_SIZE = blockSize; // Needs power of 2

    this.main = main;

    // The packed sheet starts one block row tall and grows by one row each time a row fills.
    this.packedImage = new BufferedImage(OUTPUT_WIDTH, BLOCK_SIZE, BufferedImage.TYPE_INT_RGB);
  }

  @Override
  public void run() {
    log("----ixleNia Started----");
    startTime = System.currentTimeMillis();
    try {
      pullImages();
      analyze();

      if (!endThread) {
        writeJsonFile();
        writePngFile();
        endTime = System.currentTimeMillis();
        log("----ixleNia Finished [" + getTime() + "]----");

        Display.getDefault().asyncExec(new Runnable() {
          public void run() {
            main.UpdateUi("Completed in " + getTime(), 1);
            main.FinishedPopup();
          }
        });
      }
    } catch (IOException e) {
      e.printStackTrace();
      // A folder with no frame, or a frame or output file that can't be read or written, shows the
      // error in place of the completion, and the controls are enabled again.
      Display.getDefault().asyncExec(new Runnable() {
        public void run() {
          main.UpdateUi("Failed: " + e.getMessage(), 0);
          main.FinishedPopup();
        }
      });
    }
  }

  public void log(String msg) {
    System.out.println(msg);
  }

  // Get the pictures in the folder
  public void pullImages() throws IOException {
    log("Looking in the folder '" + FOLDER_NAME + "'");

    // Every file that an image reader recognises is taken, and the frames are sorted by file name;
    // a path that is not a folder lists nothing.
    File[] list = new File(FOLDER_NAME).listFiles();
    for (File file : list == null ? new File[0] : list) {
      if (!file.isDirectory()) {
        try (ImageInputStream stream = ImageIO.createImageInputStream(file)) {
          if (ImageIO.getImageReaders(stream).hasNext()) {
            files.add(file);
          }
        }
      }
    }
    Collections.sort(files);
    if (files.isEmpty()) {
      throw new IOException("No images in '" + FOLDER_NAME + "'");
    }

    log("Found " + files.size() + " files");
  }

  // Part one of packing, iterate the pictures and get differences
  public void analyze() throws IOException {
    // Init with the first image
    BufferedImage oldImage, newImage;
    // The first file becomes the base frame written out whole.
    oldImage = firstImage = ImageIO.read(files.get(0));

    // Loop through images and compare with previous one
    for (int i = 1; i < files.size(); i++) {
      log("Comparing " + files.get(i).getName() + " with " + files.get(i - 1).getName());
      newImage = ImageIO.read(files.get(i));

      // Compare the two images
      compareImages(newImage, oldImage);

      // Replace oldImage with new one, clear the other one (newImage?)
      oldImage = newImage;
      // oldImage still points at this image, so the flush only drops cached data and the pixels
      // stay readable for the next comparison.
      newImage.flush();

      // Track progress
      progress = (i) / (double) files.size();

      // Update UI

      final int frameIndex = i;

      try {
        // The end flag is checked once per frame, so closing the window stops work after the
        // current frame.
        if(endThread){
          return;
        }
        Thread.sleep(20);
      } catch (InterruptedException e) {
        return;
      }

      // SWT widgets may only be touched on the UI thread, so progress is posted through asyncExec.
      Display.getDefault().asyncExec(new Runnable() {
        public void run() {
          main.UpdateUi("Image " + frameIndex + "/" + files.size(), progress);
        }
      });

    }

    log("Done analysis");
  }

  // Compare the pixels, split into blocks, check if the blocks exist in the
  // packed image
  public void compareImages(BufferedImage newImage, BufferedImage oldImage) {
    JSONArray changes = new JSONArray();
    // Integer division skips edge strips narrower than a block, e.g. width 100 with block 8 covers
    // 96 pixels.
    for (int i = 0; i < newImage.getWidth() / BLOCK_SIZE; i++) {
      for (int j = 0; j < newImage.getHeight() / BLOCK_SIZE; j++) {
        // Get subimage
        BufferedImage block = newImage.getSubimage(i * BLOCK_SIZE, j * BLOCK_SIZE, BLOCK_SIZE, BLOCK_SIZE);
        BufferedImage checkBlock = oldImage.getSubimage(i * BLOCK_SIZE, j * BLOCK_SIZE, BLOCK_SIZE, BLOCK_SIZE);

        // If we find changes
        if (!compareBlocks(block, checkBlock)) {
          // Check packed image for the block
          boolean add = true;

          // While add is still true, test if we've used this block already
          for (int k = 0; add == true && k < packedBlocks; k++) {
            BufferedImage check = packedImage.getSubimage(getPackedX(k) * BLOCK_SIZE, getPackedY(k) * BLOCK_SIZE, BLOCK_SIZE, BLOCK_SIZE);

            // If the blocks are the same, reuse the packed one
            if (compareBlocks(check, block)) {
              add = false;

              // Write the change (packed value)
              JSONArray change = new JSONArray();
              // Each change is [packedX, packedY, targetX, targetY], all in block units, which the
              // page multiplies by blockSize.
              change.add(new Integer(getPackedX(k)));
              change.add(new Integer(getPackedY(k)));
              change.add(new Integer(i));
              change.add(new Integer(j));
              changes.add(change);
            }
          }

          // Block not found in packed image, add it
          if (add == true) {
            // Write the change (new packed value)
            JSONArray change = new JSONArray();
            // The coordinates are read before writeToPackedImage, because that call increments
            // packedBlocks.
            change.add(new Integer(getPackedX(packedBlocks)));
            change.add(new Integer(getPackedY(packedBlocks)));
            change.add(new Integer(i));
            change.add(new Integer(j));
            changes.add(change);

            writeToPackedImage(block);
          }
        }

        block.flush();
        checkBlock.flush();
      }
    }

    frames.add(changes);
  }

  // Compare pixels to see if they are the same or not
  public boolean compareBlocks(BufferedImage img, BufferedImage img2) {
    for (int i = 0; i < BLOCK_SIZE; i++) {
      for (int j = 0; j < BLOCK_SIZE; j++) {
        if (img.getRGB(i, j) != img2.getRGB(i, j)) {
          return false;
        }
      }
    }

    return true;
  }

  // Add block to image
  public void writeToPackedImage(BufferedImage src) {
    Graphics2D g = packedImage.createGraphics();

    g.drawImage(src, getPackedX(packedBlocks) * BLOCK_SIZE, getPackedY(packedBlocks) * BLOCK_SIZE, BLOCK_SIZE, BLOCK_SIZE, null);
    g.dispose();

    packedBlocks++;

    // Create new packed image if needed
    if (getPackedY(packedBlocks) == packedRows) {
      packedRows++;

      BufferedImage taller = new BufferedImage(OUTPUT_WIDTH, packedRows * BLOCK_SIZE, BufferedImage.TYPE_INT_RGB);
      Graphics2D g2 = taller.createGraphics();
      // The old sheet is copied at its own size into the top rows of the taller one.
      g2.drawImage(packedImage, 0, 0, OUTPUT_WIDTH, (packedRows - 1) * BLOCK_SIZE, null);
      g2.dispose();

      packedImage = taller;

      taller.flush();
    }
  }

  // Write changes and block size to json file
  public void writeJsonFile() throws IOException {
    // Push information into json object
    packedJson.put("blockSize", new Integer(BLOCK_SIZE));
    // One entry in frames per file after the first, so count matches frames.length.
    packedJson.put("count", new Integer(files.size() - 1));
    packedJson.put("frames", frames);

    // Write file
    FileWriter writer = new FileWriter(OUTPUT_FOLDER_NAME + "/" + NAME + ".js");
    // Written as a JS variable assignment so the page can load it with a script tag; NAME was made
    // a single identifier in the constructor.
    writer.write("var " + NAME + " = " + packedJson.toJSONString() + ";");
    writer.flush();
    writer.close();

    // Write the HTML file
    FileWriter htmlWriter = new FileWriter(OUTPUT_FOLDER_NAME + "/" + "demo.html");
    htmlWriter.write(getHTML());
    htmlWriter.flush();
    htmlWriter.close();
  }

  // Write both images to png files
  public void writePngFile() throws IOException {
    File output = new File(OUTPUT_FOLDER_NAME + "/" + NAME + ".png");
    ImageIO.write(firstImage, "png", output);

    File outputPacked = new File(OUTPUT_FOLDER_NAME + "/" + NAME + "Packed.png");
    ImageIO.write(packedImage, "png", outputPacked);
  }

  // Get time in seconds/minutes
  public String getTime() {
    // Whole seconds only, with unpadded seconds, e.g. 125000 ms gives "2:5".
    long seconds = (endTime - startTime) / 1000;
    long secondsRemainder = seconds % 60;
    long minutes = seconds/60;
    
    return (minutes +":" + secondsRemainder);
  }

  // Helpful getters for packed locations (Basically just a way to snag an X/Y
  // off a pure packed block #)
  public int getPackedX(int individualIndex) {
    // Blocks per row is the sheet width over block size, e.g. 1024 / 8 = 128, so index 130 is
    // column 2.
    return (int) (individualIndex % Math.ceil(packedImage.getWidth() / BLOCK_SIZE));
  }

  public int getPackedY(int individualIndex) {
    // Row is the index divided by blocks per row, e.g. 130 / 128 gives row 1.
    return (int) (Math.floor(individualIndex / Math.ceil(packedImage.getWidth() / BLOCK_SIZE)));
  }

  private String getHTML() {
    //Create my basic HTML page
    String html = "<!DOCTYPE html><html><head><title>###NAME###</title><script type='text/javascript' src='###NAME###.js'></script></head><body><canvas id='animation' width='###WIDTH###' height='###HEIGHT###'></canvas><script>/* place the rAF *before* the render() to assure as close to 60fps with the setTimeout fallback.*/var frame=0;var blockSize=###NAME###.blockSize;var canvas=document.getElementById('animation');var ctx=canvas.getContext('2d');var render=false;var imageInit=new Image();imageInit.onload=function(){ctx.drawImage(imageInit,0,0);};imageInit.src='###NAME###.png';var imagePacked=new Image();imagePacked.onload=function(){canvas.onclick=function(){ctx.clearRect(0, 0, ###WIDTH###, ###HEIGHT###);ctx.drawImage(imageInit,0,0);frame=0;render=true;};render=true;};imagePacked.src='###NAME###Packed.png';/* shim layer with setTimeout fallback*/window.requestAnimFrame=(function(){return window.requestAnimationFrame || window.webkitRequestAnimationFrame || window.mozRequestAnimationFrame || function( callback ){window.setTimeout(callback, 1000 / 30);};})();/*usage: instead of setInterval(render, 16) ....*/(function animloop(){requestAnimFrame(animloop);if(render){animate();}})();function animate(){console.log(frame);/*For each change, copy the proper change to the canvas*/for (var j=0;j < ###NAME###.frames[frame].length;j++){/*Grab the change data*/var blit=###NAME###.frames[frame][j];/*Draw it*/ctx.drawImage(imagePacked, blit[0]*blockSize, blit[1]*blockSize, blockSize, blockSize, blit[2]*blockSize, blit[3]*blockSize, blockSize, blockSize);}/*Increase the frame*/frame++;if(frame > ###NAME###.count-1){render=false;}}function bindEvent(element, type, handler){if(element.addEventListener){element.addEventListener(type, handler, false);}else{element.attachEvent('on'+type, handler);}}</script></body></html>";
    
    //Swap in our variables
    html = html.replace("###NAME###",NAME);
    // The canvas takes the first frame's size, since every frame copies blocks onto it.
    html = html.replace("###WIDTH###",firstImage.getWidth()+"");
    html = html.replace("###HEIGHT###",firstImage.getHeight()+"");
    
    return html;
  }

}
