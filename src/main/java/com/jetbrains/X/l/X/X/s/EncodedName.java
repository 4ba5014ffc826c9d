package com.jetbrains.X.l.X.X.s;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class EncodedName extends n {

  static final z FACTORY;

  private static final ConcurrentMap<g, EncodedName> POOL;

  private byte[] bytes;
  private String text;

  private static final String[] TABLE;
  private static final String[] CACHE;

  static {
    String[] table = new String[4];
    int count = 0;
    count = unpack(table, count, "", '\u001b', 105);
    count = unpack(table, count, "", '\u0007', 61);
    TABLE = table;
    CACHE = new String[4];
    FACTORY = new k(EncodedName.class, 13);
    POOL = new ConcurrentHashMap<>();
  }

  // Splits a packed source into length-prefixed segments and unmasks each one.
  private static int unpack(String[] table, int count, String packed, char firstLength, int key) {
    if (packed.isEmpty()) return count;
    int length = packed.length();
    char segmentLength = firstLength;
    int position = -1;
    do {
      position++;
      char[] chars = packed.substring(position, position + segmentLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0: mask = 95; break;
          case 1: mask = 20; break;
          case 2: mask = 44; break;
          case 3: mask = 4; break;
          case 4: mask = 60; break;
          case 5: mask = 35; break;
          default: mask = 15; break;
        }
        chars[index] ^= key ^ mask;
      } while (++index < chars.length);
      table[count++] = new String(chars).intern();
      position += segmentLength;
      if (position < length) segmentLength = packed.charAt(position);
    } while (position < length);
    return count;
  }

  public synchronized String getText(long key) {
    long mixedKey = key ^ 0x5fc115c00387L;
    if (text == null) text = decodeText((char) (mixedKey >>> 48), bytes, (char) (mixedKey << 16 >>> 48), (int) (mixedKey << 32 >>> 32));
    return text;
  }

  public int hashCode() {
    return com.jetbrains.X.l.X.X.X.z.X(0x2e1f8114653aL ^ 0x7459e774166cL, bytes);
  }

  public String toString() {
    return getText(0x5f4529393c4eL ^ 0x670c848e45feL);
  }

  @Override
  boolean X(n that, long key) {
    if (key > 0 && this == that) return true;
    return (key <= 0 || that instanceof EncodedName) && com.jetbrains.X.l.X.X.X.z.X(this.bytes, ((EncodedName) that).bytes);
  }

  @Override
  int X(boolean withTag, long key) {
    return B.X(withTag, key ^ 0x78f5ef473cf0L, bytes.length);
  }

  @Override
  void X(B writer, boolean withTag, long key) throws IOException {
    long mixedKey = key ^ 0x4894ea79f261L;
    writer.X((char) (int) (mixedKey >>> 48), (char) (int) (mixedKey << 16 >>> 48), withTag, 13, (int) (mixedKey << 32 >>> 32), bytes);
  }

  static void checkName(String text, long key) {
    long mixedKey = key ^ 0x3c2c294f7f44L;
    if (text == null) throw new NullPointerException(decodeString(-297659970 + -(char) -8360, -297659970 + -(char) -25200, (int) key));
    int length = text.length();
    boolean valid = length != 0;
    if (key > 0L) {
      if (length > 16383) throw new IllegalArgumentException(decodeString(-297659970 + -(char) -8361, 297659970 + (char) -24521, (int) key));
      valid = isNumeric(text, mixedKey, 0);
    }
    if (!valid) {
      throw new IllegalArgumentException(decodeString(-297659970 + -(char) -8358, 297659970 + (char) -20303, (int) key) +
                                         text +
                                         decodeString(-297659970 + -(char) -8359, 297659970 + (char) -2867, (int) key));
    }
  }

  // Checks for dot-separated decimal components without leading zeros, scanning from the end.
  static boolean isNumeric(String text, long key, int startIndex) {
    int digits = 0;
    for (int index = text.length(); --index >= startIndex ;) {
      char letter = text.charAt(index);
      // a non-positive key only inspects the last character
      if (key <= 0L) return (key == 0L) && (letter != '.');
      if (letter == '.') {
        if ((digits == 0) || ((digits > 1) && (text.charAt(index + 1) == '0'))) return false;
        digits = 0;
      } else {
        if ((letter < '0') || ('9' < letter)) return false;
        digits++;
      }
    }
    return (digits != 0) && !((digits > 1) && (text.charAt(startIndex) == '0'));
  }

  // Turns base-128 encoded components into their dotted decimal form.
  static String decodeText(char keyHigh, byte[] bytes, char keyMiddle, int keyLow) {
    StringBuffer text = new StringBuffer();
    long base = 0L;
    BigInteger value = null;
    boolean first = true;
    for (int i = 0; i != bytes.length; ) {
      int octet = bytes[i] & 0xff;
      if (base <= 72057594037927808L) {
        base += (long) (octet & 0x7F);
        if ((octet & 0x80) == 0) {
          if (first) first = false;
          else text.append('.');
          text.append(base);
          base = 0L;
        } else base <<= 7;
      } else {
        if (value == null) value = BigInteger.valueOf(base);
        value = value.add(BigInteger.valueOf(octet & 0x7F));
        if ((octet & 0x80) == 0) {
          if (first) first = false;
          else text.append('.');
          text.append(value);
          base = 0L;
          value = null;
        } else value = value.shiftLeft(7);
      }
      ++i;
    }
    return text.toString();
  }

  static byte[] decodeBytes(char keyHigh, String text, char keyMiddle, int keyLow) {
    long key = (long) keyHigh << 48 | (long) keyMiddle << 48 >>> 16 | (long) keyLow << 32 >>> 32;
    long readerKey = key ^ 0x61d82e5d6092L;
    long tokenKey = key ^ 0x317362c373d4L;
    long longKey = key ^ 0x7af210f25afL;
    long bigKey = key ^ 0x760cd1d84365L;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (I reader = new I(text); reader.X(readerKey); ) {
      String digits = reader.X((char) (int) (tokenKey >>> 48), (char) (int) (tokenKey << 16 >>> 48), (int) (tokenKey << 32 >>> 32));
      if (keyLow >= 0) {
        if (digits.length() <= 18) writeVarLong(bytes, Long.parseLong(digits), longKey);
        else writeBigInteger(bytes, bigKey, new BigInteger(digits));
      }
      if (keyHigh < '\0') break;
    }
    return bytes.toByteArray();
  }

  static void writeVarLong(ByteArrayOutputStream booster, long value, long key) {
    byte[] bytes = new byte[9];
    int start = 8;
    bytes[start] = ((byte) ((int) value & 0x7F));
    while (value >= 128L) {
      value >>= 7;
      bytes[--start] = (byte) ((int) value | 0x80);
      if (key <= 0L) return;
    }
    booster.write(bytes, start, bytes.length - start);
  }

  static void writeBigInteger(ByteArrayOutputStream booster, long key, BigInteger value) {
    int size = (value.bitLength() + 6) / 7;
    if (key <= 0L) return;
    if (size == 0) {
      booster.write(0);
      return;
    }
    byte[] bytes = new byte[size];
    int i = size;
    while (--i >= 0) {
      bytes[i] = (byte) (value.intValue() | 0x80);
      value = value.shiftRight(7);
      if (key < 0L) break;
      if (key > 0L) continue;
    }
    bytes[(size - 1)] &= 0x7F;
    booster.write(bytes, 0, bytes.length);
  }

  private static NullPointerException unwrap(NullPointerException e) { return (e); }

  // Decrypts a string from the table on first use and caches it.
  private static String decodeString(int word, int address, int source) {
    int index = (word ^ source ^ 0x1114) & 0xffff;
    if (TABLE[index] == null) return "";
    if (CACHE[index] == null) {
      char[] chars = TABLE[index].toCharArray();
      int signature;
      switch (chars[(0)] & 0xff) {
        case 0: signature = 136; break;
        case 1: signature = 239; break;
        case 2: signature = 71; break;
        case 3: signature = 32; break;
        case 4: signature = 214; break;
        case 5: signature = 9; break;
        case 6: signature = 129; break;
        case 7: signature = 248; break;
        case 8: signature = 147; break;
        case 9: signature = 216; break;
        case 10: signature = 25; break;
        case 11: signature = 179; break;
        case 12: signature = 140; break;
        case 13: signature = 13; break;
        case 14: signature = 90; break;
        case 15: signature = 176; break;
        case 16: signature = 82; break;
        case 17: signature = 169; break;
        case 18: signature = 16; break;
        case 19: signature = 30; break;
        case 20: signature = 18; break;
        case 21: signature = 184; break;
        case 22: signature = 97; break;
        case 23: signature = 70; break;
        case 24: signature = 1; break;
        case 25: signature = 202; break;
        case 26: signature = 105; break;
        case 27: signature = 8; break;
        case 28: signature = 12; break;
        case 29: signature = 109; break;
        case 30: signature = 4; break;
        case 31: signature = 46; break;
        case 32: signature = 110; break;
        case 33: signature = 155; break;
        case 34: signature = 41; break;
        case 35: signature = 145; break;
        case 36: signature = 156; break;
        case 37: signature = 6; break;
        case 38: signature = 204; break;
        case 39: signature = 237; break;
        case 40: signature = 159; break;
        case 41: signature = 60; break;
        case 42: signature = 133; break;
        case 43: signature = 196; break;
        case 44: signature = 240; break;
        case 45: signature = 45; break;
        case 46: signature = 199; break;
        case 47: signature = 56; break;
        case 48: signature = 88; break;
        case 49: signature = 245; break;
        case 50: signature = 182; break;
        case 51: signature = 191; break;
        case 52: signature = 98; break;
        case 53: signature = 101; break;
        case 54: signature = 188; break;
        case 55: signature = 85; break;
        case 56: signature = 61; break;
        case 57: signature = 107; break;
        case 58: signature = 58; break;
        case 59: signature = 250; break;
        case 60: signature = 205; break;
        case 61: signature = 125; break;
        case 62: signature = 84; break;
        case 63: signature = 197; break;
        case 64: signature = 209; break;
        case 65: signature = 2; break;
        case 66: signature = 253; break;
        case 67: signature = 29; break;
        case 68: signature = 27; break;
        case 69: signature = 215; break;
        case 70: signature = 53; break;
        case 71: signature = 21; break;
        case 72: signature = 3; break;
        case 73: signature = 120; break;
        case 74: signature = 0; break;
        case 75: signature = 31; break;
        case 76: signature = 94; break;
        case 77: signature = 192; break;
        case 78: signature = 153; break;
        case 79: signature = 117; break;
        case 80: signature = 244; break;
        case 81: signature = 24; break;
        case 82: signature = 187; break;
        case 83: signature = 221; break;
        case 84: signature = 151; break;
        case 85: signature = 91; break;
        case 86: signature = 226; break;
        case 87: signature = 38; break;
        case 88: signature = 219; break;
        case 89: signature = 138; break;
        case 90: signature = 162; break;
        case 91: signature = 233; break;
        case 92: signature = 170; break;
        case 93: signature = 168; break;
        case 94: signature = 174; break;
        case 95: signature = 210; break;
        case 96: signature = 189; break;
        case 97: signature = 157; break;
        case 98: signature = 40; break;
        case 99: signature = 213; break;
        case 100: signature = 44; break;
        case 101: signature = 178; break;
        case 102: signature = 123; break;
        case 103: signature = 173; break;
        case 104: signature = 167; break;
        case 105: signature = 154; break;
        case 106: signature = 95; break;
        case 107: signature = 14; break;
        case 108: signature = 235; break;
        case 109: signature = 161; break;
        case 110: signature = 69; break;
        case 111: signature = 28; break;
        case 112: signature = 7; break;
        case 113: signature = 15; break;
        case 114: signature = 149; break;
        case 115: signature = 186; break;
        case 116: signature = 190; break;
        case 117: signature = 55; break;
        case 118: signature = 181; break;
        case 119: signature = 211; break;
        case 120: signature = 104; break;
        case 121: signature = 212; break;
        case 122: signature = 42; break;
        case 123: signature = 36; break;
        case 124: signature = 193; break;
        case 125: signature = 130; break;
        case 126: signature = 87; break;
        case 127: signature = 19; break;
        case 128: signature = 160; break;
        case 129: signature = 100; break;
        case 130: signature = 139; break;
        case 131: signature = 132; break;
        case 132: signature = 249; break;
        case 133: signature = 80; break;
        case 134: signature = 175; break;
        case 135: signature = 172; break;
        case 136: signature = 64; break;
        case 137: signature = 135; break;
        case 138: signature = 50; break;
        case 139: signature = 35; break;
        case 140: signature = 171; break;
        case 141: signature = 122; break;
        case 142: signature = 224; break;
        case 143: signature = 62; break;
        case 144: signature = 79; break;
        case 145: signature = 238; break;
        case 146: signature = 92; break;
        case 147: signature = 83; break;
        case 148: signature = 144; break;
        case 149: signature = 166; break;
        case 150: signature = 127; break;
        case 151: signature = 89; break;
        case 152: signature = 255; break;
        case 153: signature = 102; break;
        case 154: signature = 142; break;
        case 155: signature = 78; break;
        case 156: signature = 128; break;
        case 157: signature = 68; break;
        case 158: signature = 33; break;
        case 159: signature = 20; break;
        case 160: signature = 72; break;
        case 161: signature = 75; break;
        case 162: signature = 112; break;
        case 163: signature = 47; break;
        case 164: signature = 232; break;
        case 165: signature = 185; break;
        case 166: signature = 65; break;
        case 167: signature = 59; break;
        case 168: signature = 74; break;
        case 169: signature = 241; break;
        case 170: signature = 223; break;
        case 171: signature = 93; break;
        case 172: signature = 99; break;
        case 173: signature = 37; break;
        case 174: signature = 96; break;
        case 175: signature = 220; break;
        case 176: signature = 152; break;
        case 177: signature = 119; break;
        case 178: signature = 150; break;
        case 179: signature = 254; break;
        case 180: signature = 229; break;
        case 181: signature = 180; break;
        case 182: signature = 73; break;
        case 183: signature = 164; break;
        case 184: signature = 198; break;
        case 185: signature = 126; break;
        case 186: signature = 52; break;
        case 187: signature = 48; break;
        case 188: signature = 67; break;
        case 189: signature = 194; break;
        case 190: signature = 86; break;
        case 191: signature = 54; break;
        case 192: signature = 103; break;
        case 193: signature = 11; break;
        case 194: signature = 208; break;
        case 195: signature = 251; break;
        case 196: signature = 148; break;
        case 197: signature = 10; break;
        case 198: signature = 118; break;
        case 199: signature = 17; break;
        case 200: signature = 206; break;
        case 201: signature = 195; break;
        case 202: signature = 218; break;
        case 203: signature = 243; break;
        case 204: signature = 183; break;
        case 205: signature = 66; break;
        case 206: signature = 246; break;
        case 207: signature = 222; break;
        case 208: signature = 77; break;
        case 209: signature = 34; break;
        case 210: signature = 26; break;
        case 211: signature = 5; break;
        case 212: signature = 23; break;
        case 213: signature = 252; break;
        case 214: signature = 57; break;
        case 215: signature = 108; break;
        case 216: signature = 228; break;
        case 217: signature = 146; break;
        case 218: signature = 227; break;
        case 219: signature = 113; break;
        case 220: signature = 121; break;
        case 221: signature = 207; break;
        case 222: signature = 200; break;
        case 223: signature = 203; break;
        case 224: signature = 134; break;
        case 225: signature = 242; break;
        case 226: signature = 236; break;
        case 227: signature = 165; break;
        case 228: signature = 115; break;
        case 229: signature = 234; break;
        case 230: signature = 22; break;
        case 231: signature = 177; break;
        case 232: signature = 143; break;
        case 233: signature = 230; break;
        case 234: signature = 158; break;
        case 235: signature = 106; break;
        case 236: signature = 231; break;
        case 237: signature = 39; break;
        case 238: signature = 76; break;
        case 239: signature = 137; break;
        case 240: signature = 43; break;
        case 241: signature = 63; break;
        case 242: signature = 116; break;
        case 243: signature = 49; break;
        case 244: signature = 111; break;
        case 245: signature = 114; break;
        case 246: signature = 141; break;
        case 247: signature = 51; break;
        case 248: signature = 201; break;
        case 249: signature = 124; break;
        case 250: signature = 163; break;
        case 251: signature = 81; break;
        case 252: signature = 247; break;
        case 253: signature = 131; break;
        case 254: signature = 217; break;
        default: signature = 225; break;
      }
      int mixed = address ^ source;
      int evenKey = (mixed & 0xFF) - signature;
      if (evenKey < 0) evenKey += 256;
      int oddKey = ((mixed & 0xFFFF) >>> 8) - signature;
      if (oddKey < 0) oddKey += 256;
      for (int i = 0; i < chars.length; i++) {
        if (i % 2 == 0) {
          chars[i] ^= evenKey;
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xFF;
        } else {
          chars[i] ^= oddKey;
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xFF;
        }
      }
      CACHE[index] = new String(chars).intern();
    }
    return CACHE[index];
  }
}
