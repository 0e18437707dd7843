/*
 * Declares native getCRC from library NativeCRC, loaded on first class initialisation.
 */
package dorneza.csd.native_crc;

public class JNINativeCrc {
	
	static {
		System.loadLibrary("NativeCRC");
     }

	public native int getCRC(byte[] bytes, int length);
}
