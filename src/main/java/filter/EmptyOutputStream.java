/*
 * An OutputStream that discards every byte written and ignores flush and close.
 */
package filter;

import java.io.OutputStream;

public class EmptyOutputStream extends OutputStream {
	public EmptyOutputStream() {
	}
	public void write(byte[] b) {
	}
	public void write(byte[] b,int off,int len) {
	}
	public void flush() {
	}
	public void close() {
	}
	public void write(int b) {
	}
}
