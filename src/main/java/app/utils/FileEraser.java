/*
 * Zeroes a file's bytes in place and flushes them to the device; deleting the file is left to the
 * caller. It writes through a FileChannel in blocks of up to BLOCK_SIZE bytes, from the start to
 * the size the file had when opened.
 */
package app.utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Overwrites a file's contents with zeros before it is deleted, so secrets in temp files do not
 * stay on disk.
 */
final class FileEraser
{
	private static final int BLOCK_SIZE = 8192;

	private FileEraser()
	{
	}

	/**
	 * Overwrites every byte of the file with zero and forces the write to the device. The file is
	 * kept; the caller deletes it.
	 */
	static void erase(Path file) throws IOException
	{
		try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE))
		{
			final long size = channel.size();
			final ByteBuffer zeros = ByteBuffer.allocate(BLOCK_SIZE);
			long position = 0;
			while (position < size)
			{
				// The previous write moved the buffer's position to its limit, so clear() resets
				// it before the zeros are written again.
				zeros.clear();
				// The last block is cut to the bytes left so the file never grows. For 20000 bytes
				// the blocks are 8192, 8192 and 3616. The cast can't overflow, since the value is
				// at most 8192.
				zeros.limit((int)Math.min(BLOCK_SIZE, size - position));
				// The position advances by the bytes actually written, because a write may take
				// fewer than the buffer holds. An empty file skips the loop.
				position += channel.write(zeros, position);
			}
			// force(true) flushes both the data and the file's metadata.
			channel.force(true);
		}
	}
}
