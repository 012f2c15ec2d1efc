/*
 * A GZIP stream with sync flush turned on, whose compression level can be changed through the
 * inherited Deflater.
 */
package com.valvatix.injector;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class ConfigurableGZIPOutputStream extends GZIPOutputStream {
	public ConfigurableGZIPOutputStream(OutputStream out) throws IOException {
		super(out, true);
	}
	
	public void setLevel(int level) {
		def.setLevel(level);
	}
}
