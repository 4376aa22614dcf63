package com.welbenex.etp.transaction.tn3270.mfs;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class to convert a cursor position to a 3270 data-stream of 2 bytes
 *
 */

public class CursorPosition {
  private final static int ROWS = 24;
  private final static int COLS = 80;

    private static final byte[] CIABuffer = { // 3270 buffer address codes
  64, -63, -62, -61, -60, -59, -58, -57, -56, -55, 74, 75, 76, 77, 78, 79, 80, -47, -46, -45, -44, -43, -42, -41, -40, -39, 90,
  91, 92, 93, 94, 95, 96, 97, -30, -29, -28, -27, -26, -25, -24, -23, 106, 107, 108, 109, 110, 111, -16, -15, -14, -13, -12,
  -11, -10, -9, -8, -7, 122, 123, 124, 125, 126, 127};

  private static int Addr3270(int byte1, int byte2){
    return ((byte1 & 0x3f)<<6) | (byte2 & 0x3f);
 }

  private int bufferAddr;

  private CursorPosition(int addr){
    bufferAddr = addr;
  }
  /**
   * Create based on FMT addressing. ROW and COL are 1 indexed.
   * @param row 1-based row
   * @param col 1-based column
   * @return the cursor position
   */

  public static CursorPosition fromFMT(int row, int col){
    if ( row < 1 || row > 25 ){
      throw new IllegalArgumentException("row " + row + " is invalid)");
    }
    if ( col < 1 || col > 81 ){
      throw new IllegalArgumentException("col " + col + " is invalid)");
    }
    // The address is one cell before the given 1-based position. Row 2, col 1 gives 78; row 1, col
    // 1 gives -1, which wraps below to 1919, the last cell of a 24x80 screen.
    int offset = (row -1)*80+col-2;
    if (offset < 0 ){
      offset = 24*80+offset;
    }
    return new CursorPosition(offset);
  }

  /**
   * Create a cursor position object based on a 3270 data-stream.
   * @param bb buffer holding the two address bytes
   * @return null if the data is missing
   * @throws IllegalArgumentException if the position is out of range
   */
  public static CursorPosition from3270DataStream(ByteBuffer bb){
      try {
          byte b1 = bb.get();
          byte b2 = bb.get();
          int tryBufferAddr;
          // With bit 0x40 clear, the two bytes are read as a big-endian binary address. Otherwise
          // each byte holds six address bits, so 0x40/0xC1 gives 1.
          if (0==(b1 & 0x40)){
            tryBufferAddr =  (b1 & 0xff)*256+(b2 & 0xff);
          } else {
            tryBufferAddr = Addr3270(b1, b2);
          }

          CursorPosition cp = new CursorPosition(tryBufferAddr);
          int row = cp.getRow();
          int col = cp.getColumn();
          if ( row < 1 || row > 25 || col < 1 || col > 81){
            System.err.println("CursorPosition error --> row=" + row + " col=" + col);

            throw new IllegalArgumentException("invalid cursor position in 3270 data stream "+b1+"/"+b2);
          }
          return cp;
      } catch (BufferUnderflowException e) {
        Logger.getLogger(CursorPosition.class.getName()).log(Level.WARNING, "unexpected end of stream", e);
          // With fewer than two bytes this returns null, and any byte already read stays consumed.
          return null;
      }
  }

  public void to32DataStream(ByteBuffer bb){
    // Each six-bit half indexes the 64-entry table, so bufferAddr must stay below 4096. For
    // example, 1919 writes entries 29 and 63.
    bb.put(CIABuffer[bufferAddr/64]);
    bb.put(CIABuffer[bufferAddr&0x3f]);
  }

  public int getRow(){
    return (bufferAddr/80)+1;
  }
  public int getColumn(){
    return (bufferAddr%80)+1;
  }

}
