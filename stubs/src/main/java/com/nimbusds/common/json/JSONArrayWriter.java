/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.common.json;


import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.function.Consumer;

import net.minidev.json.JSONAware;


/**
 * Writes a JSON array item by item to a character stream, so a large
 * array need not be held in memory. Call {@link #writeStart}, then
 * {@link #accept} for each item, then {@link #writeEnd}, which flushes
 * the stream (it doesn't close it). Write errors are thrown as
 * {@link UncheckedIOException}.
 */
public class JSONArrayWriter<T extends JSONAware> implements Consumer<T> {


	/**
	 * The character stream.
	 */
	private final Writer writer;


	/**
	 * {@code true} once an item has been written.
	 */
	private boolean itemWritten = false;


	/**
	 * Creates a new JSON array writer.
	 *
	 * @param writer The character stream to write to. Must not be
	 *               {@code null}.
	 */
	public JSONArrayWriter(final Writer writer) {

		if (writer == null) {
			throw new IllegalArgumentException("The writer must not be null");
		}
		this.writer = writer;
	}


	/**
	 * Writes the start of the array.
	 *
	 * @throws UncheckedIOException On a write error.
	 */
	public synchronized void writeStart() {

		try {
			writer.write('[');
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}


	/**
	 * Writes an array item, preceded by a comma if not the first.
	 *
	 * @param item The item. Must not be {@code null}.
	 *
	 * @throws UncheckedIOException On a write error.
	 */
	@Override
	public synchronized void accept(final T item) {

		try {
			if (itemWritten) {
				writer.write(',');
			}
			writer.write(item.toJSONString());
			itemWritten = true;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}


	/**
	 * Writes the end of the array and flushes the stream.
	 *
	 * @throws UncheckedIOException On a write error.
	 */
	public synchronized void writeEnd() {

		try {
			writer.write(']');
			writer.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
