/*
 * Scans an input stream for registered start signatures and copies each file it finds, from its
 * start signature through its end marker, to an output stream. Signatures are registered with
 * addSignature before startFilter binds the stream. copyToOutput then alternates between searching
 * with checkNext and writing bytes from a growable buffer whose unread part is
 * buffer[bufferOffset..bufferLength). While a file is current, every byte that reserveData brings
 * in is scanned for that file's ending, and bytes read past the buffer are held in unchecked until
 * reserveData drains them. Bytes between files are skipped and never written, and resetInput or
 * close must run before the signatures can change.
 */
package filter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/** этот класс используется для поиска сигнатур файлов в произвольном потоке данных и копировании этих сигнатур в выходной поток
 */
public class FileFilter {
	/**
	 * Initial buffer size; reserveData doubles the buffer when a single request needs more than
	 * its current length.
	 */
	public static final int BUFFER_SIZE=8192;
	/**
	 * Milliseconds to sleep when a read returns 0 bytes, before trying again.
	 */
	public static final int STREAM_WAIT_TIME=128;
	
	/**
	 * Bytes read past the buffer end while matching an ending that straddles it; reserveData moves
	 * them into the buffer before it reads the stream again, and uncheckedLength counts the valid
	 * bytes at its front.
	 */
	private byte[] unchecked;
	private int uncheckedLength;
	/**
	 * Length of the longest registered ending, or -1 while none is registered; startFilter sizes
	 * unchecked from it.
	 */
	private int maxEndLength=-1;
	private byte[] buffer=new byte[BUFFER_SIZE];
	private int bufferLength=0;
	private int bufferOffset=0;
	/**
	 * Indexed by a signature's first byte (0..255); each Vector holds flat triples of type String,
	 * signature bytes and ending bytes.
	 */
	private Vector[] signatures=new Vector[256];
	private InputStream in=null;
	private ProgressChecker progressChecker;
	private String currentType=null;
	private byte[] currentEnd=null;
	/**
	 * Bytes still to write, counted from bufferOffset, up to and including the found ending; -1
	 * while the ending is unknown. Because it is relative to bufferOffset, it stays valid when
	 * reserveData shifts the buffer.
	 */
	private int toEnd=-1;

