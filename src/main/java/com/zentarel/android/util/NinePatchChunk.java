package com.zentarel.android.util;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The serialized nine-patch chunk of a bitmap (Bitmap.getNinePatchChunk()), in the device's byte
 * order: four counts (deserialized flag, x divs, y divs, colors), the x and y div offsets, the
 * padding (left, right, top, bottom), the colors offset, then the divs and colors.
 */
public class NinePatchChunk {

	public final Rect padding = new Rect();

	public static NinePatchChunk parse(byte[] data) {
		// The chunk is written in the device's byte order. Fewer than 28 bytes (12 skipped plus 4
		// ints of 4) throws BufferUnderflowException.
		ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
		NinePatchChunk chunk = new NinePatchChunk();
		// skip the four counts and the two div offsets
		buffer.position(12);
		chunk.padding.left = buffer.getInt();
		chunk.padding.right = buffer.getInt();
		chunk.padding.top = buffer.getInt();
		chunk.padding.bottom = buffer.getInt();
		return chunk;
	}
}
