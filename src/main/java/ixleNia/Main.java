/*
 * Builds an SWT window that collects an image folder, an output folder, a name and a block size,
 * then starts an AnimationThread to pack the frames. The constructor creates the shell, lays out
 * the widgets and then runs the event loop until the shell is disposed, so it returns only when
 * the window closes. Three set flags are kept current by the text listeners and folder buttons,
 * and checkReady enables Start only when all three are true. Folder paths and the block size index
 * are saved to user preferences on Start and read back when the widgets are built. The worker
 * thread reports back through UpdateUi and FinishedPopup, which it posts to the display thread
 * with asyncExec.
 */
package ixleNia;

import java.io.IOException;
import java.io.InputStream;
import java.util.prefs.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Main {
  // Constants
  public static final String IMAGE_PATH = "IMAGE_PATH";
  /**
   * Preference keys; the block size key stores the combo's selected index, not the pixel size.
   */
  public static final String OUTPUT_PATH = "OUTPUT_PATH";
  public static final String BLOCK_SIZE = "BLOCK_SIZE";
  public static final String FAST_COMPARE = "FAST_COMPARE";

  // UI
  private Display display;
  private Shell shell;
  private Group folderGroup, optionsGroup, progressGroup;

  // Storage
  private Preferences prefs;

  // Logic
  private AnimationThread animationThread;

  // Field values
  private boolean imageFolderSet = false, outputFolderSet = false, nameSet = false;

  // Controls
  private Button startButton, imageButton, outputButton;
  private ProgressBar progress;
  private Text imageFolder, outputFolder, name;
  private Combo blockSize;

  /**
   * Constructing Main blocks inside its event loop, so the program ends when the window is closed.
   */
  public static void main(String[] args) throws IOException {
    final Display display = new Display();
    new Main(display);
  }

  // Creates the Shell
  public Main(Display display) throws IOException {
    // One preferences node per package, so every run of this class reads and writes the same
    // stored values.
    prefs = Preferences.userNodeForPackage(Main.class); // Get place to store
                                                        // prefs
    this.display = display;
    // The SWT Image reads the whole stream when it is constructed, so the stream can be closed
    // right after.
    InputStream icon = Main.class.getResourceAsStream("ixleNiaLogo_512x512x32.png");
    Image image = new Image(display, icon);
    icon.close();

    // Setup the shell
    shell = new Shell(this.display, SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX);
    shell.setImage(image);
    shell.setText("ixleNia");
    shell.setSize(500, 460);
    // Closing still proceeds (doit stays true); the volatile flag makes analyze return after its
    // current frame, and run then skips writing any output.
    shell.addListener(SWT.Close, new Listener() {
      public void handleEvent(Event event) {
        event.doit = true;
        if (animationThread != null) {
          animationThread.endThread = true;
        }
      }
    });

    // center also opens the shell; the widgets are added after it is already visible.
    center();

    addDescription(shell);
    addStartButton(shell);
    addGroups();

    // The usual SWT loop: dispatch pending events, sleep when the queue is empty, and stop once
    // the shell is disposed.
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
  }

  // Move to center of screen
  private void center() {
    // Uses the bounds of the whole display; for a 1920x1080 display and the 500x460 shell, the
    // left edge is 710 and the top is 310.
    Rectangle bds = shell.getDisplay().getBounds();

    Point p = shell.getSize();

    int nLeft = (bds.width - p.x) / 2;
    int nTop = (bds.height - p.y) / 2;

    shell.setBounds(nLeft, nTop, p.x, p.y);
    shell.open();
  }

  // Add the group elements
  private void addGroups() {
    // Every group is placed at fixed offsets from the shell's client area: folders at y+60 below
    // the description, options at y+185, and progress anchored 90 pixels above the bottom.
    Rectangle clientArea = shell.getClientArea();

    // Folder group
    folderGroup = new Group(shell, SWT.None);
    folderGroup.setText("Folders");
    folderGroup.setSize(clientArea.width - 40, 115);
    folderGroup.setLocation(clientArea.x + 20, clientArea.y + 60);

    addImageFolder(folderGroup);
    addOutputFolder(folderGroup);

    // Options group
    optionsGroup = new Group(shell, SWT.None);
    optionsGroup.setText("Options");
    optionsGroup.setSize(clientArea.width - 40, 115);
    optionsGroup.setLocation(clientArea.x + 20, clientArea.y + 185);

    addName(optionsGroup);
    addBlockSize(optionsGroup);

    // Progress group
    progressGroup = new Group(shell, SWT.NONE);
    progressGroup.setText("Progress");
    progressGroup.setSize(clientArea.width - 40, 80);
    progressGroup.setLocation(clientArea.x + 20, clientArea.height - 90);

    addProgressBar(progressGroup);
  }

  private void addDescription(Composite parent) {
    Rectangle clientArea = parent.getClientArea();

    Label desc = new Label(parent, SWT.LEFT);
    desc.setText("Welcome to ixleNia. This little program will convert an image sequence\ninto a web-ready animation. Copyright Jordan Vale 2014");
    desc.setSize(clientArea.width - 40, 40);
    desc.setLocation(clientArea.x + 20, clientArea.y + 20);
  }

  private void addImageFolder(Composite parent) {
    Rectangle clientArea = parent.getClientArea();

    // Label
    Label folderLabel = new Label(parent, SWT.RIGHT);
    folderLabel.setText("Image Folder:");
    folderLabel.setSize(clientArea.width / 3 - 40, 26);
    folderLabel.setLocation(clientArea.x, clientArea.y + 10);

    // The textbox
    imageFolder = new Text(parent, SWT.LEFT);
    // Layout by thirds of the group width: for a client width of 420, the label is 100 wide, the
    // text box starts at 110 and is 240 wide, and the button sits at 360.
    imageFolder.setSize(clientArea.width / 3 * 2 - 40, 22);
    imageFolder.setLocation(clientArea.width / 3 - 30, clientArea.y + 10);
    // An empty default leaves the flag false, so Start stays disabled until a folder is given.
    imageFolder.setText(prefs.get(IMAGE_PATH, ""));

    // Mark as set if a path was pulled
    if (!imageFolder.getText().isEmpty()) {
      imageFolderSet = true;
    } else {
      imageFolderSet = false;
    }
    // checkReady touches startButton, which is why the constructor calls addStartButton before
    // addGroups.
    checkReady();

    // Add a listener
    imageFolder.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        // Set the ready to proceed boolean
        if (!imageFolder.getText().isEmpty()) {
          imageFolderSet = true;
        } else {
          imageFolderSet = false;
        }
        checkReady();
      }
    });

    // The select button
    imageButton = new Button(parent, SWT.PUSH);
    imageButton.setText("...");
    imageButton.setSize(50, 26);
    imageButton.setLocation(clientArea.width - 60, clientArea.y + 10);

    imageButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        String newPath = addFolderSelector(imageFolder.getText());
        // This compares references; it works only because addFolderSelector returns the "" literal
        // when cancelled, so a cancel leaves the text and the set flag as they were.
        if (newPath != "") {
          imageFolder.setText(newPath);
          imageFolderSet = true;
        } else {
          imageFolderSet = !imageFolder.getText().isEmpty();
        }
        checkReady();
      }
    });
  }

  /**
   * Mirrors addImageFolder for the output folder, 40 pixels lower in the same group.
   */
  private void addOutputFolder(Composite parent) {
    Rectangle clientArea = parent.getClientArea();

    // Label
    Label folderLabel = new Label(parent, SWT.RIGHT);
    folderLabel.setText("Output Folder:");
    folderLabel.setSize(clientArea.width / 3 - 40, 26);
    folderLabel.setLocation(clientArea.x, clientArea.y + 50);

    // The textbox
    outputFolder = new Text(parent, SWT.LEFT);
    outputFolder.setSize(clientArea.width / 3 * 2 - 40, 22);
    outputFolder.setLocation(clientArea.width / 3 - 30, clientArea.y + 50);
    outputFolder.setText(prefs.get(OUTPUT_PATH, ""));

    // Mark as set if a path was pulled
    if (!outputFolder.getText().isEmpty()) {
      outputFolderSet = true;
    } else {
      outputFolderSet = false;
    }
    checkReady();

    // Add a listener
    outputFolder.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        // Set the ready to proceed boolean
        if (!outputFolder.getText().isEmpty()) {
          outputFolderSet = true;
        } else {
          outputFolderSet = false;
        }
        checkReady();
      }
    });

    // The select button
    outputButton = new Button(parent, SWT.PUSH);
    outputButton.setText("...");
    outputButton.setSize(50, 26);
    outputButton.setLocation(clientArea.width - 60, clientArea.y + 50);

    outputButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        String newPath = addFolderSelector(outputFolder.getText());
        // Same reference test as the image folder button; a cancel leaves the text and the set flag
        // as they were.
        if (newPath != "") {
          outputFolder.setText(newPath);
          outputFolderSet = true;
        } else {
          outputFolderSet = !outputFolder.getText().isEmpty();
        }
        checkReady();
      }
    });
  }

  /**
   * The name is not restored from preferences, so nameSet starts false and Start stays disabled
   * until a name is typed.
   */
  private void addName(Composite parent) {
    Rectangle clientArea = parent.getClientArea();

    // Label
    Label nameLabel = new Label(parent, SWT.RIGHT);
    nameLabel.setText("Name:");
    nameLabel.setSize(clientArea.width / 3 - 40, 22);
    nameLabel.setLocation(clientArea.x, clientArea.y + 10);

    // The textbox
    name = new Text(parent, SWT.LEFT);
    name.setSize(clientArea.width / 3 * 2 - 40, 22);
    name.setLocation(clientArea.width / 3 - 30, clientArea.y + 10);

    // Add a listener
    name.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        // Set the ready to proceed boolean
        if (!name.getText().isEmpty()) {
          nameSet = true;
        } else {
          nameSet = false;
        }
        checkReady();
      }
    });
  }

  private void addBlockSize(Composite parent) {
    Rectangle clientArea = parent.getClientArea();

    // Label
    Label sizeLabel = new Label(parent, SWT.RIGHT);
    sizeLabel.setText("Block Size:");
    sizeLabel.setSize(clientArea.width / 3 - 40, 22);
    sizeLabel.setLocation(clientArea.x, clientArea.y + 53);

    // Options (powers of two); read-only, since the size is taken from the selected index
    blockSize = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);

    blockSize.add("4x4 (Not Recommended)");
    blockSize.add("8x8 (Default)");
    blockSize.add("16x16");
    blockSize.add("32x32 (Not Recommended)");

    // Defaults to index 1 (8x8); Start turns the index i into a block size of 2^(i+2), so index 1
    // gives 8.
    blockSize.select(prefs.getInt(BLOCK_SIZE, 1));

    blockSize.setSize(clientArea.width / 3 * 2 - 20, 30);
    blockSize.setLocation(clientArea.width / 3 - 30, clientArea.y + 50);
  }

  // Get the directory picker
  private String addFolderSelector(String selectedPath) {
    // The dialog opens at the current path; open blocks until the user chooses, and a null result
    // on cancel becomes the "" literal that the button listeners test for.
    DirectoryDialog dlg = new DirectoryDialog(shell);
    dlg.setFilterPath(selectedPath);

    String dir = dlg.open();
    if (dir != null) {
      return dir;
    }
    return "";
  }

  private void addStartButton(Composite parent) {
    // Captured so that the anonymous listener can hand this window to the thread for its UI
    // callbacks.
    final Main main = this;
    Rectangle clientArea = parent.getClientArea();

    // The button
    startButton = new Button(parent, SWT.PUSH);
    startButton.setText("Start");
    startButton.setSize(clientArea.width - 40, 30);
    startButton.setLocation(clientArea.x + 20, clientArea.y + 310);
    // Stays disabled until checkReady finds all three fields filled.
    startButton.setEnabled(false);

    // Run the helper class
    startButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Save data as prefs
        prefs.put(IMAGE_PATH, imageFolder.getText());
        prefs.put(OUTPUT_PATH, outputFolder.getText());
        // Only the folders and block size are saved; the name is not.
        prefs.putInt(BLOCK_SIZE, blockSize.getSelectionIndex());

        // Convert 0-3 into 4-32
        int blockSizeFinal =  (int) Math.pow(2, blockSize.getSelectionIndex()+2);

        // Start the animation thread
        animationThread = new AnimationThread(imageFolder.getText(), outputFolder.getText(), name.getText(), blockSizeFinal, main);
        // The thread's run works off the UI thread and reaches the widgets only through
        // Display.asyncExec.
        animationThread.start();

        // Disable the important graphics so nothing can be changed
        imageFolder.setEnabled(false);
        outputFolder.setEnabled(false);
        name.setEnabled(false);
        blockSize.setEnabled(false);
        // Disabling Start keeps a second thread from starting while one runs; FinishedPopup
        // re-enables it.
        startButton.setEnabled(false);
        imageButton.setEnabled(false);
        outputButton.setEnabled(false);
      }
    });
  }

  // used to enable/disable start button
  private void checkReady() {
    // The three flags are updated by the modify listeners and the folder buttons before each call.
    if (imageFolderSet && outputFolderSet && nameSet) {
      startButton.setEnabled(true);
    } else {
      startButton.setEnabled(false);
    }
  }

  // Progress bar
  private void addProgressBar(Composite parent) {
    Rectangle clientArea = parent.getClientArea();

    // The bar keeps SWT's default 0 to 100 range, which UpdateUi scales into.
    progress = new ProgressBar(parent, SWT.SMOOTH);
    progress.setSize(clientArea.width - 20, 18);
    progress.setLocation(clientArea.x + 10, clientArea.y + 18);
  }

  public void UpdateUi(String label, double percent) {
    // percent is a fraction: with the default maximum of 100, a value of 0.5 selects 50, and 1
    // fills the bar on completion.
    progress.setSelection((int) Math.floor(progress.getMaximum() * percent));
    progressGroup.setText("Progress: [" + label + "]");
  }

  /**
   * Called after both success and failure; Start is enabled directly, because the fields could not
   * change while they were disabled, so the flags still hold.
   */
  public void FinishedPopup() {
    // Re-enable the controls once the work is done
    imageFolder.setEnabled(true);
    outputFolder.setEnabled(true);
    name.setEnabled(true);
    blockSize.setEnabled(true);
    startButton.setEnabled(true);
    imageButton.setEnabled(true);
    outputButton.setEnabled(true);
  }
}