	public void setProgressChecker(ProgressChecker progressChecker) {
		this.progressChecker=progressChecker;
	}
	public void addSignature(String type,byte[] signature,byte[] ending) {
		if(this.in!=null) throw new IllegalStateException("input is not completed");
		if(type==null||signature==null||ending==null) throw new NullPointerException("fuck you");
		if(signature.length==0||ending.length==0) throw new IllegalArgumentException();
		
		Vector c=this.signatures[signature[0]&255];
		if(c==null) this.signatures[signature[0]&255]=c=new Vector();
		
		c.addElement(type);
		c.addElement(signature);
		c.addElement(ending);
		
		if(this.maxEndLength<0||this.maxEndLength<ending.length) this.maxEndLength=ending.length;
	}
	public void resetSignatures() {
		if(this.in!=null) throw new IllegalStateException("input is not completed");
		for(int a=0;a<this.signatures.length;a++) this.signatures[a]=null;
	}
	public void startFilter(InputStream in) throws IOException {
		if(in==null) throw new NullPointerException("input stream is null");
		this.in=in;
		if(this.maxEndLength>=0) {
			if(this.unchecked==null) {
				this.unchecked=new byte[this.maxEndLength];
			} else {
				int len;
				// Doubles the existing length until it fits; for example, length 4 and
				// maxEndLength 10 give 16.
				for(len=this.unchecked.length;len<this.maxEndLength;len<<=1) continue;
				if(len!=this.unchecked.length) this.unchecked=new byte[len];
			}
		}
	}
	public boolean checkNext() throws IOException {
		for(;;) {
			this.reserveData(this.buffer.length>>1);
			if(this.bufferLength-this.bufferOffset==0) return false;
			// Offsets passed over without a match are dropped and never copied.
			for(;this.bufferOffset<this.bufferLength;this.bufferOffset++) {
				Vector sig=this.signatures[this.buffer[this.bufferOffset]&255];
				if(sig==null) continue;
				Enumeration e=sig.elements();
				while(e.hasMoreElements()) {
					String type=e.nextElement().toString();
					byte[] data=(byte[])e.nextElement();
					byte[] end=(byte[])e.nextElement();
					// Skips a candidate that cannot be fully buffered because the stream ended.
					// reserveData may move the unread bytes to the front and reset bufferOffset,
					// which is why the loop reads the fields and not a local copy.
					if(!this.reserveData(data.length)) continue;
					if(this.compareData(data,0,this.buffer,this.bufferOffset,data.length)) {
						this.currentType=type;
						this.currentEnd=end;
						// bufferOffset stays on the first signature byte, so the signature itself
						// is copied and the search for the ending starts there.
						this.checkForEndSignature(this.bufferOffset);
						return true;
					}
				}
			}
		}
	}
	/**
	 * Returns true when the len bytes at off1 and off2 are equal; len drops by one per matching
	 * byte, so it reaches 0 only if no byte differed.
	 */
	private boolean compareData(byte[] b1,int off1,byte[] b2,int off2,int len) {
		while(b1[off1++]==b2[off2++]) if(--len<=0) break;
		return len==0;
	}
	/**
	 * Makes at least len unread bytes available from bufferOffset and returns false if the stream
	 * ends first. It first moves the unread bytes to the front, into a larger array if len exceeds
	 * the buffer length. For example, with length 8192, offset 8000, 100 unread bytes and len
	 * 4096, those 100 bytes move to index 0. Look-ahead bytes are taken before the stream is read,
	 * and those were already counted for progress when they were read.
	 */
	private boolean reserveData(int len) throws IOException {
		if(this.buffer.length-this.bufferOffset<len) if(len>this.buffer.length) {
			int newLen;
			for(newLen=this.buffer.length;newLen<len;newLen<<=1) continue;
			byte[] newBuffer=new byte[newLen];
			System.arraycopy(this.buffer,this.bufferOffset,newBuffer,0,this.bufferLength-this.bufferOffset);
			this.buffer=newBuffer;
			this.bufferLength-=this.bufferOffset;
			this.bufferOffset=0;
		} else {
			System.arraycopy(this.buffer,this.bufferOffset,this.buffer,0,this.bufferLength-this.bufferOffset);
			this.bufferLength-=this.bufferOffset;
			this.bufferOffset=0;
		}
		int count=0;
		int prevLength=this.bufferLength;
		while(this.bufferLength-this.bufferOffset<len) {
			if(this.uncheckedLength>0) {
				int c=len-(this.bufferLength-this.bufferOffset);
				if(this.uncheckedLength<c) c=this.uncheckedLength;
				System.arraycopy(this.unchecked,0,this.buffer,this.bufferLength,c);
				System.arraycopy(this.unchecked,c,this.unchecked,0,this.unchecked.length-c);
				this.bufferLength+=c;
				this.uncheckedLength-=c;
				count+=c;
				continue;
			}
			int i=this.in.read(this.buffer,this.bufferLength,this.buffer.length-this.bufferLength);
			if(i<0) break;
			if(i==0) {
				try {
					Thread.sleep(STREAM_WAIT_TIME);
				} catch(InterruptedException e) {}
				continue;
			}
			this.bufferLength+=i;
			count+=i;
			if(this.progressChecker!=null) this.progressChecker.incrementProgress(i);
		}
		// Only the bytes added by this call, from prevLength on, are scanned, so no position is
		// searched twice.
		this.checkForEndSignature(prevLength);
		if(this.bufferLength-this.bufferOffset>=len) return true;
		return false;
	}
	// searches for the end signature of the current file from the given buffer position on
	private void checkForEndSignature(int start) throws IOException {
		int len=this.bufferLength-start;
		if(this.currentType!=null&&this.toEnd<0) {
			int i=0;
			for(;i<len;i++) {
				
				// If the ending would run past the buffer end and unchecked holds too few bytes to
				// cover it, reads once into unchecked instead of growing the buffer.
				if(i+start+this.currentEnd.length>this.bufferLength&&this.currentEnd.length>this.uncheckedLength) {
					int n=this.in.read(this.unchecked,this.uncheckedLength,
						this.unchecked.length-this.uncheckedLength);
					if(n>=0) {
						if(n==0) {
							try {
								Thread.sleep(STREAM_WAIT_TIME);
							} catch(InterruptedException e) {}
						} else {
							this.uncheckedLength+=n;
							if(this.progressChecker!=null) this.progressChecker.incrementProgress(n);
						}						
					}
				}
				
				boolean eq;
				
				// An ending that straddles the buffer end is matched in two parts: its first
				// length-n bytes in the buffer and its last n bytes at the front of unchecked.
				if(start+i+this.currentEnd.length>this.bufferLength) {
					int n=start+i+this.currentEnd.length-this.bufferLength;
					eq=(this.uncheckedLength>=n)&&this.compareData(this.currentEnd,0,this.buffer,start+i,this.currentEnd.length-
							n)&&this.compareData(this.currentEnd,this.currentEnd.length-n,
							this.unchecked,0,n);
				} else eq=this.compareData(this.currentEnd,0,
						this.buffer,start+i,this.currentEnd.length);
				if(eq) {
					// For example, bufferOffset 10, start 10, i 50 and a 4-byte ending give toEnd
					// 54.
					this.toEnd=start-this.bufferOffset+i+this.currentEnd.length;
					break;
				}
			}
		}
	}
	/**
	 * Detaches the stream and discards buffered and look-ahead bytes, but keeps the current file's
	 * type and ending.
	 */
	public void resetInput() {
		this.in=null;
		this.bufferLength=0;
		this.bufferOffset=0;
		this.uncheckedLength=0;
		this.toEnd=-1;
	}
	/**
	 * Finds the next file if none is current, then writes it in chunks until toEnd reaches 0 or
	 * the stream ends. If the stream ends before the ending is found, the current file stays set.
	 * Returns without writing when no signature is found.
	 */
	public void copyToOutput(OutputStream out) throws IOException {
		while(this.currentType==null) if(!this.checkNext()) return;
		boolean end=false;
		while(this.toEnd!=0&&!end) {
			this.reserveData(this.buffer.length>>1);
			end=this.bufferLength-this.bufferOffset==0;
			// While the ending is unknown, writes everything that is buffered; otherwise writes at
			// most toEnd bytes, so toEnd 54 with 200 unread bytes writes 54.
			int toWrite=this.toEnd<0?this.bufferLength-this.bufferOffset:(this.toEnd<this.bufferLength-this.bufferOffset?
					this.toEnd
					:this.bufferLength-this.bufferOffset);
			out.write(this.buffer,this.bufferOffset,toWrite);
			this.bufferOffset+=toWrite;
			if(this.toEnd>=0) this.toEnd-=toWrite;
		}
		// Clearing the current file lets the next call search for a new signature.
		if(this.toEnd==0) {
			this.toEnd=-1;
			this.currentType=null;
			this.currentEnd=null;
		}
	}
	/**
	 * @throws IOException
	 */
	public void close() throws IOException {
		// Also clears the current file, so the signatures can be changed afterwards.
		this.in.close();
		this.resetInput();
		this.currentType=null;
		this.currentEnd=null;
	}
}
