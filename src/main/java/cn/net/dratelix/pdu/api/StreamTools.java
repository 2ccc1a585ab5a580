/*
 * Reads an InputStream to its end in 1 KB chunks, closes it even on error, and decodes the bytes
 * with the platform default charset.
 */
package cn.net.dratelix.pdu.api;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 *  对流做的操作
 *
 */
public class StreamTools {
	/**
	 * 读取流
	 */
	public static String readStream(InputStream inputStream) throws Exception {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(); 
		byte[] buffer = new byte[1024];
		int len = 0;
		try {
			while( (  len = inputStream.read(buffer)) != -1 )
			{
				outputStream.write(buffer, 0, len);
			}
		} finally {
			inputStream.close();
		}
		return new String (outputStream.toByteArray());
	}
}
