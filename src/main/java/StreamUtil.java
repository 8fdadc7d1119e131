/*
 * Reads a fixed number of bytes; readFully throws EOFException if the stream ends early.
 */
import java.io.DataInputStream;
import java.io.IOException;

final class StreamUtil {
	   public static byte[] readBytes(DataInputStream in, int length) throws IOException {
	      byte[] bytes = new byte[length];
	      in.readFully(bytes);
	      return bytes;
	   }
	}
