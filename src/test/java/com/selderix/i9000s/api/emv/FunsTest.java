/*
 * Pins down the Funs string helpers: TLV lookup over hex text, splitting track 2 into card number
 * and expiry, and fitting values to the width of a template. Each test gives inputs and expected
 * outputs directly, with no device files.
 */
package com.selderix.i9000s.api.emv;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The TLV, track 2 and field rules the kernel API and its tokens rest on. */
public class FunsTest {

    @Test
    public void tlvFindWalksTagsAndLengths() {
        // 129 copies of "AB" make 129 bytes in hex, too long for a one-byte length, so its entry
        // uses 81 then 81.
        String value129 = new String(new char[129]).replace("\0", "AB");
        String tlv = "5A02" + "9F1A" + "9F1A020484" + "9F0A8181" + value129 + "DF81290430F0F000" + "8A023030";
        // Lookup steps from entry to entry rather than searching the text. 9F1A first appears as
        // the value of 5A, so asking for 5A returns it, and asking for 9F1A skips it to the real
        // entry with value 0484.
        assertEquals("9F1A", Funs.TLV_Find("5A", tlv));
        assertEquals("0484", Funs.TLV_Find("9F1A", tlv));
        assertEquals(value129, Funs.TLV_Find("9F0A", tlv));
        // A lower-case tag still matches, and DF8129 is a three-byte tag.
        assertEquals("30F0F000", Funs.TLV_Find("df8129", tlv));
        assertEquals("3030", Funs.TLV_Find("8A", tlv));
        assertEquals("", Funs.TLV_Find("9F02", tlv));
        // 8A claims 5 bytes but only one follows, so the result is empty rather than partial.
        assertEquals("", Funs.TLV_Find("8A", "8A0530"));
        // Hex 3030 is two ASCII '0' characters.
        assertEquals("00", Funs.convertHexToString("3030"));
    }

    @Test
    public void track2GivesCardNumberAndExpiry() {
        // The card number ends at the separator, D or =, and the expiry is the next four digits.
        assertEquals("4761739001010119", Funs.GetCardNoFromTrack2("4761739001010119D25122011143804400000F"));
        assertEquals("2512", Funs.GetExpDateFromTrack2("4761739001010119D25122011143804400000F"));
        assertEquals("5413330089020011", Funs.GetCardNoFromTrack2("5413330089020011=2812201"));
        assertEquals("2812", Funs.GetExpDateFromTrack2("5413330089020011=2812201"));
        // With no separator, the trailing F is dropped and no expiry is found.
        assertEquals("541333008902001", Funs.GetCardNoFromTrack2("541333008902001F"));
        assertEquals("", Funs.GetExpDateFromTrack2("541333008902001F"));
    }

    @Test
    public void fieldsKeepTheirTemplatesWidth() {
        // "PS000123" is 8 characters, so 7 template zeros fill the left up to 15.
        assertEquals("0000000PS000123", Funs.FormatvalueByLeft("PS000123", "000000000000000"));
        // An overlong value keeps its rightmost characters: 123456 into width 5 gives 23456.
        assertEquals("23456", Funs.FormatvalueByLeft("123456", "00000"));
        assertEquals("00000", Funs.FormatvalueByLeft("", "00000"));
        // The value goes first and the template fills the rest: 9 characters plus 3 F's make 12.
        assertEquals("4761D2512FFF", Funs.FormatWithvalueR("4761D2512", "FFFFFFFFFFFF"));
        // Only the first 2 bytes are converted; the third is ignored.
        assertEquals("A1B2", Funs.bytes2HexString(new byte[]{(byte) 0xA1, (byte) 0xB2, 3}, 2));
    }
}
