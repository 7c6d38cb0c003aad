/*
 * Turns four key bytes into codes and fields. formatId packs them into a dashed decimal string,
 * hashString reduces text to a 12-bit value, and decodeFields runs the bytes through Mixer before
 * splitting the result into version, subversion, flags, product and stamp.
 */
package com.fenlerel.msdict.activation;

import com.fenlerel.MutableLong;

public class IdCodec {

  /**
   * Holds four bytes as shorts; each must be in 0..255, because formatId ORs them in without
   * masking.
   */
  public static class Key {
    short[] words = new short[4];
    public Key() { }
  }

  /** Formats the four key bytes as ten decimal digits with a dash in the middle. */
  public static String formatId(Key key) {
    int n = 4;
    long value = 0;
    for (int i = 0; i < n; ++i) {
      // Big-endian packing: the words {0x01,0x02,0x03,0x04} give 0x01020304, at most 4294967295,
      // which fits in ten digits.
      value = (value << 8) | key.words[i];
    }
    int mark = 5;
    int digits = 11;
    StringBuilder builder = new StringBuilder(digits);
    // Digits are appended lowest first, so the value 1 becomes "10000-00000", with the dash as the
    // sixth character.
    for (int i = digits - 1; i >= 0; --i) {
      if (i == mark) {
        builder.append('-');
      } else {
        builder.append((char)('0' + (value % 10)));
        value /= 10;
      }
    }
    return builder.toString();
  }

  public static short hashString(String extra) {
    if (extra == null) return 0;
    long hash = 0;
    for (int i = 0; i < extra.length(); ++i) {
      hash += (int)extra.charAt(i);
      // Every step is masked back to 32 bits so the long behaves like an unsigned int.
      hash = hash & 0xffffffffL;
      hash += (hash << 10) & 0xffffffffL;
      hash = hash & 0xffffffffL;
      hash = hash ^ (hash >> 6);
    }
    hash += (hash << 3) & 0xffffffffL;
    hash = hash ^ (hash >> 11);
    hash += (hash << 15) & 0xffffffffL;
    // Only the low 12 bits are kept, giving 0..4095, the same width as the stamp decodeFields
    // produces.
    return (short)(hash & 0xfff);
  }

  /**
   * Single-bit masks that match the four-bit flags field decodeFields extracts.
   */
  public static short FLAG_EIGHT = 0x0008;
  public static short FLAG_FOUR  = 0x0004;
  public static short FLAG_TWO   = 0x0002;
  public static short FLAG_ONE   = 0x0001;

  static class Mixer {
    public int word0;
    public int word1;
    public int word2;
    public int word3;

    public Mixer(short _word0, short _word1,
                 short _word2, short _word3) {
      word0 = _word0;
      word1 = _word1;
      word2 = _word2;
      word3 = _word3;
    }

    /**
     * Three rounds of shift-xor and add over the four words, each masked to 0..255 after it
     * changes; intermediate values such as word0 << 4 may exceed 255 before the mask.
     */
    public void mix() {
      this.word3 ^= this.word2 >> 2;
      this.word3 += this.word2;
      this.word3 += this.word0;
      this.word3 += this.word1;
      this.word3 &= 0xff;
      this.word2 ^= this.word1 >> 4;
      this.word2 += this.word1;
      this.word2 += this.word3;
      this.word2 += this.word0;
      this.word2 &= 0xff;
      this.word1 ^= this.word0 << 3;
      this.word1 += this.word0;
      this.word1 += this.word3;
      this.word1 += this.word2;
      this.word1 &= 0xff;
      this.word0 ^= this.word2 >> 1;
      this.word0 += this.word2;
      this.word0 += this.word3;
      this.word0 += this.word1;
      this.word0 &= 0xff;
      this.word3 ^= this.word2 >> 3;
      this.word3 += this.word2;
      this.word3 += this.word0;
      this.word3 += this.word1;
      this.word3 &= 0xff;
      this.word2 ^= this.word1 >> 2;
      this.word2 += this.word1;
      this.word2 += this.word3;
      this.word2 += this.word0;
      this.word2 &= 0xff;
      this.word1 ^= this.word0 << 4;
      this.word1 += this.word0;
      this.word1 += this.word3;
      this.word1 += this.word2;
      this.word1 &= 0xff;
      this.word0 ^= this.word2 >> 1;
      this.word0 += this.word2;
      this.word0 += this.word3;
      this.word0 += this.word1;
      this.word0 &= 0xff;
      this.word3 ^= this.word2 >> 2;
      this.word3 += this.word2;
      this.word3 += this.word0;
      this.word3 += this.word1;
      this.word3 &= 0xff;
      this.word2 ^= this.word1 >> 3;
      this.word2 += this.word1;
      this.word2 += this.word3;
      this.word2 += this.word0;
      this.word2 &= 0xff;
      this.word1 ^= this.word0 << 2;
      this.word1 += this.word0;
      this.word1 += this.word3;
      this.word1 += this.word2;
      this.word1 &= 0xff;
      this.word0 ^= this.word2 >> 3;
      this.word0 += this.word2;
      this.word0 += this.word3;
      this.word0 += this.word1;
      this.word0 &= 0xff;
    }
  }

  public static boolean decodeFields(Key key,
                       MutableLong version, MutableLong subv, MutableLong flags,
                       MutableLong product, MutableLong stamp) {
    Mixer mixer = new Mixer(key.words[0], key.words[1], key.words[2], key.words[3]);
    mixer.mix();
    short version_    = (short)mixer.word0;
    short subv_cflags = (short)mixer.word1;
    short prod_stamp0 = (short)mixer.word2;
    short stamp1      = (short)mixer.word3;
    version.value = version_;
    // Bit 7 of word1 is discarded, so subversion is 0..7.
    subv.value    = (subv_cflags >> 4)       & 0x7;
    flags.value   = subv_cflags              & 0xf;
    product.value = prod_stamp0 >> 4;
    // For word2 0xA5 and word3 0x3C, product is 10 and the stamp is 0x53C, which is 1340.
    stamp.value   = ((prod_stamp0 & 0xf) << 8) | stamp1;
    return true;
  }
}
