/*
 * Packs a short into two bytes and reads an int from four, low byte first.
 */
package org.cocos2dx.lib;

// 服务器按C结构读写：低字节在前
public class NetDataTypeTransform
{
	public byte[] ShortToByteArray(short n)
	{
		byte[] b = new byte[2];
		b[0] = (byte)(n & 0xff);
		b[1] = (byte)((n >> 8) & 0xff);
		return b;
	}
	
	public int ByteArrayToInt(byte[] b)
	{
		// Masking with 0xff stops negative bytes sign-extending, so {1,0,0,0} gives 1.
		return (b[0] & 0xff) | ((b[1] & 0xff) << 8) | ((b[2] & 0xff) << 16) | ((b[3] & 0xff) << 24);
	}
}
