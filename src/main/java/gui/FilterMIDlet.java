package gui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import filter.EmptyOutputStream;
import filter.FileFilter;

/**
 * The class the phone starts: joins the file list, the scan with its progress screen and the
 * viewer of the images found.
 */
public class FilterMIDlet extends MIDlet implements Runnable {
	/**
	 * Extension used in each output file's name, and the type the PNG signature is registered
	 * under.
	 */
	public static final String PNG_TYPE="png";
	public static final byte[] PNG_START={(byte)0x89,0x50,0x4E,0x47,0x0D,0x0A,0x1A,0x0A};
	/**
	 * The IEND chunk type and its CRC, the last 8 bytes of every PNG file.
	 */
	public static final byte[] PNG_END={0x49,0x45,0x4E,0x44,(byte)0xAE,0x42,0x60,(byte)0x82};
	private Display display;
	private FileWatcher watcher;
	private FilterProgressCanvas progress;
	private ImagesViewCanvas viewer;
	/**
	 * Input of the running scan; the stop action closes it, so the filter's next read fails.
	 */
	private InputStream input;
	
	/**
	 * startApp runs again after pauseApp, so the screens must be made only once.
	 */
	protected void startApp() {
		// startApp is called again after pauseApp; the screens are made on the first call only.
		if(this.display!=null) return;
		this.display=Display.getDisplay(this);
		this.watcher=new FileWatcher(this.display);
		this.progress=new FilterProgressCanvas();
		this.viewer=new ImagesViewCanvas();
		// A chosen file is scanned on its own thread, since run() blocks on file reads until the
		// scan ends or is stopped.
		this.watcher.setExitAction(new Runnable() {
			public void run() {
				// With no file chosen the user has left the roots, so the application ends.
				if(FilterMIDlet.this.watcher.getFileName()==null) {
					FilterMIDlet.this.destroyApp(true);
					FilterMIDlet.this.notifyDestroyed();
				} else new Thread(FilterMIDlet.this).start();
			}
		});
		this.progress.setStopAction(new Runnable() {
			public void run() {
				// Read once into a local: the scan thread sets the field to null when it finishes.
				InputStream in=FilterMIDlet.this.input;
				if(in!=null) try {
					in.close();
				} catch(IOException e) {}
			}
		});
		this.viewer.setExitAction(new Runnable() {
			public void run() {
				FilterMIDlet.this.watcher.showWatcher();
			}
		});
		this.watcher.showWatcher();
	}
	protected void pauseApp() {
	}
	protected void destroyApp(boolean unconditional) {
		this.watcher.unalloc();
	}
	/**
	 * Scans the chosen file and saves each PNG found beside it, then shows them in the viewer.
	 */
	public void run() {
		String name=this.watcher.getFileName();
		this.progress.resetProgress();
		this.progress.setFileName(name);
		// Cleared first, so the viewer lists only this run's images.
		this.viewer.getImagesVector().removeAllElements();
		this.display.setCurrent(this.progress);
		FileConnection conn=null;
		FileFilter filter=null;
		try {
			conn=(FileConnection)Connector.open("file:///"+name);
			this.progress.setTotalProgress(conn.fileSize());
			this.progress.setCurrentProgress(0);
			filter=new FileFilter();
			filter.addSignature(PNG_TYPE,PNG_START,PNG_END);
			filter.setProgressChecker(this.progress);
			this.input=conn.openInputStream();
			filter.startFilter(this.input);
			// Output names count from 1, e.g. data.bin gives data.bin_1.png, data.bin_2.png. The
			// count also rises for an image that could not be saved, so each number matches the
			// image's place in the input.
			for(int count=1;filter.checkNext();count++) {
				String url="file:///"+name+"_"+count+"."+PNG_TYPE;
				FileConnection outConn=null;
				OutputStream out=null;
				try {
					outConn=(FileConnection)Connector.open(url);
					// An older file under this name is deleted, so no tail of it is left behind.
					if(outConn.exists()) outConn.delete();
					outConn.create();
					out=outConn.openOutputStream();
				} catch(Exception e) {}
				try {
					// An image that can't be saved is still read through, so the scan goes on.
					if(out==null) filter.copyToOutput(new EmptyOutputStream()); else {
						filter.copyToOutput(out);
						// Only saved images reach the viewer and the found counter.
						this.viewer.getImagesVector().addElement(url);
						this.progress.incrementAdditional();
					}
				} finally {
					if(out!=null) out.close();
					if(outConn!=null) outConn.close();
				}
			}
		} catch(IOException e) {
			// A read error, or the stop action closing the input, ends the scan as the end of the
			// file does.
		} finally {
			try {
				// A non-null input means the filter was already made, so filter is not null here.
				if(this.input!=null) filter.close();
			} catch(IOException e) {}
			// Cleared so a later stop press cannot close a stream of a finished scan.
			this.input=null;
			try {
				if(conn!=null) conn.close();
			} catch(IOException e) {}
		}
		// Reached after the end of the file, a read error or a stop, so the viewer shows the
		// images found so far.
		this.display.setCurrent(this.viewer);
	}
}
