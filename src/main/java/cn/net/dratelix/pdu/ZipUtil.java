/*
 * Converts byte arrays to and from zlib-compressed form with JZlib and adds Base64 for string
 * transport. ZipString compresses and then encodes. UnZipString decodes, falling back to the raw
 * bytes, then inflates and builds a String with the platform default charset. Failures are printed
 * and returned as null, not thrown.
 */
package cn.net.dratelix.pdu;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZInputStream;
import com.jcraft.jzlib.ZOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ZipUtil {
    /**
     * 
     * @Title: Compress 
     * @description: 压缩 
     * @param data 数据
     * @return 压缩后的数据
     */
    public static byte[] Compress(byte[] data) {
        // Stays null if an IOException occurs, so callers get null instead of partial data.
        byte[] output = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZOutputStream outZ = new ZOutputStream(out, JZlib.Z_BEST_COMPRESSION);
            DataOutputStream dataout = new DataOutputStream(outZ);
            dataout.write(data);
            dataout.flush();
            // Closing the zlib stream finishes compression and writes the trailing data; reading
            // out before this would give incomplete output.
            outZ.close();
            output = out.toByteArray();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * 解压
     * @param data 压缩的数据
     * @return 解压后的数据
     */
    public static byte[] UnCompress(byte[] data) {
        // Any exception, including input that is not valid zlib, leaves this null and discards
        // whatever was inflated.
        byte[] output = null;
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            ZInputStream inZ = new ZInputStream(in);
            DataInputStream datain = new DataInputStream(inZ);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Inflated bytes are copied in 1024-byte chunks until read returns -1.
            byte[] b = new byte[1024];
            int n;
            while ((n = datain.read(b)) != -1) {
                out.write(b, 0, n);
            }
            output = out.toByteArray();
            out.close();
            datain.close();
            inZ.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * 
     * @Title: UnZipString 
     * @description: 解压字符串 
     * @param data 数据
     * @return 解压后的字符串
     */
    public static String UnZipString(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        // base64解码失败时按原数据解压
        byte[] decoded = data;
        try {
            decoded = EncodeUtils.base64Decode(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] unzipped = UnCompress(decoded);
        // An empty inflate result is also returned as null, so an empty string cannot be told
        // apart from a failure.
        if (unzipped == null || unzipped.length == 0) {
            return null;
        }

        // Uses the platform default charset.
        return new String(unzipped);
    }

    /**
     * 
     * @Title: ZipString 
     * @description: 压缩字符串 
     * @param data 数据
     * @return 压缩后的字符串
     */
    public static String ZipString(byte[] data) {
        // Null or empty input returns null instead of an encoded empty stream.
        if (data == null || data.length == 0) {
            return null;
        }
        return EncodeUtils.base64Encode2String(Compress(data));
    }
}
