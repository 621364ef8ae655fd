/*
 * Tests FileFilter with the same start and end pair the app scans for: each test builds an input
 * from filler bytes and whole images, hands it to startFilter, then pulls images out by calling
 * checkNext and, after each true result, copyToOutput. Expected results are the exact byte arrays
 * put into the input, so any lost, added or reordered byte fails the test. TrickleStream splits
 * reads so that signatures fall across read boundaries.
 */
package filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class FileFilterTest {
	/**
	 * Same bytes as FilterMIDlet's PNG_START and PNG_END, so the filter is tested as the app sets
	 * it up.
	 */
	static final byte[] PNG_START={(byte)0x89,0x50,0x4E,0x47,0x0D,0x0A,0x1A,0x0A};
	static final byte[] PNG_END={0x49,0x45,0x4E,0x44,(byte)0xAE,0x42,0x60,(byte)0x82};

	/** A stream that hands out at most 3 bytes a read, so signatures straddle reads. */
	static class TrickleStream extends ByteArrayInputStream {
		TrickleStream(byte[] data) {
			super(data);
		}
		public synchronized int read(byte[] b,int off,int len) {
			// With at most 3 bytes a read, an 8-byte signature or end always spans at least three
			// reads.
			return super.read(b,off,Math.min(len,3));
		}
	}

	public static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		for(byte[] p:parts) out.write(p,0,p.length);
		return out.toByteArray();
	}
	static byte[] filler(int length,char c) {
		byte[] b=new byte[length];
		// Bytes cycle through c to c+6, so 'A' gives A to G and 'a' gives a to g; neither range
		// holds 0x89 or 0x49, the first bytes of the PNG start and end, so filler never forms a
		// PNG signature.
		for(int a=0;a<length;a++) b[a]=(byte)(c+a%7);
		return b;
	}
	static FileFilter pngFilter() {
		FileFilter filter=new FileFilter();
		filter.addSignature("png",PNG_START,PNG_END);
		return filter;
	}
	/**
	 * Asserts that another image was found, then returns the bytes the filter copies for it.
	 */
	static byte[] next(FileFilter filter) throws IOException {
		assertTrue(filter.checkNext());
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		filter.copyToOutput(out);
		return out.toByteArray();
	}

	@Test
	public void copiesEachImageByteForByteFromAStreamThatTrickles() throws IOException {
		byte[] small=concat(PNG_START,filler(100,'a'),PNG_END);
		byte[] large=concat(PNG_START,filler(20000,'a'),PNG_END);
		FileFilter filter=pngFilter();
		// The large image starts at offset 5001 and is 20016 bytes long, far more than one 3-byte
		// read, and the two images are only 13 bytes apart.
		filter.startFilter(new TrickleStream(concat(filler(5001,'A'),large,filler(13,'A'),small,filler(9000,'A'))));
		assertArrayEquals(large,next(filter));
		assertArrayEquals(small,next(filter));
		assertFalse(filter.checkNext());
		filter.close();
	}

	@Test
	public void aStartWithNoEndCopiesTheRestOfTheInput() throws IOException {
		// No end follows the start, so the copy runs to the end of the input.
		byte[] rest=concat(PNG_START,filler(10000,'a'));
		FileFilter filter=pngFilter();
		filter.startFilter(new ByteArrayInputStream(concat(filler(50,'A'),rest)));
		assertArrayEquals(rest,next(filter));
		assertFalse(filter.checkNext());
	}

	@Test
	public void findsASecondSignatureBesideThePngOne() throws IOException {
		// The GIF end 0x00 0x3B never occurs in filler 'a' or 'A', so the copy stops at the real
		// end.
		byte[] gif=concat("GIF89a".getBytes(),filler(30,'a'),new byte[] {0x00,0x3B});
		byte[] png=concat(PNG_START,filler(30,'a'),PNG_END);
		FileFilter filter=pngFilter();
		filter.addSignature("gif","GIF89a".getBytes(),new byte[] {0x00,0x3B});
		filter.startFilter(new ByteArrayInputStream(concat(filler(10,'A'),gif,filler(10,'A'),png)));
		// Images come out in input order, not in the order their signatures were added.
		assertArrayEquals(gif,next(filter));
		assertArrayEquals(png,next(filter));
	}

	@Test
	public void addSignatureRefusesNullAnEmptySignatureOrEndAndAStartedInput() throws IOException {
		FileFilter filter=new FileFilter();
		try {
			filter.addSignature("png",null,PNG_END);
			fail();
		} catch(NullPointerException e) {}
		try {
			filter.addSignature("png",new byte[0],PNG_END);
			fail();
		} catch(IllegalArgumentException e) {}
		try {
			filter.addSignature("png",PNG_START,new byte[0]);
			fail();
		} catch(IllegalArgumentException e) {}
		// Once an input is started, adding a signature throws IllegalStateException.
		filter.startFilter(new ByteArrayInputStream(PNG_START));
		try {
			filter.addSignature("png",PNG_START,PNG_END);
			fail();
		} catch(IllegalStateException e) {}
	}

	@Test
	public void aClosedInputLeavesNoEndBehindForTheNextOne() throws IOException {
		byte[] small=concat(PNG_START,filler(30,'a'),PNG_END);
		FileFilter filter=pngFilter();
		// The first image's end is never read before close, so a search for it must not carry over
		// into the second input and cut the next image short.
		filter.startFilter(new ByteArrayInputStream(concat(PNG_START,filler(300,'a'),PNG_END)));
		assertTrue(filter.checkNext());
		filter.close();
		filter.startFilter(new ByteArrayInputStream(concat(small,filler(400,'A'))));
		assertArrayEquals(small,next(filter));
	}

	@Test
	public void tellsTheProgressCheckerExactlyTheInputsByteCount() throws IOException {
		// A one-element array holds the sum, as the anonymous class can only read final locals.
		final long[] total={0};
		FileFilter filter=pngFilter();
		filter.setProgressChecker(new ProgressChecker() {
			public void setTotalProgress(long t) {}
			public void setCurrentProgress(long c) {}
			public void incrementProgress(int increment) {
				total[0]+=increment;
			}
			public void incrementAdditional() {}
			public void resetProgress() {}
		});
		byte[] input=concat(filler(7000,'A'),PNG_START,filler(12000,'a'),PNG_END,filler(3,'A'));
		filter.startFilter(new TrickleStream(input));
		while(filter.checkNext()) filter.copyToOutput(new EmptyOutputStream());
		// 7000 + 8 + 12000 + 8 + 3 = 19019 bytes, each counted once over many 3-byte reads.
		assertEquals(input.length,total[0]);
	}
}
