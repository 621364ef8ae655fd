/*
 * Drives the whole app under MicroEmulator's headless launcher, with the emulator's folders inside
 * a temporary home directory. Before each test it rebuilds c/a and c/b, where c/b holds data.bin
 * (filler, red PNG, filler, blue PNG, filler), an older data.bin_1.png and an image-free
 * empty.bin, then launches the app. Helpers wait up to ten seconds for the current screen to
 * change, then send commands and key presses as a user would, and check the lists, saved files and
 * painted pixels. Teardown destroys the app if a test left it running.
 */
package gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static filter.FileFilterTest.concat;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the app as MicroEmulator starts it, with no display, and clicks through it as a user. */
public class FilterMIDletTest {
	/**
	 * Plain RGB values; painted pixels are masked with 0xFFFFFF before comparing, so alpha is
	 * ignored.
	 */
	static final int RED=0xFF0000,BLUE=0x0000FF;
	static File home;
	static byte[] red,blue;
	File folder;

	@BeforeClass
	public static void setUpHome() throws IOException {
		home=Files.createTempDirectory("home").toFile();
		// Set before any launch so the emulator's .microemulator folder is made under the
		// temporary home.
		System.setProperty("user.home",home.getPath());
		System.setProperty("microedition.profiles","MIDP-2.0");
		red=png(40,30,RED);
		blue=png(60,20,BLUE);
	}
	static byte[] png(int w,int h,int rgb) throws IOException {
		BufferedImage img=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
		for(int x=0;x<w;x++) for(int y=0;y<h;y++) img.setRGB(x,y,rgb);
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		ImageIO.write(img,"png",out);
		return out.toByteArray();
	}

	@Before
	public void start() throws Exception {
		File emulator=new File(home,".microemulator");
		// Deleting the whole emulator folder gives each test a fresh tree.
		delete(emulator);
		this.folder=new File(emulator,"filesystem/c/b");
		this.folder.mkdirs();
		new File(emulator,"filesystem/c/a").mkdirs();
		byte[] filler="filler bytes ".getBytes();
		// "filler bytes " is 13 bytes, so red starts at offset 13 and blue at 26 + red.length.
		Files.write(new File(this.folder,"data.bin").toPath(),concat(filler,red,filler,blue,filler));
		// An older, longer file under the first output's name.
		Files.write(new File(this.folder,"data.bin_1.png").toPath(),new byte[500]);
		// Holds only filler, so a scan of it finds no image.
		Files.write(new File(this.folder,"empty.bin").toPath(),filler);
		launch();
	}
	static void launch() {
		Headless.main(new String[] {"--usesystemclassloader","--impl","org.microemu.cldc.file.FileSystem","--rms","file",
				"gui.FilterMIDlet"});
	}
	static void delete(File f) {
		File[] children=f.listFiles();
		if(children!=null) for(File c:children) delete(c);
		f.delete();
	}
	@After
	public void stop() throws Exception {
		// Only when still running: the browse test ends the app itself.
		if(MIDletBridge.getCurrentMIDlet() instanceof FilterMIDlet) MIDletBridge.getMIDletAccess().destroyApp(true);
	}
	@AfterClass
	public static void removeHome() {
		delete(home);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms and fails after 10 seconds.
		long end=System.currentTimeMillis()+10000;
		while(!condition.call()) {
			if(System.currentTimeMillis()>end) fail("timed out");
			Thread.sleep(20);
		}
	}
	@SuppressWarnings("unchecked")
	static <T extends Displayable> T next(Class<T> type,Displayable previous) throws Exception {
		// Accepts only a screen other than previous, so a screen still showing from before is not
		// mistaken for the next one; null accepts the first screen.
		waitFor(() -> type.isInstance(display().getCurrent())&&display().getCurrent()!=previous);
		return (T)display().getCurrent();
	}
	static List command(List list,Command c) throws Exception {
		display().commandAction(c,list);
		return next(List.class,list);
	}
	static List select(List list,int index) throws Exception {
		list.setSelectedIndex(index,true);
		return command(list,List.SELECT_COMMAND);
	}
	static ImagesViewCanvas scan(List list,int index) throws Exception {
		list.setSelectedIndex(index,true);
		// Waits for the viewer, passing over the progress screen shown during the scan.
		display().commandAction(List.SELECT_COMMAND,list);
		return next(ImagesViewCanvas.class,list);
	}
	static String[] entries(List list) {
		String[] s=new String[list.size()];
		for(int a=0;a<s.length;a++) s[a]=list.getString(a);
		return s;
	}
	/** Opens c/b/ from the roots. */
	static List openFolderB() throws Exception {
		// Index 0 of the roots is c/, and index 1 in c/ is b/.
		return select(select(next(List.class,null),0),1);
	}
	static void key(Canvas canvas,int gameAction) {
		// The canvas maps the game action to the key code the emulator gets.
		display().keyPressed(canvas.getKeyCode(gameAction));
	}
	/** The colour a user sees at the middle of the viewer, once its image is loaded. */
	static void waitForCentre(ImagesViewCanvas viewer,int rgb) throws Exception {
		// The image may load later, so the viewer is painted into this off-screen copy again on
		// each poll.
		Image screen=Image.createImage(viewer.getWidth(),viewer.getHeight());
		int[] pixel=new int[1];
		waitFor(() -> {
			viewer.paint(screen.getGraphics());
			screen.getRGB(pixel,0,1,screen.getWidth()/2,screen.getHeight()/2,1,1);
			return (pixel[0]&0xFFFFFF)==rgb;
		});
	}
	/** A named pipe as slow storage: a load of file:///c/b/slow.png waits until the test hands it an image. */
	File pipe() throws Exception {
		File pipe=new File(this.folder,"slow.png");
		// Needs a system with mkfifo; a reader opening the pipe blocks until a writer opens it.
		assertEquals(0,new ProcessBuilder("mkfifo",pipe.getPath()).start().waitFor());
		return pipe;
	}

