package oracle.oc4j.loader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Byte buffer filled from streams. After enough idle maintenance ticks it is replaced by an empty
 * array.
 */
public class RecoverableByteBuffer {
	private static int READ_BUFFER_SIZE = 1024;
	private static int READ_BUFFER_GROWTH_THRESHOLD = 128;
	private static int READ_BUFFER_GROWTH_FACTOR = 2;

	private static int MAX_IDLE_TICKS = 3;
	private static byte[] MINIMUM_BUFFER = new byte[0];

	private byte[] buffer;
	private int bytesUsed;
	private int lastReadTick = 0;

	public RecoverableByteBuffer(int size) {
		reset(size);
	}

	public byte[] getArray() {
		return buffer;
	}

	public int getBytesUsed() {
		return bytesUsed;
	}

	public void reset(int size) {
		// Only grows, so the array may be longer than bytesUsed.
		if (buffer == null || size > buffer.length)
			buffer = new byte[size];
		bytesUsed = 0;
	}

	public void resize(int size) {
		if (size == buffer.length)
			return;

		// When shrinking, bytesUsed is cut to the new size first so the copy stays in bounds.
		if (size < buffer.length)
			bytesUsed = size;

		byte[] array = new byte[size];
		System.arraycopy(buffer, 0, array, 0, bytesUsed);
		buffer = array;
	}

	public void trim() {
		resize(bytesUsed);
	}

	public void recover(int currentMaintenanceTick, boolean force) {
		if (!force) {
			// Only recover the buffer if it has been idle for at least
			// MAX_IDLE_TICKS maintenance ticks.
			int idleTicks = currentMaintenanceTick - this.lastReadTick;
			// For example, last read at tick 5 is recovered from tick 8 on (8 - 5 = 3).
			if (idleTicks >= MAX_IDLE_TICKS)
				force = true;
		}

		if (force) {
			// Replace the buffer 
			buffer = MINIMUM_BUFFER;
			bytesUsed = 0;
		}
	}

	public void read(int currentMaintenanceTick, InputStream in, int size)
		throws IOException {
		try {
			int length;
			int read;

			// Read the data from the stream.
			if (size > 0) {
				// Initialize a buffer of the exact size needed.
				reset(size);
				length = size;
				while (length > 0) {
					read = in.read(buffer, bytesUsed, length);
					if (read == -1)
						throw new IOException("Unexpected EOF");

					length -= read;
					bytesUsed += read;
				}
			} else {
				// Initialize a buffer of the default read size.
				reset(READ_BUFFER_SIZE);
				// Unknown size is read to EOF, doubling when fewer than 128 bytes are free. For
				// example, 900 bytes read into 1024 leaves 124 free, so it grows to 2048.
				while ((read = in.read(buffer, bytesUsed, buffer.length - bytesUsed)) != -1) {
					bytesUsed += read;
					if (buffer.length - bytesUsed < READ_BUFFER_GROWTH_THRESHOLD)
						resize(buffer.length * READ_BUFFER_GROWTH_FACTOR);
				}
			}
		} finally {
			// The stream is closed and the tick recorded even when reading fails.
			in.close();
			// Record the tick of the last read.
			this.lastReadTick = currentMaintenanceTick;
		}
	}
}
