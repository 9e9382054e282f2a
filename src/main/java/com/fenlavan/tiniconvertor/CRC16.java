package com.fenlavan.tiniconvertor;

/**
 * CRC-16 with the reflected polynomial 0xA001, low bit first. update() uses a 256-entry table
 * built on first use and nonTableUpdate() works bit by bit; both give the same result.
 */
public class CRC16 {

  static short[] CRCTable;

  private CRC16() {}

  /** calculate the CRC of one byte without using the lookup table
   *  @param input      byte to calculate the CRC16 of
   *  @param crc        Value of the CRC so far (initialize to 0)
   *  @return short: the new CRC
   */
  static short CRC16TGen(int input, short crc) {

      int i, odd;

      for (i = 0; i < 8; i++) {
          odd = ((crc ^ input) & 1);
          // crc is sign-extended to int before the shift, so the mask drops the copied sign bit
          // and keeps 15 bits.
          crc = (short)((crc >>> 1) & 0x7fff);
          if (odd == 1) {
              crc = (short)(crc ^ 0xA001);
          }
          input = (input >>> 1);
      }

      return crc;
  }

  static void GenCRC16Table() {
      for (short j = 0; j < 256; j++) {
          CRCTable[j] = CRC16TGen(j, (short)0);
      }
  }

  public static short nonTableUpdate(int data, short crc_buffer) {
      return CRC16TGen(data , crc_buffer);
  }

  public static short nonTableUpdate(byte [] data, int offset, int len, short crc_buffer) {

      for (int i = 0; i < len; ++i) {
          crc_buffer = nonTableUpdate(data[i + offset] & 0xff , crc_buffer);
      }

      return crc_buffer;
  }

  /** calculate the CRC of one byte with the current CRC
   *  @param data       byte to calculate the CRC16 of
   *  @param crc_buffer Value of the CRC so far (initialize to 0)
   *  @return short: the new CRC
   */
  public static short update(int data, short crc_buffer) {

      if (CRCTable == null) {
          CRCTable = new short[256];
          GenCRC16Table();
      }

      // The mask after the shift again removes sign extension; bits of data above the low byte are
      // ignored.
      return (short)(CRCTable[( crc_buffer ^ data ) & 0xFF] ^ ((((crc_buffer) >>> 8) & 0xFF)));
  }

  /** calculate the CRC of an entire byte array
   *  @param data       byte array to calculate the CRC16 of
   *  @param offset     index to start at in the byte array
   *  @param len        number of bytes to calculate the CRC16 of
   *  @param crc_buffer Value of the CRC so far (initialize to 0)
   *  @return short: the new CRC
   */
  public static short update(byte [] data, int offset, int len, short crc_buffer) {

      for (int i = 0; i < len; ++i) {
          // The mask turns a signed byte into 0..255, e.g. -1 becomes 255.
          crc_buffer = update(data[i + offset] & 0xff , crc_buffer);
      }

      return crc_buffer;
  }
}