	@Test
	public void startShowsTheRoots() throws Exception {
		assertArrayEquals(new String[] {"c/"},entries(next(List.class,null)));
	}

	@Test
	public void browseEntersFoldersGoesBackUpAndLeavesAtTheRoots() throws Exception {
		List c=select(next(List.class,null),0);
		assertArrayEquals(new String[] {"a/","b/"},entries(c));
		List b=select(c,1);
		assertArrayEquals(new String[] {"data.bin","data.bin_1.png","empty.bin"},entries(b));
		List up=command(b,FileWatcher.UP_COMMAND);
		assertArrayEquals(entries(c),entries(up));
		// Going up selects b/, the folder just left.
		assertEquals(1,up.getSelectedIndex());
		List roots=command(up,FileWatcher.UP_COMMAND);
		// UP at the roots ends the app, so the test waits until it is no longer the current
		// MIDlet.
		display().commandAction(FileWatcher.UP_COMMAND,roots);
		waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof FilterMIDlet));
	}

	@Test
	public void goingUpAfterAScanReselectsTheFolderNotTheFile() throws Exception {
		ImagesViewCanvas viewer=scan(openFolderB(),0);
		key(viewer,Canvas.FIRE);
		List up=command(next(List.class,viewer),FileWatcher.UP_COMMAND);
		// Index 1 is b/, though the last selection inside b/ was data.bin.
		assertEquals(1,up.getSelectedIndex());
	}

	@Test
	public void restartOpensTheFolderAndSelectionLeftLastTime() throws Exception {
		List b=openFolderB();
		b.setSelectedIndex(2,true);
		MIDletBridge.getMIDletAccess().destroyApp(true);
		launch();
		// Passing the old list as previous makes the test wait for a list from the new launch.
		List again=next(List.class,b);
		assertArrayEquals(entries(b),entries(again));
		assertEquals(2,again.getSelectedIndex());
		assertEquals(1,command(again,FileWatcher.UP_COMMAND).getSelectedIndex());
	}

	@Test
	public void extractSavesEveryImageBesideTheFile() throws Exception {
		ImagesViewCanvas viewer=scan(openFolderB(),0);
		// Outputs are numbered from 1 in the order the images appear in data.bin.
		assertEquals(Arrays.asList("file:///c/b/data.bin_1.png","file:///c/b/data.bin_2.png"),viewer.getImagesVector());
		// Exactly red's bytes, so none of the old 500-byte file is left after them.
		assertArrayEquals(red,Files.readAllBytes(new File(this.folder,"data.bin_1.png").toPath()));
		assertArrayEquals(blue,Files.readAllBytes(new File(this.folder,"data.bin_2.png").toPath()));
	}

	@Test
	public void stopEndsTheScanAndShowsTheImagesFoundSoFar() throws Exception {
		// A sparse file far too large to read through within the test's time.
		RandomAccessFile big=new RandomAccessFile(new File(this.folder,"big.bin"),"rw");
		big.write(red);
		// 1L<<40 is one tebibyte; the blue image after it is never reached within the test's time.
		big.seek(1L<<40);
		big.write(blue);
		big.close();
		List b=openFolderB();
		b.setSelectedIndex(0,true);
		display().commandAction(List.SELECT_COMMAND,b);
		FilterProgressCanvas progress=next(FilterProgressCanvas.class,b);
		File first=new File(this.folder,"big.bin_1.png");
		// Waits until the first image is fully written; the sleep lets the scan read further
		// before it is stopped.
		waitFor(() -> first.length()==red.length);
		Thread.sleep(200);
		// The star key stops the scan, and the viewer lists only the one image saved.
		display().keyPressed(Canvas.KEY_STAR);
		Vector<?> images=next(ImagesViewCanvas.class,progress).getImagesVector();
		assertEquals(Arrays.asList("file:///c/b/big.bin_1.png"),images);
	}

	@Test
	public void viewerStepsThroughThisRunsImagesAndGoesBackToTheFolder() throws Exception {
		List b=openFolderB();
		ImagesViewCanvas viewer=scan(b,0);
		waitForCentre(viewer,RED);
		key(viewer,Canvas.RIGHT);
		waitForCentre(viewer,BLUE);
		key(viewer,Canvas.LEFT);
		waitForCentre(viewer,RED);
		key(viewer,Canvas.FIRE);
		assertTrue(b==next(List.class,viewer));
		// empty.bin gives no images, and the list from the previous scan does not carry over.
		assertTrue(scan(b,2).getImagesVector().isEmpty());
	}

	@Test
	public void anImageLoadedWhileTheUserStepsIsNotShownUnderAnotherIndex() throws Exception {
		// A scan of empty.bin yields an empty viewer, which the test then fills by hand.
		ImagesViewCanvas viewer=scan(openFolderB(),2);
		File pipe=pipe();
		Files.write(new File(this.folder,"red.png").toPath(),red);
		viewer.getImagesVector().addElement("file:///c/b/red.png");
		viewer.getImagesVector().addElement("file:///c/b/slow.png");
		waitForCentre(viewer,RED);
		// The loader now waits on the pipe for the next image while the user steps to it.
		Thread.sleep(200);
		key(viewer,Canvas.RIGHT);
		// Opening the pipe for writing releases the blocked load; blue is renamed over the pipe
		// first, so later loads of slow.png read a plain file.
		try(FileOutputStream out=new FileOutputStream(pipe)) {
			// Any later load of slow.png reads a plain file.
			File plain=new File(this.folder,"blue.png");
			Files.write(plain.toPath(),blue);
			assertTrue(plain.renameTo(pipe));
			out.write(blue);
		}
		waitForCentre(viewer,BLUE);
		// With two images, RIGHT from the second shows the first, which must be red and not the
		// blue the load delivered late.
		key(viewer,Canvas.RIGHT);
		waitForCentre(viewer,RED);
	}

	@Test
	public void aLoadLeftRunningAtExitDoesNotReachTheNextScansImages() throws Exception {
		ImagesViewCanvas viewer=scan(openFolderB(),2);
		File pipe=pipe();
		viewer.getImagesVector().addElement("file:///c/b/slow.png");
		// One paint starts loading slow.png, which blocks on the pipe.
		viewer.paint(Image.createImage(1,1).getGraphics());
		Thread.sleep(200);
		// Leaves the viewer while that load is still blocked.
		key(viewer,Canvas.FIRE);
		ImagesViewCanvas again=scan(next(List.class,viewer),0);
		waitForCentre(again,RED);
		// The first viewer's loader, still waiting on the pipe, gets its image only now.
		Files.write(pipe.toPath(),blue);
		Thread.sleep(500);
		// After waiting, the new viewer still shows red, so the late blue image went nowhere near
		// it.
		waitForCentre(again,RED);
	}
}
