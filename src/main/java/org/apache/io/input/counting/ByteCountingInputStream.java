/*
 * Counts the bytes read through this stream; subclasses call count after reads, where -1 is
 * ignored, and pushBack to subtract bytes they return.
 */
package org.apache.io.input.counting;

import java.io.IOException;
import java.io.InputStream;

public abstract class ByteCountingInputStream extends InputStream {
	private final byte[] singleByte = new byte[1];
	private long bytesRead = 0;
	
	/**
	 * Gets the number of bytes read.
	 * 
	 * @return The number of bytes read.
	 */
	public long getBytesRead() {
		return this.bytesRead;
	}
	
	protected void count(int read) {
		count((long) read);
	}
	
	protected void count(long read) {
		if (read != -1) {
			this.bytesRead += read;
		}
	}
	
	protected void pushBack(long len) {
		this.bytesRead -= len;
	}
	
	@Override
	public int read() throws IOException {
		// This relies on subclasses overriding the array read. The mask keeps the byte 0xFF as
		// 255, so it is not mistaken for -1.
		return read(singleByte, 0, 1) != - 1 ? singleByte[0] & 0xff : -1;
	}
}
