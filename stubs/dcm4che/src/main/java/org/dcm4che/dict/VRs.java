/*
 * Stand-in for dcm4che 1.x (not served by any registry): value representations (PS3.5 6.2) as
 * their two ASCII characters in one int (SQ = 0x5351), and the VR of each tag its callers use,
 * which implicit VR data and values put without a VR need.
 */
package org.dcm4che.dict;

import java.util.HashMap;
import java.util.Map;

public class VRs {
    public static final int NONE = 0;
    public static final int AE = 0x4145, AS = 0x4153, AT = 0x4154, CS = 0x4353, DA = 0x4441, DS = 0x4453,
            DT = 0x4454, FD = 0x4644, FL = 0x464C, IS = 0x4953, LO = 0x4C4F, LT = 0x4C54, OB = 0x4F42,
            OF = 0x4F46, OW = 0x4F57, PN = 0x504E, SH = 0x5348, SL = 0x534C, SQ = 0x5351, SS = 0x5353,
            ST = 0x5354, TM = 0x544D, UI = 0x5549, UL = 0x554C, UN = 0x554E, US = 0x5553, UT = 0x5554;

    /** tag (hex) and VR, one pair per attribute */
    private static final String DICTIONARY =
            "00000002UI 00000003UI 00000100US 00000110US 00000120US 00000600AE 00000700US 00000800US "
            + "00000900US 00000902LO 00001000UI 00001001UI 00001002US 00001008US 00001020US 00001021US 00001022US "
            + "00001023US 00001030AE 00001031US "
            + "00020001OB 00020002UI 00020003UI 00020010UI 00020012UI 00020013SH 00020016AE "
            + "00041130CS 00041200UL 00041202UL 00041212US 00041220SQ 00041400UL 00041410US 00041420UL "
            + "00041430CS 00041500CS 00041510UI 00041511UI 00041512UI "
            + "00080005CS 00080008CS 00080014UI 00080016UI 00080018UI 00080020DA 00080021DA 00080023DA "
            + "00080052CS 00080054AE 00080056CS 00080058UI 00081115SQ 00100021LO 00201208IS 0040A375SQ "
            + "00080030TM 00080031TM 00080033TM 00080050SH 00080060CS 00080064CS 00080070LO 00080080LO "
            + "00080081ST 00080090PN 00080092ST 00080094SH 00081010SH 00081030LO 0008103ELO 00081040LO "
            + "00081048PN 00081050PN 00081060PN 00081070PN 00081080LO 00081150UI 00081155UI 00081195UI "
            + "00081197US 00081198SQ 00081199SQ 00082111ST "
            + "00100010PN 00100020LO 00100030DA 00100032TM 00100040CS 00101000LO 00101001PN 00101010AS "
            + "00101020DS 00101030DS 00101090LO 00102160SH 00102180SH 001021B0LT 00104000LT "
            + "00180015CS 00181000LO 00181016LO 00181018LO 00181019LO 00181030LO "
            + "0020000DUI 0020000EUI 00200010SH 00200011IS 00200013IS 00200020CS 00200052UI 00200060CS "
            + "00200200UI 00204000LT "
            + "00280002US 00280004CS 00280006US 00280008IS 00280010US 00280011US 00280100US 00280101US "
            + "00280102US 00280103US "
            + "00400275SQ 0040A124UI 0040A730SQ 00880140UI 04000500SQ 04000510UI 04000520OB 04000550SQ "
            + "30060024UI 300600C2UI 7FE00010OW 00080070LO 00080100SH 00080102SH 00080103SH 00080104LO 0040A010CS "
            + "0040A040CS 0040A043SQ 0040A050CS 0040A160UT 0040E011UI 00081160IS";

    private static final Map<Integer, Integer> VR_OF_TAG = new HashMap<Integer, Integer>();
    static {
        for (String entry : DICTIONARY.split(" ")) {
            VR_OF_TAG.put((int) Long.parseLong(entry.substring(0, 8), 16), valueOf(entry.substring(8)));
        }
    }

    /** The VR the dictionary gives the tag: UL for group lengths, UN for a tag it does not hold. */
    public static int valueOf(int tag) {
        if ((tag & 0xFFFF) == 0) {
            return UL;
        }
        Integer vr = VR_OF_TAG.get(tag);
        return vr == null ? UN : vr;
    }

    public static int valueOf(String vr) {
        return (vr.charAt(0) << 8) | vr.charAt(1);
    }

    public static String toString(int vr) {
        return vr == NONE ? "NONE" : "" + (char) (vr >> 8) + (char) (vr & 0xFF);
    }

    /** VRs whose explicit VR header has a 4-byte length (PS3.5 7.1.2). */
    public static boolean isLengthField16Bit(int vr) {
        switch (vr) {
        case OB: case OW: case OF: case SQ: case UT: case UN:
        case 0x4F44: case 0x4F4C: case 0x4F56: case 0x5543: case 0x5552: case 0x5356: case 0x5556:
            return false; // also OD, OL, OV, UC, UR, SV, UV of later editions
        default:
            return true;
        }
    }

    /** VRs whose value is text, padded with a space (UI with a zero byte). */
    public static boolean isStringValue(int vr) {
        switch (vr) {
        case AE: case AS: case CS: case DA: case DS: case DT: case IS: case LO: case LT: case PN:
        case SH: case ST: case TM: case UI: case UT:
            return true;
        default:
            return false;
        }
    }
}
