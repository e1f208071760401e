package de.selsaren.lib.util;

import de.selsaren.lib.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Vector;

/**
 * Bucket for stream processing functions...
 * 
 */
public class StreamInput {
	/** Logger */
	private static Logger logger = new Logger("de.selsaren.lib.util.StreamInput");

	/** I/O Blocksize for the various tasks */
	private static final int BLOCKSIZE = 4096;

	/**
	 * Read everything from an InputStream into a byte-array
	 * @param istream The InputStream
	 * @return byte[] containing the content of the InputStream
	 * @throws IOException if the InputStream could not be read
	 */
	public static byte[] read(InputStream istream) throws IOException {
		// Reads until end of stream without closing it. An empty stream yields an empty array.
		if (logger.level >= 7) logger.log(7,"read(InputStream)",logger.level<8?"":"in: "+istream);
		Vector chunks = new Vector(); // byte[][x]
		Vector lengths = new Vector(); // Integer[x]
		int total=0;
		int rst; // read size
		byte[] b;
		do {
			// A fresh buffer is needed each round because the previous one is kept in chunks.
			b = new byte[BLOCKSIZE];
			rst = istream.read(b);
			if (rst < 0) break; // end of stream
			if (rst > 0) {
				total += rst;
				chunks.addElement(b);
				// A read may fill only part of a block, so its length is stored with it. Reads of
				// 4096 and 100 bytes give a 4196-byte result.
				lengths.addElement(new Integer(rst));
			}
		} while (true);

		// now copy the chunks to one piece
		b = new byte[total];
		int ofs = 0;
		for (int i=0;i<chunks.size();i++) {
			byte[] chunk = (byte[]) chunks.elementAt(i);
			int length = ((Integer)lengths.elementAt(i)).intValue();
			System.arraycopy(chunk, 0, b, ofs, length);
			ofs += length;
		}
		return b;
	}

	/**
	 * Loads TextFile from a Reader
	 * @param reader The Reader (e.g. FileReader, StringReader, InputStreamReader, ...)
	 * @return String
	 * @throws UncheckedIOException if the reader fails
	 */
	public static String loadText(Reader reader) {
		if (logger.level >= 7) {
			Logger.Builder bld = logger.build("loadText(Reader)");
			(logger.level < 8 ? bld : bld.add("reader: ").add(reader)).log(7);
		}
		try {
			// Closing the BufferedReader also closes the given reader.
			BufferedReader r = new BufferedReader(reader);
			char[] buffer = new char[BLOCKSIZE];
			StringBuffer strBuf = new StringBuffer();
			int rst = r.read(buffer);
			while (rst >= 0) {
				strBuf.append(buffer,0,rst);
				rst = r.read(buffer);
			}
			r.close();
			return strBuf.toString();
		} catch (IOException e) { throw new UncheckedIOException(e); }
	}

}
