package com.welbenex.etp.transaction.link;

// ====================================================================================================================
/**
 * The class that handles the specialized conversions of binary/string data for URL query parameters.
 */
class EncodingManager
{
// --------------------------------------------------------------------------------------------------------------------
public EncodingManager() {}
// --------------------------------------------------------------------------------------------------------------------
/**
 * Decodes the specified URL-encoded string to a byte array.  There are some fine points to this:
 *   - Plus signs '+' are converted to spaces
 *   - Sequences of the form %xx, where xx is a two-digit hex value, are converted to the character with that value
 *   - Anything else goes through as is
 * 
 * @param arg - the string to decode
 * @return Returns a non-null byte array representing the decoded string.  It may be a zero-length byte array.
 */
public static byte[] toURLEncodedString(String arg)
{
   StringBuffer buf = new StringBuffer();

   if(arg != null) {
      for(int i = 0; i < arg.length(); ++i) {
         if(arg.charAt(i) == '+') buf.append(' ');
         else if(arg.charAt(i) != '%') buf.append(arg.charAt(i));
         else {
            int hi_value = 0;
            int lo_value = 0;
            int hi = arg.charAt(i + 1);
            int lo = arg.charAt(i + 2);
            // Skip the two hex digits; the loop's ++i then moves past the last of them.
            i += 2;

            if(hi >= '0' && hi <= '9') hi_value = hi - '0';
            else if(hi >= 'a' && hi <= 'f') hi_value = hi - 'a' + 10;
            else if(hi >= 'A' && hi <= 'F') hi_value = hi - 'A' + 10;

            if(lo >= '0' && lo <= '9') lo_value = lo - '0';
            else if(lo >= 'a' && lo <= 'f') lo_value = lo - 'a' + 10;
            else if(lo >= 'A' && lo <= 'F') lo_value = lo - 'A' + 10;

            // Combines the two nibbles into one value from 0 to 255, so "%2F" gives 2*16 + 15 =
            // 47.
            buf.append((char)(hi_value << 4 | lo_value));             
         }
      }
   }

   byte[] ret = new byte[buf.length()];
   for(int i = 0; i < ret.length; ++i) {
      // Every escaped value fits in 0..255, so each one survives the narrowing to a byte. Values
      // 128..255 keep their bit pattern as negative bytes.
      ret[i] = (byte) buf.charAt(i);
   }
   return ret;
}
// --------------------------------------------------------------------------------------------------------------------
/**
 * Converts the specified byte array to its URL-encoded string representation.
 * 
 * @param arg - the byte array to be converted
 * @return Returns a non-null string representing the url-encoded result of converting the specified 
 *         byte array.  It may be a zero-length string.
 */
public static String toURLEncodedString(byte[] arg)
{
   StringBuffer buf = new StringBuffer();

   if(arg != null) {
      for (byte val : arg) {
         // The mask stops negative bytes from sign-extending, so byte -1 becomes 0xff and is
         // written as "%ff".
         char c = (char) (val & 0xff);

         if((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            buf.append(c);
         }
         else if(c == ' ') {
            // Matches the decoder, which turns '+' back into a space.
            buf.append('+');
         }
         else {
            int lo = (int) (c & 0x0f);
            int hi = (int) ((c >> 4) & 0x0f);

            buf.append('%');
            // Hex digits are written in lowercase; the decoder accepts either case.
            if(hi <= 9) buf.append((char) (('0' + hi)));
            else buf.append((char) (('a' + hi - 10)));
            if(lo <= 9) buf.append((char) (('0' + lo)));
            else buf.append((char) (('a' + lo - 10)));
         }
      }
   }

   return buf.toString();
}
// --------------------------------------------------------------------------------------------------------------------
}
// ====================================================================================================================
