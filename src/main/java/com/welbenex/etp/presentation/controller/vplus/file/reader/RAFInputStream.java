/*
 * Gives random-access style reading over a form file. The constructor first tries to open the name
 * as a RandomAccessFile, and the public methods delegate to it whenever raf is set. Otherwise the
 * whole content, found as a file or class path resource in upper or lower case, is loaded into
 * bufferedBytes and read through a BufferedInputStream, with filePointer tracking the position by
 * hand. On that path seek moves forward by skipping and moves backward by rebuilding the stream
 * from bufferedBytes and skipping from zero, so the buffered copy has to stay in place for the
 * object's whole life.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class RAFInputStream {
   private static final boolean debugMode             = false;
   private static final int INITIAL_BUFFER_SIZE = 128 * 1024;

   private RandomAccessFile   raf                     = null;

   private BufferedInputStream   bis                  = null;
   private long               filePointer          = 0;

   /**
    * Holds the full content loaded by getBufferedInputStream, so a backward seek can reopen the
    * stream at byte zero.
    */
   byte[] bufferedBytes = null;

   private static final void debug(String str) {
      System.out.println("RAFInputStream: " + str);
   }

   /**
    * When the direct open fails, raf stays null and bis is set instead, which switches every later
    * call to the stream path.
    */
   public RAFInputStream(String fileName) {
      try {
         raf = new RandomAccessFile(fileName, "r");
      } catch (Exception e) {
         if (debugMode)
            debug("Trying to find resource named: [" + fileName + "]");

         bis = getBufferedInputStream(fileName);
      }
   }

   // tries the file name in upper and lower case, first as a file, then as a class path resource
   private InputStream   getInputStream(String fileName) {
      InputStream result = null;

      if (fileName == null)
         return null;

      // quick chuck of whitespace ...
      String tempFileName = fileName.trim();

      // Tries the upper-case file, then the lower-case file, then the upper-case resource, then
      // the lower-case resource; getResourceAsStream returns null rather than throwing, so a null
      // is turned into an IOException to fall through to the last attempt.
      try {
         result = new FileInputStream(tempFileName.toUpperCase());
      } catch (Exception e) {
         try {
            result = new FileInputStream(tempFileName.toLowerCase());
         } catch (Exception e2) {
            try {
               result = this.getClass().getClassLoader().getResourceAsStream(
                  tempFileName.toUpperCase());
               if (result == null)
                  throw new IOException(tempFileName);
            } catch (Exception e3) {
               try {
                  result = this.getClass().getClassLoader().getResourceAsStream(
                     tempFileName.toLowerCase());
               } catch (Exception e4) {
                  result = null;
               }
            }
         }
      }

      return result;
   }

   private BufferedInputStream   getBufferedInputStream(String fileName) {
      InputStream tempStream = getInputStream(fileName);

      if (tempStream == null)
         return null;

      BufferedInputStream tempBuffIS = new BufferedInputStream(tempStream);
      byte[] tempBytes = new byte[INITIAL_BUFFER_SIZE];

      int numBytesRead = 0;

      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream(INITIAL_BUFFER_SIZE);

         // Reads in chunks of up to 128 KB until read returns -1 or 0, appending each chunk so the
         // whole source ends up in memory.
         while (true) {
            numBytesRead = tempBuffIS.read(tempBytes, 0, INITIAL_BUFFER_SIZE);

            if (numBytesRead <= 0)
               break;

            baos.write(tempBytes, 0, numBytesRead);
         }

         bufferedBytes = baos.toByteArray();
      } catch (Exception e) {
         ;
      }

      return new BufferedInputStream(new ByteArrayInputStream(bufferedBytes));
   }

   // the approximation of the RandomAccessFile technology ...
   public void   close() throws IOException {
      if (raf != null)
         raf.close();
      else
         bis.close();
   }

   public void   seek(long pos) throws IOException {
      // Returning early when already at pos avoids a needless stream rebuild on the stream path.
      if (getFilePointer() == pos)
         return;

      if (raf != null)
         raf.seek(pos);
      else {
         // Forward seek, e.g. from 100 to 250 skips 150 bytes; skip may return fewer, so the loop
         // subtracts each amount until nothing remains or skip makes no progress.
         if (filePointer < pos) {
            long tempPos = pos - filePointer;

            while (tempPos > 0) {
               long numBytesSkipped = bis.skip(tempPos);

               if (numBytesSkipped <= 0)
                  break;

               filePointer += numBytesSkipped;

               tempPos -= numBytesSkipped;
            }
         } else {
            // a backward seek restarts from the buffered bytes ...
            try {
               bis.close();
            } catch (Exception e) {
               ;
            }

            // Backward seek, e.g. from 300 to 40, reopens the buffered bytes at 0 and then skips
            // 40.
            bis = new BufferedInputStream(new ByteArrayInputStream(bufferedBytes));

            filePointer = 0;

            // and skips forward from the start ...

            long tempPos = pos;

            while (tempPos > 0) {
               long numBytesSkipped = bis.skip(tempPos);

               if (numBytesSkipped <= 0)
                  break;

               filePointer += numBytesSkipped;

               tempPos -= numBytesSkipped;
            }
         }
      }
   }

   public int    read(byte[] b) throws IOException {
      if (b == null)
         return 0;
      else
         return read(b, 0, b.length);
   }

   public int    read(byte[] b, int off, int len) throws IOException {
      int result = -1;

      if (raf != null)
         result = raf.read(b, off, len);
      else {
         result = bis.read(b, off, len);

         // advance our read pointer by the bytes read, or by the requested
         // length when nothing could be read
         if (result >= 0)
            filePointer += result;
         else
            filePointer += len;
      }

      return result;
   }

   public byte   readByte() throws IOException {
      int result = -1;

      if (raf != null)
         result = raf.readByte();
      else {
         // At end of stream read gives -1, which the cast turns into byte -1, and filePointer
         // still moves on by one.
         result = bis.read();
         filePointer += 1;
      }

      return (byte) result;
   }

   public int    skipBytes(int n) throws IOException {
      return (int) skipBytes((long) n);
   }

   public long   skipBytes(long n) throws IOException {
      // raf.skipBytes takes an int, so n is narrowed here; both paths return n as requested rather
      // than the count actually skipped.
      if (raf != null)
         return raf.skipBytes((int) n);
      else {
         long tempN = n;

         while (tempN > 0) {
            long numBytesSkipped = bis.skip(tempN);

            if (numBytesSkipped <= 0)
               break;

            filePointer += numBytesSkipped;

            tempN -= numBytesSkipped;
         }
      }

      return n;
   }

   /**
    * Reports the RandomAccessFile position, or the hand-kept filePointer when reading from the
    * buffered stream.
    */
   public long   getFilePointer() throws IOException {
      if (raf != null)
         return raf.getFilePointer();
      else
         return filePointer;
   }
}
