package gui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class FileWatcher implements CommandListener,Runnable {
	public static final Command OK_COMMAND=new Command("Ок",Command.OK,1);
	public static final Command UP_COMMAND=new Command("Вверх",Command.BACK,2);
	/**
	 * loadImage returns null when an image cannot be loaded, so these may be null.
	 */
	public static final Image FOLDER_IMAGE=loadImage("/res/dir.png");
	public static final Image UNKNOWN_IMAGE=loadImage("/res/unk.png");
	public static final Image PNG_IMAGE=loadImage("/res/png.png");
	public static final String STORE_NAME="PNGFilter_filew_path";
	/**
	 * Stack of list positions, pushed when a subdirectory is entered and popped when going up.
	 */
	private Vector indexes=new Vector();
	private RecordStore store;
	private Display display;
	private Runnable exit;
	private String path;
	/**
	 * Set to the chosen file's path when a file is selected, and reset to null whenever a
	 * directory is shown.
	 */
	private String file;
	/**
	 * Pending error text, shown as an alert over the list the next time it is displayed.
	 */
	private String message;
	private List list;
	private Alert error;
	/**
	 * Position to select when the list is next built; -1 selects nothing because the call fails
	 * and the exception is caught.
	 */
	private int currentIndex;
	
	public FileWatcher(Display display) {
		this.display=display;
		this.error=new Alert("Ошибка !....","",null,AlertType.ERROR);
		this.error.addCommand(OK_COMMAND);
		this.error.setCommandListener(this);
		
		try {
			// Record 1 holds the path as UTF, then the stack size and its entries as ints, then
			// the selected index, in the layout that unalloc writes.
			this.store=RecordStore.openRecordStore(STORE_NAME,true);
			if(this.store.getNumRecords()>0) {
				DataInputStream din=new DataInputStream(new ByteArrayInputStream(
						this.store.getRecord(1)));
				indexes.removeAllElements();
				this.path=din.readUTF();
				int count=din.readInt();
				for(int a=0;a<count;a++) indexes.addElement(new Integer(din.readInt()));
				this.currentIndex=din.readInt();
			}
		} catch(RecordStoreException e) {
			// The message is shown on the next showWatcherThis call.
			this.message=this.errorMessage(e);
		} catch(IOException e) {
			System.out.println("Предупреждение! ошибка при чтении настроек");
		} finally {
			// The store is closed in every case, so it stays open only while it is being read or
			// written.
			if(this.store!=null) try {
				this.store.closeRecordStore();
			} catch(RecordStoreException e) {}
			this.store=null;
		}
	}
	/**
	 * The error text shown to the user; the inner assignment to message is overwritten by the
	 * caller with the returned text.
	 */
	private String errorMessage(Throwable e) {
		return "Ошибка в программе .\nСообщите разработчику.\n"+
				"code.Part : "+this.getClass().getName()+"\n"
				+e.getClass().getName()+((this.message=e.getMessage())!=null?" : "+this.message:"");
	}
	public void setExitAction(Runnable run) {
		this.exit=run;
	}
	public String getFileName() {
		return this.file;
	}
	public void showWatcher() {
		// Each call runs showWatcherThis on a new thread, not on the thread that called
		// commandAction.
		new Thread(this).start();
	}
	public void run() {
		this.showWatcherThis();
	}
	private void showWatcherThis() {
		if(this.path==null||this.path.endsWith("/")) {
			this.file=null;
			// An existing list is reused unchanged; commandAction drops it whenever the directory
			// changes.
			if(this.list==null) {
				this.list=this.buildList();
				if(this.currentIndex>=0) try {
					this.list.setSelectedIndex(this.currentIndex,true);
				} catch(Exception e) {}
			}
			if(this.message==null) this.display.setCurrent(this.list); else {
				this.error.setString(message);
				this.message=null;
				this.display.setCurrent(this.error,this.list);
			}
		} else {
			// openChild(null) moves the path back to the file's directory, so a later showWatcher
			// lists that directory again.
			this.file=this.path;
			openChild(null);
			if(this.exit!=null) this.exit.run();
		}
	}
	private List buildList() {
		String[] string=null;
		try {
			// Throws if the file API is missing; the catch below then shows the error over an empty list.
			Class.forName("javax.microedition.io.file.FileConnection");
			Vector v=new Vector();
			Enumeration e=null;
			// An empty or null path lists the roots; a path that cannot be opened or listed falls
			// back to the roots and resets path to null.
			if(this.path==null||this.path.length()==0) e=FileSystemRegistry.listRoots(); else {
				FileConnection conn=null;
				try {
					conn=(FileConnection)Connector.open("file:///"+this.path);
					// Lists all entries, hidden ones included; directory names come back ending in
					// a slash, which openChild and compareNames rely on.
					e=conn.list("*",true);
				} catch(Exception ex) {
					this.path=null;
					e=FileSystemRegistry.listRoots();
				} finally {
					if(conn!=null) conn.close();
				}
			}
			if(e!=null) while(e.hasMoreElements()) v.addElement(e.nextElement());
			string=new String[v.size()];
			v.copyInto(string);
		} catch(Throwable e) {
			string=new String[0];
			this.message=this.errorMessage(e);
		}
		// shell sort: directories first, then by name
		for(int a=string.length>>1;a>0;a>>=1) for(int b=a;b<string.length;b++) {
			int c=b;
			String s=string[c];
			while(c>=a&&compareNames(string[c-a],s)>0) {
				string[c]=string[c-a];
				c-=a;
			}
			string[c]=s;
		}
		Image[] images=new Image[string.length];
		for(int a=0;a<images.length;a++) {
			if(string[a].endsWith("/")) images[a]=FOLDER_IMAGE;
			else if(string[a].endsWith(".png")||string[a].endsWith(".PNG")) images[a]=PNG_IMAGE;
			else images[a]=UNKNOWN_IMAGE;
		}
		List l=new List("список файлов",List.IMPLICIT,string,images);
		l.addCommand(UP_COMMAND);
		l.setCommandListener(this);
		return l;
	}
	private int compareNames(String s1,String s2) {
		// Directories sort before files; within each group names compare by String.compareTo, so
		// uppercase letters come before lowercase.
		if(s1.endsWith("/")) if(s2.endsWith("/")) return s1.compareTo(s2); else return-1;
		if(s2.endsWith("/")) return 1;
		return s1.compareTo(s2);
	}
	/**
	 * Decodes two bytes per char, high byte first, and rejects an odd length; for example,
	 * {0x00,0x41} gives 'A'.
	 */
	private String bytes2String(byte[] data) {
		if((data.length&1)!=0) throw new IllegalArgumentException("не возможно преобразовать");
		StringBuffer s=new StringBuffer();
		for(int a=0;a<data.length>>1;a++) s.append((char)((
				(data[a<<1]&255)<<8)|(data[(a<<1)+1]&255)));
		return s.toString();
	}
	/**
	 * The inverse of bytes2String: each char becomes its high byte followed by its low byte.
	 */
	private byte[] string2Bytes(String data) {
		byte[] b=new byte[data.length()<<1];
		for(int a=0;a<data.length();a++) {
			b[a<<1]=(byte)(data.charAt(a)>>8);
			b[(a<<1)+1]=(byte)data.charAt(a);
		}
		return b;
	}
	/**
	 * @param child name to append to the current path, or null to go one level up
	 * @return whether the path has changed
	 */
	public boolean openChild(String child) {
		if(child==null) {
			if(this.path!=null&&this.path.length()!=0) {
				// Searching from length-2 skips the trailing slash; "E:/pics/" finds index 2 and
				// becomes "E:/", while "E:/" finds none and goes back to the roots.
				int a=this.path.lastIndexOf('/',this.path.length()-2);
				if(a<0) {
					this.path=null;
					return true;
				}
				this.path=this.path.substring(0,a+1);
				return true;
			}
			return false;
		}
		// The name is appended as listed, so a directory name that ends in a slash keeps the path
		// a directory.
		if(this.path==null) this.path=child; else this.path=this.path+child;
		return true;
	}
	/**
	 * Saves the selection, path and stack by recreating the store; with a null path nothing is
	 * written, so the next constructor starts at the roots. The first record added to a fresh
	 * store gets ID 1, which is the ID the constructor reads.
	 */
	public void unalloc() {
		if(this.list!=null) this.currentIndex=this.list.getSelectedIndex();
		try {
			try {
				RecordStore.deleteRecordStore(STORE_NAME);
			} catch(RecordStoreException e) {}
			this.store=RecordStore.openRecordStore(STORE_NAME,true);
			if(this.path!=null) {
				ByteArrayOutputStream bout=new ByteArrayOutputStream();
				DataOutputStream dout=new DataOutputStream(bout);
				dout.writeUTF(this.path);
				dout.writeInt(this.indexes.size());
				for(int a=0;a<this.indexes.size();a++) dout.writeInt(((Integer)this.indexes.elementAt(a)).intValue());
				dout.writeInt(this.currentIndex);
				byte[] data=bout.toByteArray();
				this.store.addRecord(data,0,data.length);
			}
		} catch(RecordStoreException e) {
			this.message="Ошибка в программе .\nСообщите разработчику.\n"+
					"code.Part : "+this.getClass().getName()
					+e.getClass().getName()+((this.message=e.getMessage())!=null?" : "+this.message:"");
		} catch(IOException e) {
			System.out.println("warning! an i/o exception has been ocurred while writing filewatcher settings");
		} finally {
			if(this.store!=null) try {
				this.store.closeRecordStore();
			} catch(RecordStoreException e) {}
			this.store=null;
		}
	}
	public void commandAction(Command c,Displayable d) {
		if(d==this.list) {
			if(c==List.SELECT_COMMAND) {
				int a=this.list.getSelectedIndex();
				// Ignores a position outside the list, such as -1 on an empty list.
				if(a<0||a>=this.list.size()) return;
				// The index is stored only when a subdirectory is entered, so storeIndex and
				// restoreIndex stay paired; choosing a file keeps the list so that returning can
				// reuse it.
				if(!this.openChild(this.list.getString(a))) return;
				if(this.path.endsWith("/")) {
					this.storeIndex(a);
					this.list=null;
				}
				// Nothing is preselected in a newly entered directory or after a file is chosen.
				this.currentIndex=-1;
				this.showWatcher();
			} else if(c==UP_COMMAND) {
				// UP at the roots leaves the browser through the exit action.
				if(this.path==null) {
					if(this.exit!=null) this.exit.run();
					return;
				}
				if(!this.openChild(null)) return;
				this.list=null;
				// Pops the position that was selected in the parent before entering; an empty
				// stack gives 0.
				this.currentIndex=this.restoreIndex();
				this.showWatcher();
			}
		}
		if(d==this.error) {
			if(c==OK_COMMAND) {
				// After an error the list is shown again if one exists; otherwise the browser is
				// left through the exit action.
				if(this.list!=null) {
					this.currentIndex=-1;
					this.showWatcher();
				} else {
					if(this.exit!=null) this.exit.run();
				}
			}
		}
	}
	private void storeIndex(int i) {
		this.indexes.addElement(new Integer(i));
	}
	private int restoreIndex() {
		if(this.indexes.size()==0) return 0;
		int i=((Integer)this.indexes.lastElement()).intValue();
		this.indexes.setSize(this.indexes.size()-1);
		return i;
	}
	/**
	 * Returns null instead of throwing when the resource is missing or cannot be read.
	 */
	private static Image loadImage(String path) {
		Image img=null;
		try {
			img=Image.createImage(path);
		} catch(Exception e) {}
		return img;
	}
}
