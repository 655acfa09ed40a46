/*
 * Declares shared constant tables in an abstract holder with no methods: int arrays of hexadecimal
 * codes, followed by int constants whose values lie between 0 and 73. Each array is built once by
 * its static initializer when the class is initialized, and every reader then shares that one
 * array object. The int constants are compile-time constants, so they need no initialization at
 * run time. Nothing in the class ties an int constant to a particular array. Many arrays repeat
 * the same codes, sometimes as long runs, yet each literal stands alone, so editing one field
 * never changes another.
 */
package app.res;

/**
 * Attribute Ids
 *
 */
public abstract class AttributeIds {
    /**
     * Holds 29 codes, so valid indexes run 0 to 28, and index 29 or above throws
     * ArrayIndexOutOfBoundsException. The codes are written in ascending order, from 0x7F040053 up
     * to 0x7F040548. final fixes only the field's reference, not the elements, so a write into an
     * element is seen by every reader of a.
     */
    public static final int[]  a  = { 0x7F040053, 0x7F04005A, 0x7F04005B, 0x7F04017F, 0x7F040180, 0x7F040181, 0x7F040182, 0x7F040183, 0x7F040184, 0x7F0401AE, 0x7F0401CC, 0x7F0401CD, 0x7F0401F3, 0x7F04027E, 0x7F040286, 0x7F04028C, 0x7F04028D, 0x7F040291, 0x7F0402A4, 0x7F0402BD, 0x7F04033C, 0x7F0403C2, 0x7F040402, 0x7F040415, 0x7F040416, 0x7F04049D, 0x7F0404A1, 0x7F04053A, 0x7F040548 };
    /**
     * One element, 0x10100B3, the same code that opens V1, P2 and Y4. Each of those fields still
     * holds its own array object, so comparing any two of them with == gives false.
     */
    public static final int[]  b  = { 0x10100B3 };
    /**
     * Single code 0x101013F, which is also K0's first entry and appears inside Q1, R1, T1, f9 and
     * F7.
     */
    public static final int[]  c  = { 0x101013F };
    /**
     * Empty array with length 0: a loop over it runs zero times, and any indexed read such as d[0]
     * throws ArrayIndexOutOfBoundsException.
     */
    public static final int[]  d  = {  };
    /**
     * Six codes. Every one except 0x7F0400FF also occurs in a, in the same relative order, but
     * spread out, so e is neither a prefix nor a contiguous slice of a.
     */
    public static final int[]  e  = { 0x7F040053, 0x7F04005A, 0x7F0400FF, 0x7F04027E, 0x7F0404A1, 0x7F040548 };
    public static final int[]  f  = { 0x7F040214, 0x7F0402AB };
    /**
     * Eight codes, with the one code below 0x7F040000, 0x10100F2, at index 0. That same code also
     * appears in J6 and m9.
     */
    public static final int[]  g  = { 0x10100F2, 0x7F0400A9, 0x7F0400AC, 0x7F040331, 0x7F040332, 0x7F0403BD, 0x7F04045E, 0x7F040466 };
    /**
     * Six codes identical in value and order to E6. They are separate array objects, so
     * java.util.Arrays.equals(h, E6) is true while h == E6 is false, and an element write to one
     * does not reach the other.
     */
    public static final int[]  h  = { 0x101011C, 0x1010194, 0x1010195, 0x1010196, 0x101030C, 0x101030D };
    /**
     * i and j both contain 0x1010199, which is also F6's only element. It sits at index 1 in i and
     * index 0 in j, so the same code can have different positions in different arrays.
     */
    public static final int[]  i  = { 0x10100D0, 0x1010199 };
    public static final int[]  j  = { 0x1010199, 0x1010449, 0x101044A, 0x101044B };
    /**
     * Nine codes: three below 0x7F040000 at indexes 0 to 2, then six above. 0x7F0401F3 at index 3
     * is also Y1's single entry and appears in a, i0, Z1, d2, h3, W4, Y4, V5 and r6.
     */
    public static final int[]  k  = { 0x10100D4, 0x101048F, 0x1010540, 0x7F0401F3, 0x7F040215, 0x7F040326, 0x7F040327, 0x7F040328, 0x7F040493 };
    public static final int[]  u  = { 0x7F04048A, 0x7F04048B, 0x7F04048F, 0x7F040490 };
    public static final int[]  v  = { 0x7F040322, 0x7F040323, 0x7F040324 };
    /**
     * Second empty array. It is a distinct object from d, so d == z is false even though both have
     * length 0.
     */
    public static final int[]  z  = {  };
    /**
     * A and B each hold four codes, with one code below 0x7F040000 first. B's first code,
     * 0x1010142, also appears in H6.
     */
    public static final int[]  A  = { 0x1010119, 0x7F04047D, 0x7F040537, 0x7F040538 };
    public static final int[]  B  = { 0x1010142, 0x7F040531, 0x7F040532, 0x7F040533 };
    /**
     * Seven codes, all below 0x7F040000. 0x1010034 at index 0 also opens D, O0, V5, W5, a9, f9 and
     * B4.
     */
    public static final int[]  C  = { 0x1010034, 0x101016D, 0x101016E, 0x101016F, 0x1010170, 0x1010392, 0x1010393 };
    /**
     * 22 codes, indexes 0 to 21. Its last four codes, 0x7F04025B, 0x7F040264, 0x7F0404D4 and
     * 0x7F04050B, are also the last four of p7. The two literals are independent, so changing one
     * leaves the other as it was.
     */
    public static final int[]  D  = { 0x1010034, 0x7F04004C, 0x7F04004D, 0x7F04004E, 0x7F04004F, 0x7F040050, 0x7F0401DD, 0x7F0401DE, 0x7F0401DF, 0x7F0401E0, 0x7F0401E2, 0x7F0401E3, 0x7F0401E4, 0x7F0401E5, 0x7F0401F7, 0x7F040237, 0x7F04025B, 0x7F040264, 0x7F0402DA, 0x7F04032A, 0x7F0404D4, 0x7F04050B };
    /**
     * 127 codes, indexes 0 to 126, with only the first two below 0x7F040000. Long runs of
     * consecutive codes are broken by skipped values, so an index cannot be found by subtraction.
     * For example, 0x7F040004 is at index 2, but 0x7F040012 is at index 15 rather than 2 + 14 =
     * 16, because 0x7F040011 is left out.
     */
    public static final int[]  E  = { 0x1010057, 0x10100AE, 0x7F040004, 0x7F040005, 0x7F040006, 0x7F040007, 0x7F040008, 0x7F040009, 0x7F04000A, 0x7F04000B, 0x7F04000C, 0x7F04000D, 0x7F04000E, 0x7F04000F, 0x7F040010, 0x7F040012, 0x7F040013, 0x7F040014, 0x7F040015, 0x7F040016, 0x7F040017, 0x7F040018, 0x7F040019, 0x7F04001A, 0x7F04001B, 0x7F04001C, 0x7F04001D, 0x7F04001E, 0x7F04001F, 0x7F040020, 0x7F040021, 0x7F040022, 0x7F040023, 0x7F040024, 0x7F04002A, 0x7F04002E, 0x7F04002F, 0x7F040030, 0x7F040031, 0x7F04004A, 0x7F04008E, 0x7F0400A1, 0x7F0400A2, 0x7F0400A3, 0x7F0400A4, 0x7F0400A5, 0x7F0400AD, 0x7F0400AE, 0x7F0400CA, 0x7F0400D5, 0x7F04010C, 0x7F04010D, 0x7F04011A, 0x7F04011C, 0x7F04011D, 0x7F04011E, 0x7F04012A, 0x7F040150, 0x7F040152, 0x7F040169, 0x7F04018E, 0x7F0401C3, 0x7F0401C8, 0x7F0401C9, 0x7F0401CF, 0x7F0401D4, 0x7F0401EA, 0x7F0401EB, 0x7F0401EF, 0x7F0401F0, 0x7F0401F2, 0x7F04028C, 0x7F04029E, 0x7F04032D, 0x7F04032E, 0x7F04032F, 0x7F040330, 0x7F040333, 0x7F040334, 0x7F040335, 0x7F040336, 0x7F040337, 0x7F040338, 0x7F040339, 0x7F04033A, 0x7F04033B, 0x7F0403E2, 0x7F0403E3, 0x7F0403E4, 0x7F040401, 0x7F040403, 0x7F04041D, 0x7F04041F, 0x7F040420, 0x7F040421, 0x7F04043B, 0x7F040440, 0x7F040442, 0x7F040443, 0x7F040471, 0x7F040472, 0x7F0404AE, 0x7F0404EB, 0x7F0404ED, 0x7F0404EE, 0x7F0404EF, 0x7F0404F1, 0x7F0404F2, 0x7F0404F3, 0x7F0404F4, 0x7F0404FF, 0x7F040500, 0x7F04054B, 0x7F04054C, 0x7F04054E, 0x7F04054F, 0x7F040578, 0x7F040587, 0x7F040588, 0x7F040589, 0x7F04058A, 0x7F04058B, 0x7F04058C, 0x7F04058D, 0x7F04058E, 0x7F04058F, 0x7F040590 };
    /**
     * 27 codes, none of them below 0x7F040000. The longest consecutive run is 0x7F04006F through
     * 0x7F040079, eleven codes at indexes 7 to 17.
     */
    public static final int[]  F  = { 0x7F040048, 0x7F040054, 0x7F040069, 0x7F04006A, 0x7F04006B, 0x7F04006C, 0x7F04006D, 0x7F04006F, 0x7F040070, 0x7F040071, 0x7F040072, 0x7F040073, 0x7F040074, 0x7F040075, 0x7F040076, 0x7F040077, 0x7F040078, 0x7F040079, 0x7F04028E, 0x7F04028F, 0x7F0402D9, 0x7F040376, 0x7F04037A, 0x7F0403CB, 0x7F0403CD, 0x7F040576, 0x7F040577 };
    public static final int[]  h0 = { 0x1010139, 0x7F040283, 0x7F0402A5, 0x7F0402AA, 0x7F040385, 0x7F040455, 0x7F040457, 0x7F040557, 0x7F04055A, 0x7F040561 };
    public static final int[]  i0 = { 0x7F04002C, 0x7F04005C, 0x7F0401F3, 0x7F040227, 0x7F040228, 0x7F040229, 0x7F04022A, 0x7F04022B, 0x7F04022C, 0x7F04022D, 0x7F040287, 0x7F04037F, 0x7F0403C1, 0x7F0403DA, 0x7F0403DC, 0x7F0403DD, 0x7F04042B };
    /**
     * Five codes. The last two, 0x7F040447 and 0x7F04044F, make up the whole of t4, and they also
     * appear together in k0, O0, d2, h3, c4, X4, Y4, i6, j6, r6 and F7.
     */
    public static final int[]  j0 = { 0x1010140, 0x7F040175, 0x7F0402B7, 0x7F040447, 0x7F04044F };
    /**
     * The first five codes, 0x101011F, 0x1010120, 0x1010440, 0x7F04005C and 0x7F040080, match j6's
     * first five exactly. From index 5 on, the two arrays differ.
     */
    public static final int[]  k0 = { 0x101011F, 0x1010120, 0x1010440, 0x7F04005C, 0x7F040080, 0x7F040081, 0x7F040082, 0x7F040083, 0x7F040084, 0x7F040086, 0x7F040087, 0x7F040088, 0x7F040089, 0x7F04026C, 0x7F040341, 0x7F040342, 0x7F040343, 0x7F0403DA, 0x7F0403DC, 0x7F0403DD, 0x7F0403E1, 0x7F040447, 0x7F04044F, 0x7F040454 };
    public static final int[]  I0 = { 0x7F040035 };
    public static final int[]  J0 = { 0x7F04041C, 0x7F040452 };
    /**
     * 13 codes. It holds five of i6's seven consecutive codes from 0x7F040185 to 0x7F04018B, but
     * not 0x7F040187 or 0x7F04018A, so K0 and i6 place those shared codes at different offsets.
     */
    public static final int[]  K0 = { 0x101013F, 0x1010140, 0x7F0400B1, 0x7F0400B2, 0x7F0400B3, 0x7F0400B5, 0x7F0400B6, 0x7F0400B7, 0x7F040185, 0x7F040186, 0x7F040188, 0x7F040189, 0x7F04018B };
    /**
     * Eleven consecutive codes, 0x7F0400B9 through 0x7F0400C3. Here, and only for an unbroken run
     * like this, the index equals the code minus 0x7F0400B9; for example, 0x7F0400BE is at index
     * 5.
     */
    public static final int[]  L0 = { 0x7F0400B9, 0x7F0400BA, 0x7F0400BB, 0x7F0400BC, 0x7F0400BD, 0x7F0400BE, 0x7F0400BF, 0x7F0400C0, 0x7F0400C1, 0x7F0400C2, 0x7F0400C3 };
    public static final int[]  N0 = { 0x1010108, 0x7F0400C7, 0x7F0400C8, 0x7F0400C9 };
    /**
     * 42 codes, indexes 0 to 41. The first seven are below 0x7F040000, and the rest include the
     * run 0x7F0400F8 to 0x7F0400FE at indexes 25 to 31.
     */
    public static final int[]  O0 = { 0x1010034, 0x1010095, 0x1010098, 0x10100AB, 0x101011F, 0x101014F, 0x10101E5, 0x7F0400CD, 0x7F0400CE, 0x7F0400D2, 0x7F0400D3, 0x7F0400D6, 0x7F0400D7, 0x7F0400D8, 0x7F0400DA, 0x7F0400DB, 0x7F0400DC, 0x7F0400DD, 0x7F0400DE, 0x7F0400DF, 0x7F0400E0, 0x7F0400E5, 0x7F0400E6, 0x7F0400E7, 0x7F0400E9, 0x7F0400F8, 0x7F0400F9, 0x7F0400FA, 0x7F0400FB, 0x7F0400FC, 0x7F0400FD, 0x7F0400FE, 0x7F040205, 0x7F040284, 0x7F040292, 0x7F040297, 0x7F04042E, 0x7F040447, 0x7F04044F, 0x7F04045A, 0x7F040501, 0x7F040518 };
    /**
     * Shares 0x7F040444 and 0x7F040469 with C3, at indexes 4 and 6 here and at 2 and 3 in C3.
     */
    public static final int[]  D1 = { 0x7F0400CC, 0x7F0400E1, 0x7F0400E2, 0x7F0400E3, 0x7F040444, 0x7F040467, 0x7F040469 };
    public static final int[]  E1 = { 0x7F0402A6, 0x7F0402A8, 0x7F0402A9 };
    public static final int[]  F1 = { 0x7F0400F4, 0x7F0400F7 };
    /**
     * 0x7F040360 at index 1 is also L5's only element.
     */
    public static final int[]  I1 = { 0x7F0400F5, 0x7F040360, 0x7F040445 };
    public static final int[]  M1 = { 0x7F040103, 0x7F040104, 0x7F040105, 0x7F04018C, 0x7F040217, 0x7F040218, 0x7F040219, 0x7F04021A, 0x7F04021B, 0x7F04021C, 0x7F04021D, 0x7F04021E, 0x7F040226, 0x7F040266, 0x7F040379, 0x7F040435, 0x7F040437, 0x7F040494, 0x7F04053A, 0x7F04053C, 0x7F04053D, 0x7F040544, 0x7F040547, 0x7F04054A };
    public static final int[]  N1 = { 0x7F0402E4, 0x7F0402E5 };
    /**
     * 0x10101A5 at index 0 is also F2's first code and V4's third.
     */
    public static final int[]  O1 = { 0x10101A5, 0x101031F, 0x1010647, 0x7F040036, 0x7F0402D5 };
    /**
     * Shares 0x1010107, 0x7F0400A6 and 0x7F0400AF with d4. 0x7F0400B0 appears only here of the
     * two.
     */
    public static final int[]  P1 = { 0x1010107, 0x7F0400A6, 0x7F0400AF, 0x7F0400B0 };
    /**
     * 124 codes, indexes 0 to 123. Q1, R1, T1 and N2 repeat a long stretch of codes from
     * 0x7F0402E6 toward 0x7F040325, but the stretches are not the same. Q1 and R1 include both
     * 0x7F0402F8 and 0x7F04030F, T1 has neither, and N2 lacks 0x7F040308. As a result, one code
     * can sit at different indexes across the four arrays.
     */
    public static final int[]  Q1 = { 0x10100C4, 0x10100D0, 0x10100DC, 0x10100F4, 0x10100F5, 0x10100F7, 0x10100F8, 0x10100F9, 0x10100FA, 0x101011F, 0x1010120, 0x101013F, 0x1010140, 0x101031F, 0x1010320, 0x1010321, 0x1010322, 0x1010323, 0x1010324, 0x1010325, 0x1010326, 0x1010327, 0x1010328, 0x10103B5, 0x10103B6, 0x10103FA, 0x1010440, 0x7F04003A, 0x7F04003D, 0x7F04007B, 0x7F04007C, 0x7F04007D, 0x7F0400C5, 0x7F04017A, 0x7F04017B, 0x7F0401DC, 0x7F040247, 0x7F040248, 0x7F040249, 0x7F04024A, 0x7F04024B, 0x7F04024C, 0x7F04024D, 0x7F04024E, 0x7F04024F, 0x7F040250, 0x7F040251, 0x7F040252, 0x7F040253, 0x7F040255, 0x7F040256, 0x7F040257, 0x7F040258, 0x7F040259, 0x7F04027A, 0x7F0402E6, 0x7F0402E7, 0x7F0402E8, 0x7F0402E9, 0x7F0402EA, 0x7F0402EB, 0x7F0402EC, 0x7F0402ED, 0x7F0402EE, 0x7F0402EF, 0x7F0402F0, 0x7F0402F1, 0x7F0402F2, 0x7F0402F3, 0x7F0402F4, 0x7F0402F5, 0x7F0402F6, 0x7F0402F7, 0x7F0402F8, 0x7F0402F9, 0x7F0402FA, 0x7F0402FB, 0x7F0402FC, 0x7F0402FD, 0x7F0402FE, 0x7F0402FF, 0x7F040300, 0x7F040301, 0x7F040302, 0x7F040303, 0x7F040304, 0x7F040305, 0x7F040306, 0x7F040307, 0x7F040308, 0x7F040309, 0x7F04030A, 0x7F04030B, 0x7F04030C, 0x7F04030D, 0x7F04030E, 0x7F04030F, 0x7F040310, 0x7F040311, 0x7F040312, 0x7F040313, 0x7F040315, 0x7F040316, 0x7F040317, 0x7F040318, 0x7F040319, 0x7F04031A, 0x7F04031B, 0x7F04031C, 0x7F04031D, 0x7F040320, 0x7F040325, 0x7F0403B7, 0x7F0403B8, 0x7F0403EB, 0x7F0403F4, 0x7F0403FA, 0x7F040417, 0x7F040418, 0x7F040419, 0x7F040564, 0x7F040566, 0x7F040568, 0x7F04057D };
    /**
     * Of the four arrays that share the long 0x7F0402E6 stretch, only R1 holds 0x7F040321, placed
     * between 0x7F040320 and 0x7F040325.
     */
    public static final int[]  R1 = { 0x10100C4, 0x10100D5, 0x10100D6, 0x10100D7, 0x10100D8, 0x10100D9, 0x10100DC, 0x10100F4, 0x10100F5, 0x10100F6, 0x10100F7, 0x10100F8, 0x10100F9, 0x10100FA, 0x101011F, 0x1010120, 0x101013F, 0x1010140, 0x10103B3, 0x10103B4, 0x10103B5, 0x10103B6, 0x1010440, 0x101053B, 0x101053C, 0x7F04007B, 0x7F04007C, 0x7F04007D, 0x7F0400C5, 0x7F0400EC, 0x7F0400ED, 0x7F0400EE, 0x7F0400EF, 0x7F0400F0, 0x7F040177, 0x7F04017A, 0x7F04017B, 0x7F040247, 0x7F040248, 0x7F040249, 0x7F04024A, 0x7F04024B, 0x7F04024C, 0x7F04024D, 0x7F04024E, 0x7F04024F, 0x7F040250, 0x7F040251, 0x7F040252, 0x7F040253, 0x7F040255, 0x7F040256, 0x7F040257, 0x7F040258, 0x7F040259, 0x7F04027A, 0x7F0402DE, 0x7F0402E6, 0x7F0402E7, 0x7F0402E8, 0x7F0402E9, 0x7F0402EA, 0x7F0402EB, 0x7F0402EC, 0x7F0402ED, 0x7F0402EE, 0x7F0402EF, 0x7F0402F0, 0x7F0402F1, 0x7F0402F2, 0x7F0402F3, 0x7F0402F4, 0x7F0402F5, 0x7F0402F6, 0x7F0402F7, 0x7F0402F8, 0x7F0402F9, 0x7F0402FA, 0x7F0402FB, 0x7F0402FC, 0x7F0402FD, 0x7F0402FE, 0x7F0402FF, 0x7F040300, 0x7F040301, 0x7F040302, 0x7F040303, 0x7F040304, 0x7F040305, 0x7F040306, 0x7F040307, 0x7F040308, 0x7F040309, 0x7F04030A, 0x7F04030B, 0x7F04030C, 0x7F04030D, 0x7F04030E, 0x7F04030F, 0x7F040310, 0x7F040311, 0x7F040312, 0x7F040313, 0x7F040315, 0x7F040316, 0x7F040317, 0x7F040318, 0x7F040319, 0x7F04031A, 0x7F04031B, 0x7F04031C, 0x7F04031D, 0x7F040320, 0x7F040321, 0x7F040325 };
    public static final int[]  S1 = { 0x7F04017D, 0x7F0403F9 };
    /**
     * Its first 13 codes match Q1's first 13. T1 then inserts 0x10101B5 and 0x10101B6, which
     * pushes later shared codes two places further along. For example, 0x101031F is at index 13 in
     * Q1 but at index 15 here.
     */
    public static final int[]  T1 = { 0x10100C4, 0x10100D0, 0x10100DC, 0x10100F4, 0x10100F5, 0x10100F7, 0x10100F8, 0x10100F9, 0x10100FA, 0x101011F, 0x1010120, 0x101013F, 0x1010140, 0x10101B5, 0x10101B6, 0x101031F, 0x1010320, 0x1010321, 0x1010322, 0x1010323, 0x1010324, 0x1010325, 0x1010326, 0x1010327, 0x1010328, 0x10103B5, 0x10103B6, 0x10103FA, 0x1010440, 0x7F04003A, 0x7F04003D, 0x7F04007B, 0x7F04007C, 0x7F04007D, 0x7F0400C5, 0x7F040176, 0x7F04017A, 0x7F04017B, 0x7F0401C1, 0x7F0401DC, 0x7F040247, 0x7F040248, 0x7F040249, 0x7F04024A, 0x7F04024B, 0x7F04024C, 0x7F04024D, 0x7F04024E, 0x7F04024F, 0x7F040250, 0x7F040251, 0x7F040252, 0x7F040253, 0x7F040255, 0x7F040256, 0x7F040257, 0x7F040258, 0x7F040259, 0x7F04027A, 0x7F0402E6, 0x7F0402E7, 0x7F0402E8, 0x7F0402E9, 0x7F0402EA, 0x7F0402EB, 0x7F0402EC, 0x7F0402ED, 0x7F0402EE, 0x7F0402EF, 0x7F0402F0, 0x7F0402F1, 0x7F0402F2, 0x7F0402F3, 0x7F0402F4, 0x7F0402F5, 0x7F0402F6, 0x7F0402F7, 0x7F0402F9, 0x7F0402FA, 0x7F0402FB, 0x7F0402FC, 0x7F0402FD, 0x7F0402FE, 0x7F0402FF, 0x7F040300, 0x7F040301, 0x7F040302, 0x7F040303, 0x7F040304, 0x7F040305, 0x7F040306, 0x7F040307, 0x7F040308, 0x7F040309, 0x7F04030A, 0x7F04030B, 0x7F04030C, 0x7F04030D, 0x7F04030E, 0x7F040310, 0x7F040311, 0x7F040312, 0x7F040313, 0x7F040315, 0x7F040316, 0x7F040317, 0x7F040318, 0x7F040319, 0x7F04031A, 0x7F04031B, 0x7F04031C, 0x7F04031D, 0x7F040320, 0x7F040325, 0x7F0403B7, 0x7F0403B8, 0x7F0403EB, 0x7F0403F4, 0x7F0403FA, 0x7F040419, 0x7F040488, 0x7F040566, 0x7F040568 };
    public static final int[]  U1 = { 0x7F0402D4, 0x7F040492 };
    /**
     * Seven codes. 0x7F040314, 0x7F04031E and 0x7F04031F fall inside the stretch shared by Q1, R1,
     * T1 and N2, yet none of those four arrays contains them.
     */
    public static final int[]  V1 = { 0x10100B3, 0x7F0402E1, 0x7F0402E2, 0x7F0402E3, 0x7F040314, 0x7F04031E, 0x7F04031F };
    /**
     * Eleven codes. The run 0x7F0401A8 to 0x7F0401B1 skips 0x7F0401AE, and a holds that code.
     */
    public static final int[]  W1 = { 0x7F040047, 0x7F0401A8, 0x7F0401A9, 0x7F0401AA, 0x7F0401AB, 0x7F0401AC, 0x7F0401AD, 0x7F0401AF, 0x7F0401B0, 0x7F0401B1, 0x7F040381 };
    public static final int[]  X1 = { 0x7F040043, 0x7F040044, 0x7F04007A, 0x7F04010B, 0x7F0401E1, 0x7F04026B, 0x7F040470, 0x7F04051E };
    /**
     * A one-element array: Y1.length is 1 and the only valid index is 0.
     */
    public static final int[]  Y1 = { 0x7F0401F3 };
    public static final int[]  Z1 = { 0x7F040102, 0x7F0401F3, 0x7F04021F, 0x7F040220, 0x7F040284, 0x7F04045A, 0x7F04045F };
    public static final int[]  a2 = { 0x7F04007E, 0x7F04007F };
    public static final int[]  d2 = { 0x101000E, 0x7F04005C, 0x7F04005D, 0x7F04008D, 0x7F0401F3, 0x7F040205, 0x7F04022E, 0x7F04022F, 0x7F040284, 0x7F040290, 0x7F040378, 0x7F040413, 0x7F04042E, 0x7F040447, 0x7F04044F, 0x7F04045A, 0x7F040571 };
    /**
     * Holds only a2's first code, 0x7F04007E. It is built as its own array, so it shares no
     * storage with a2.
     */
    public static final int[]  t2 = { 0x7F04007E };
    public static final int[]  v2 = { 0x7F0402C8, 0x7F04032B };
    public static final int[]  w2 = { 0x7F04025C, 0x7F04025D, 0x7F04025E, 0x7F04025F, 0x7F040260, 0x7F040261, 0x7F040262 };
    /**
     * Ten codes, with 0x7F040263 to 0x7F040265 at indexes 6 to 8, just after the values that w2
     * covers with its seven consecutive codes 0x7F04025C to 0x7F040262.
     */
    public static final int[]  x2 = { 0x1010532, 0x1010533, 0x101053F, 0x101056F, 0x1010570, 0x7F04025A, 0x7F040263, 0x7F040264, 0x7F040265, 0x7F04056D };
    public static final int[]  y2 = { 0x1010109, 0x1010200, 0x7F040268 };
    public static final int[]  C2 = { 0x1010003, 0x10100D0, 0x10100D1 };
    /**
     * Equals C2 with the middle code 0x10100D0 taken out, so 0x10100D1 moves from index 2 in C2 to
     * index 1 here.
     */
    public static final int[]  D2 = { 0x1010003, 0x10100D1 };
    /**
     * Twelve codes, all below 0x7F040000.
     */
    public static final int[]  E2 = { 0x101019D, 0x101019E, 0x10101A1, 0x10101A2, 0x10101A3, 0x10101A4, 0x1010201, 0x101020B, 0x1010510, 0x1010511, 0x1010512, 0x1010513 };
    public static final int[]  F2 = { 0x10101A5, 0x1010514 };
    public static final int[]  G2 = { 0x7F040038, 0x7F04008A, 0x7F0400A0, 0x7F04018D, 0x7F0401A3, 0x7F04029F, 0x7F0402A0, 0x7F0402A1, 0x7F0402A2, 0x7F0403D8, 0x7F040430, 0x7F040431, 0x7F040433, 0x7F04057F };
    /**
     * Every code here except 0x7F0403DF also appears in k0, in the same order.
     */
    public static final int[]  H2 = { 0x7F040341, 0x7F040342, 0x7F040343, 0x7F0403DA, 0x7F0403DC, 0x7F0403DD, 0x7F0403DF, 0x7F0403E1 };
    public static final int[]  I2 = { 0x101031F, 0x1010320, 0x1010321, 0x1010322, 0x1010323, 0x1010324, 0x1010325, 0x1010326, 0x1010327, 0x1010328, 0x10103FA, 0x1010440, 0x7F0401A7, 0x7F04026A, 0x7F0403B7, 0x7F0403B9, 0x7F040564, 0x7F040566, 0x7F040568 };
    /**
     * J2 and L2 each hold 21 codes and agree on the first 16. J2 ends with 0x7F040581 to
     * 0x7F040585, while L2 ends with 0x7F040580 to 0x7F040584. So 0x7F040581 is at index 16 in J2
     * but at index 17 in L2.
     */
    public static final int[]  J2 = { 0x101031F, 0x1010322, 0x1010323, 0x1010324, 0x1010325, 0x1010326, 0x1010327, 0x1010328, 0x10103FA, 0x1010440, 0x7F0401A7, 0x7F04026A, 0x7F0403B7, 0x7F0403B9, 0x7F040566, 0x7F040568, 0x7F040581, 0x7F040582, 0x7F040583, 0x7F040584, 0x7F040585 };
    public static final int[]  K2 = { 0x7F0401A7, 0x7F0401DC, 0x7F04026A, 0x7F0402D2, 0x7F0403B9, 0x7F0403EB, 0x7F0403EE, 0x7F0403EF, 0x7F0403F0, 0x7F0403F1, 0x7F04046A, 0x7F040566 };
    public static final int[]  L2 = { 0x101031F, 0x1010322, 0x1010323, 0x1010324, 0x1010325, 0x1010326, 0x1010327, 0x1010328, 0x10103FA, 0x1010440, 0x7F0401A7, 0x7F04026A, 0x7F0403B7, 0x7F0403B9, 0x7F040566, 0x7F040568, 0x7F040580, 0x7F040581, 0x7F040582, 0x7F040583, 0x7F040584 };
    public static final int[]  M2 = { 0x7F04026A, 0x7F0403B9, 0x7F0403BA, 0x7F0403BB, 0x7F0403CE, 0x7F0403D0, 0x7F0403D1, 0x7F04056A, 0x7F04056B, 0x7F04056C, 0x7F04057A, 0x7F04057B, 0x7F04057C };
    /**
     * Its final four codes, 0x7F040377, 0x7F04037C, 0x7F040384 and 0x7F040388, come after the
     * shared stretch and are found in none of Q1, R1 or T1.
     */
    public static final int[]  N2 = { 0x10100C4, 0x10100F4, 0x10100F5, 0x10100F7, 0x10100F8, 0x10100F9, 0x10100FA, 0x10103B5, 0x10103B6, 0x7F04007B, 0x7F04007C, 0x7F04007D, 0x7F0400C5, 0x7F04017A, 0x7F04017B, 0x7F04027A, 0x7F0402E6, 0x7F0402E7, 0x7F0402E8, 0x7F0402E9, 0x7F0402EA, 0x7F0402EB, 0x7F0402EC, 0x7F0402ED, 0x7F0402EE, 0x7F0402EF, 0x7F0402F0, 0x7F0402F1, 0x7F0402F2, 0x7F0402F3, 0x7F0402F4, 0x7F0402F5, 0x7F0402F6, 0x7F0402F7, 0x7F0402F8, 0x7F0402F9, 0x7F0402FA, 0x7F0402FB, 0x7F0402FC, 0x7F0402FD, 0x7F0402FE, 0x7F0402FF, 0x7F040300, 0x7F040301, 0x7F040302, 0x7F040303, 0x7F040304, 0x7F040305, 0x7F040306, 0x7F040307, 0x7F040309, 0x7F04030A, 0x7F04030B, 0x7F04030C, 0x7F04030D, 0x7F04030E, 0x7F04030F, 0x7F040310, 0x7F040311, 0x7F040312, 0x7F040313, 0x7F040315, 0x7F040316, 0x7F040317, 0x7F040318, 0x7F040319, 0x7F04031A, 0x7F04031B, 0x7F04031C, 0x7F04031D, 0x7F040320, 0x7F040325, 0x7F040377, 0x7F04037C, 0x7F040384, 0x7F040388 };
    public static final int[]  O2 = { 0x10100AF, 0x10100C4, 0x1010126, 0x1010127, 0x1010128, 0x7F0401CD, 0x7F0401D2, 0x7F04037D, 0x7F040458 };
    public static final int[]  P2 = { 0x10100B3, 0x10100F4, 0x10100F5, 0x1010181 };
    public static final int[]  Q2 = { 0x7F0402A3, 0x7F0402A7, 0x7F040560 };
    public static final int[]  R2 = { 0x10102AC, 0x10102AD };
    /**
     * Five codes. 0x7F04005C at index 4 also appears in i0, k0, d2, h3, H3, F4, W4, V5, W5, j6,
     * r6, f9 and k9.
     */
    public static final int[]  S2 = { 0x7F040055, 0x7F040056, 0x7F040057, 0x7F040058, 0x7F04005C };
    /**
     * Six consecutive codes from 0x7F040344 to 0x7F040349, so 0x7F040347 sits at index 3.
     */
    public static final int[]  Y2 = { 0x7F040344, 0x7F040345, 0x7F040346, 0x7F040347, 0x7F040348, 0x7F040349 };
    public static final int[]  Z2 = { 0x1010220, 0x101048C, 0x7F0401E9, 0x7F040462, 0x7F040463, 0x7F040464, 0x7F040465 };
    public static final int[]  h3 = { 0x10100D4, 0x10101B7, 0x10101B8, 0x10101B9, 0x10101BA, 0x10101E5, 0x7F04005C, 0x7F04005D, 0x7F040196, 0x7F0401F3, 0x7F040291, 0x7F040293, 0x7F040294, 0x7F040295, 0x7F040298, 0x7F040299, 0x7F04042E, 0x7F040447, 0x7F04044F, 0x7F040495, 0x7F040496, 0x7F040549 };
    public static final int[]  C3 = { 0x101000E, 0x7F0400CB, 0x7F040444, 0x7F040469 };
    public static final int[]  H3 = { 0x101020D, 0x7F04005C, 0x7F0401B4, 0x7F0401B5, 0x7F0401B6, 0x7F0401B7, 0x7F0403C8, 0x7F04041E, 0x7F040592, 0x7F040593, 0x7F040594 };
    /**
     * Opens with 0x10101B7 to 0x10101BA at indexes 0 to 3. h3 holds the same four codes at indexes
     * 1 to 4.
     */
    public static final int[]  R3 = { 0x10101B7, 0x10101B8, 0x10101B9, 0x10101BA, 0x7F0402B5, 0x7F0402C1, 0x7F0402C2, 0x7F0402C9, 0x7F0402CA, 0x7F0402CF };
    public static final int[]  c4 = { 0x10101E5, 0x7F0400B4, 0x7F0400CD, 0x7F0400CF, 0x7F0400D0, 0x7F0400D1, 0x7F0400D2, 0x7F04042E, 0x7F040447, 0x7F04044F, 0x7F04048C, 0x7F040495, 0x7F040496 };
    public static final int[]  d4 = { 0x1010107, 0x7F0400A6, 0x7F0400A8, 0x7F0400AA, 0x7F0400AB, 0x7F0400AF, 0x7F0400C4, 0x7F0400D4, 0x7F040209, 0x7F040210, 0x7F040573 };
    public static final int[]  o4 = { 0x7F04048D, 0x7F04048E };
    public static final int[]  p4 = { 0x7F0401CE, 0x7F0401D0, 0x7F0401D1, 0x7F0401D3, 0x7F0402DB };
    /**
     * Both codes also sit in d4, at indexes 5 and 10. 0x7F040573 by itself is also the whole of
     * I6.
     */
    public static final int[]  q4 = { 0x7F0400AF, 0x7F040573 };
    public static final int[]  t4 = { 0x7F040447, 0x7F04044F };
    public static final int[]  w4 = { 0x7F040522, 0x7F040523, 0x7F040524, 0x7F040525, 0x7F04055B, 0x7F04055C, 0x7F04055D };
    /**
     * x4 and B4 differ only at index 0, 0x10104B6 against 0x1010034. Indexes 1 and 2 hold
     * 0x101057F and 0x7F04032A in both.
     */
    public static final int[]  x4 = { 0x10104B6, 0x101057F, 0x7F04032A };
    public static final int[]  B4 = { 0x1010034, 0x101057F, 0x7F04032A };
    public static final int[]  F4 = { 0x7F04005C, 0x7F0400F6, 0x7F0402D3 };
    public static final int[]  G4 = { 0x7F04033D, 0x7F04033F, 0x7F0403C1, 0x7F04049E, 0x7F04053B };
    /**
     * The first five codes also occur in N4, in the same order. The last code, 0x10101E0, does
     * not: N4 goes straight from 0x10101DF to 0x10101E1.
     */
    public static final int[]  M4 = { 0x101000E, 0x10100D0, 0x1010194, 0x10101DE, 0x10101DF, 0x10101E0 };
    /**
     * 23 codes, indexes 0 to 22. Thirteen are below 0x7F040000, and 0x101026F at index 12 is the
     * last of them.
     */
    public static final int[]  N4 = { 0x1010002, 0x101000E, 0x10100D0, 0x1010106, 0x1010194, 0x10101DE, 0x10101DF, 0x10101E1, 0x10101E2, 0x10101E3, 0x10101E4, 0x10101E5, 0x101026F, 0x7F040011, 0x7F040025, 0x7F040027, 0x7F040037, 0x7F04017E, 0x7F040298, 0x7F040299, 0x7F0403CC, 0x7F040456, 0x7F040551 };
    public static final int[]  O4 = { 0x10100AE, 0x101012C, 0x101012D, 0x101012E, 0x101012F, 0x1010130, 0x1010131, 0x7F040412, 0x7F040497 };
    /**
     * Six consecutive codes from 0x7F040389 to 0x7F04038E, so each code's index is its offset from
     * 0x7F040389.
     */
    public static final int[]  P4 = { 0x7F040389, 0x7F04038A, 0x7F04038B, 0x7F04038C, 0x7F04038D, 0x7F04038E };
    public static final int[]  Q4 = { 0x7F04003A, 0x7F04003D, 0x7F0401DC, 0x7F0403B6, 0x7F0403B8, 0x7F0403EB, 0x7F040417, 0x7F040418, 0x7F040419, 0x7F040566 };
    public static final int[]  R4 = { 0x7F0403CF, 0x7F0403D2 };
    public static final int[]  S4 = { 0x7F040040, 0x7F0401A4, 0x7F0402DE, 0x7F04038F, 0x7F0403B7, 0x7F04045B };
    public static final int[]  T4 = { 0x7F0401B8, 0x7F0402DF };
    public static final int[]  U4 = { 0x7F0404D1, 0x7F0404D2, 0x7F0404D3 };
    public static final int[]  V4 = { 0x1010155, 0x1010159, 0x10101A5, 0x7F040340, 0x7F040447 };
    public static final int[]  W4 = { 0x7F040028, 0x7F04005C, 0x7F0401F3, 0x7F0402B3, 0x7F0402B4, 0x7F0402B9, 0x7F0402BA, 0x7F0402BE, 0x7F0402BF, 0x7F0402C0, 0x7F0402CC, 0x7F0402CD, 0x7F0402CE, 0x7F0402CF, 0x7F0402D8, 0x7F04037E };
    public static final int[]  X4 = { 0x7F04027D, 0x7F0402BC, 0x7F040380, 0x7F0403DA, 0x7F0403DF, 0x7F0403E1, 0x7F040447, 0x7F04044F };
    /**
     * 36 codes, indexes 0 to 35. The run 0x7F0402C0 to 0x7F0402C7 fills indexes 16 to 23.
     */
    public static final int[]  Y4 = { 0x10100B3, 0x10100D4, 0x10100DD, 0x101011F, 0x7F040090, 0x7F0401D0, 0x7F0401D1, 0x7F0401E7, 0x7F0401F3, 0x7F04027D, 0x7F0402B4, 0x7F0402B6, 0x7F0402B8, 0x7F0402B9, 0x7F0402BA, 0x7F0402BB, 0x7F0402C0, 0x7F0402C1, 0x7F0402C2, 0x7F0402C3, 0x7F0402C4, 0x7F0402C5, 0x7F0402C6, 0x7F0402C7, 0x7F0402CB, 0x7F0402CD, 0x7F0402CF, 0x7F0402D0, 0x7F04037E, 0x7F040447, 0x7F04044F, 0x7F040498, 0x7F040499, 0x7F04049A, 0x7F04049B, 0x7F040552 };
    public static final int[]  G5 = { 0x7F0400F3, 0x7F0404CF };
    public static final int[]  H5 = { 0x7F040049, 0x7F0401D9, 0x7F0401DA, 0x7F0401DB, 0x7F040329, 0x7F040373, 0x7F04037B, 0x7F0403BC, 0x7F0403C6, 0x7F0403D4, 0x7F04042F, 0x7F040478, 0x7F040479, 0x7F04047A, 0x7F04047B, 0x7F04047C, 0x7F040553, 0x7F040554, 0x7F040555 };
    /**
     * 0x1010176 at index 0 is also C6's second code.
     */
    public static final int[]  I5 = { 0x1010176, 0x10102C9, 0x7F0403D7 };
    public static final int[]  J5 = { 0x7F040489 };
    /**
     * 0x7F040308 here is the code that N2 leaves out of its long stretch.
     */
    public static final int[]  K5 = { 0x10100DC, 0x101031F, 0x7F040308, 0x7F0403B7, 0x7F04057D };
    public static final int[]  L5 = { 0x7F040360 };
    public static final int[]  N5 = { 0x7F040386, 0x7F040575 };
    public static final int[]  O5 = { 0x7F0403D9, 0x7F0403E0 };
    public static final int[]  P5 = { 0x10100C4, 0x10100EB, 0x10100F1, 0x7F040230, 0x7F040231, 0x7F040232, 0x7F040233, 0x7F040234, 0x7F0402E0, 0x7F04042D, 0x7F04046F, 0x7F04047E };
    public static final int[]  R5 = { 0x7F0402AD };
    public static final int[]  T5 = { 0x7F040085 };
    public static final int[]  V5 = { 0x1010034, 0x101014F, 0x1010150, 0x7F04005C, 0x7F0401B9, 0x7F0401BB, 0x7F0401F3, 0x7F040267, 0x7F040285, 0x7F0403C1, 0x7F040495, 0x7F040496, 0x7F040539 };
    /**
     * 29 codes, indexes 0 to 28. Like V5, it starts with 0x1010034 and contains 0x101014F,
     * 0x1010150 and 0x7F040285. The offsets differ: 0x101014F is at index 3 here but at index 1 in
     * V5.
     */
    public static final int[]  W5 = { 0x1010034, 0x10100DA, 0x101011F, 0x101014F, 0x1010150, 0x1010220, 0x1010264, 0x7F04003B, 0x7F04003C, 0x7F04004B, 0x7F040052, 0x7F04005C, 0x7F0400F8, 0x7F040174, 0x7F0401BA, 0x7F04026D, 0x7F04027D, 0x7F040285, 0x7F04029B, 0x7F0402DD, 0x7F04041A, 0x7F04041B, 0x7F040438, 0x7F040439, 0x7F04043A, 0x7F04049C, 0x7F0404A5, 0x7F040572, 0x7F04057E };
    /**
     * Ten codes running from 0x7F040191 to 0x7F04019B with 0x7F040196 skipped. h3 holds that
     * skipped code.
     */
    public static final int[]  X5 = { 0x7F040191, 0x7F040192, 0x7F040193, 0x7F040194, 0x7F040195, 0x7F040197, 0x7F040198, 0x7F040199, 0x7F04019A, 0x7F04019B };
    /**
     * Eleven codes. The first seven, 0x7F040185 through 0x7F04018B, are consecutive, so 0x7F040188
     * is at index 3.
     */
    public static final int[]  i6 = { 0x7F040185, 0x7F040186, 0x7F040187, 0x7F040188, 0x7F040189, 0x7F04018A, 0x7F04018B, 0x7F040447, 0x7F04044F, 0x7F040495, 0x7F040496 };
    public static final int[]  j6 = { 0x101011F, 0x1010120, 0x1010440, 0x7F04005C, 0x7F040080, 0x7F040190, 0x7F040447, 0x7F04044F };
    /**
     * 30 codes, indexes 0 to 29. The last, 0x7F040560, is also Q2's final entry.
     */
    public static final int[]  p6 = { 0x101000E, 0x1010024, 0x1010146, 0x10102DE, 0x10102DF, 0x7F04027B, 0x7F04027C, 0x7F0402D6, 0x7F0402D7, 0x7F040387, 0x7F04051F, 0x7F040520, 0x7F040521, 0x7F040526, 0x7F040527, 0x7F040528, 0x7F04052C, 0x7F04052D, 0x7F04052E, 0x7F04052F, 0x7F040530, 0x7F040534, 0x7F040535, 0x7F040536, 0x7F040557, 0x7F040558, 0x7F040559, 0x7F04055E, 0x7F04055F, 0x7F040560 };
    public static final int[]  q6 = { 0x7F04046C, 0x7F04046D, 0x7F04046E };
    public static final int[]  r6 = { 0x101011F, 0x7F040026, 0x7F04003E, 0x7F040059, 0x7F04005C, 0x7F04005D, 0x7F0401F3, 0x7F040374, 0x7F040447, 0x7F04044F };
    public static final int[]  C6 = { 0x10100B2, 0x1010176, 0x101017B, 0x1010262, 0x7F040402 };
    /**
     * Shares 0x10100D0 with i and m9, and shares 0x7F04017C with i9, where it is the first code.
     */
    public static final int[]  D6 = { 0x10100D0, 0x7F04017C };
    /**
     * Same contents as h, held in a separate array object; see h for how the two compare.
     */
    public static final int[]  E6 = { 0x101011C, 0x1010194, 0x1010195, 0x1010196, 0x101030C, 0x101030D };
    public static final int[]  F6 = { 0x1010199 };
    public static final int[]  G6 = { 0x7F0401BC };
    public static final int[]  H6 = { 0x1010124, 0x1010125, 0x1010142, 0x7F04045D, 0x7F040477, 0x7F0404AA, 0x7F0404AB, 0x7F0404AF, 0x7F040529, 0x7F04052A, 0x7F04052B, 0x7F040556, 0x7F040562, 0x7F040563 };
    public static final int[]  I6 = { 0x7F040573 };
    public static final int[]  J6 = { 0x1010002, 0x10100F2, 0x101014F };
    /**
     * 27 codes. 0x7F0404B2 to 0x7F0404C7 are consecutive at indexes 0 to 21. After that,
     * 0x7F0404C8 and 0x7F0404CB are skipped, so 0x7F0404C9 lands at index 22 and 0x7F0404CC at
     * index 24.
     */
    public static final int[]  N6 = { 0x7F0404B2, 0x7F0404B3, 0x7F0404B4, 0x7F0404B5, 0x7F0404B6, 0x7F0404B7, 0x7F0404B8, 0x7F0404B9, 0x7F0404BA, 0x7F0404BB, 0x7F0404BC, 0x7F0404BD, 0x7F0404BE, 0x7F0404BF, 0x7F0404C0, 0x7F0404C1, 0x7F0404C2, 0x7F0404C3, 0x7F0404C4, 0x7F0404C5, 0x7F0404C6, 0x7F0404C7, 0x7F0404C9, 0x7F0404CA, 0x7F0404CC, 0x7F0404CD, 0x7F0404CE };
    public static final int[]  p7 = { 0x1010095, 0x1010096, 0x1010097, 0x1010098, 0x101009A, 0x101009B, 0x1010161, 0x1010162, 0x1010163, 0x1010164, 0x10103AC, 0x1010585, 0x7F04025B, 0x7F040264, 0x7F0404D4, 0x7F04050B };
    public static final int[]  D7 = { 0x7F040506 };
    /**
     * Opens with seven codes below 0x7F040000, followed by the consecutive run 0x7F040095 to
     * 0x7F04009F at indexes 7 to 17.
     */
    public static final int[]  F7 = { 0x101000E, 0x101009A, 0x101011F, 0x101013F, 0x1010150, 0x1010157, 0x101015A, 0x7F040095, 0x7F040096, 0x7F040097, 0x7F040098, 0x7F040099, 0x7F04009A, 0x7F04009B, 0x7F04009C, 0x7F04009D, 0x7F04009E, 0x7F04009F, 0x7F04019D, 0x7F04019E, 0x7F04019F, 0x7F0401A0, 0x7F0401A1, 0x7F0401A2, 0x7F0401A5, 0x7F0401A6, 0x7F0401FB, 0x7F0401FC, 0x7F0401FD, 0x7F0401FE, 0x7F0401FF, 0x7F040200, 0x7F040201, 0x7F040202, 0x7F04020A, 0x7F04020B, 0x7F04020C, 0x7F04020D, 0x7F04020E, 0x7F04020F, 0x7F040211, 0x7F040212, 0x7F040216, 0x7F04027F, 0x7F040280, 0x7F040281, 0x7F040282, 0x7F040288, 0x7F040289, 0x7F04028A, 0x7F04028B, 0x7F0403E5, 0x7F0403E6, 0x7F0403E7, 0x7F0403E8, 0x7F0403E9, 0x7F0403F6, 0x7F0403F7, 0x7F0403F8, 0x7F04040F, 0x7F040410, 0x7F040411, 0x7F040447, 0x7F04044F, 0x7F040481, 0x7F040482, 0x7F040483, 0x7F040484, 0x7F040485, 0x7F040486, 0x7F040487, 0x7F0404A2, 0x7F0404A3, 0x7F0404A4 };
    public static final int[]  a9 = { 0x1010034, 0x7F040203, 0x7F040204 };
    /**
     * Shares the six codes 0x7F04017F to 0x7F040184 with a, along with 0x7F04033C, 0x7F040402,
     * 0x7F04049D and 0x7F04053A.
     */
    public static final int[]  e9 = { 0x10100AF, 0x1010140, 0x7F0400A7, 0x7F040100, 0x7F040101, 0x7F04017F, 0x7F040180, 0x7F040181, 0x7F040182, 0x7F040183, 0x7F040184, 0x7F04033C, 0x7F04033E, 0x7F040375, 0x7F04037E, 0x7F0403BF, 0x7F0403C0, 0x7F040402, 0x7F04049D, 0x7F04049F, 0x7F0404A0, 0x7F04053A, 0x7F04053E, 0x7F04053F, 0x7F040540, 0x7F040541, 0x7F040542, 0x7F040543, 0x7F040545, 0x7F040546 };
    public static final int[]  f9 = { 0x1010034, 0x1010098, 0x10100D5, 0x10100F6, 0x101013F, 0x1010140, 0x101014F, 0x7F04005C, 0x7F040459 };
    /**
     * All twelve codes also appear in I2, in the same order. I2 adds 0x101031F at its start and
     * 0x7F0401A7, 0x7F04026A, 0x7F0403B7 and 0x7F0403B9 before 0x7F040564, so the shared codes sit
     * at different indexes.
     */
    public static final int[]  g9 = { 0x1010320, 0x1010321, 0x1010322, 0x1010323, 0x1010324, 0x1010325, 0x1010326, 0x1010327, 0x1010328, 0x10103FA, 0x1010440, 0x7F040564 };
    public static final int[]  h9 = { 0x10100D0, 0x7F040051, 0x7F040178, 0x7F040179, 0x7F0401ED, 0x7F0402DF, 0x7F0403B4, 0x7F0403EB, 0x7F04047F, 0x7F040565, 0x7F040567 };
    public static final int[]  i9 = { 0x7F04017C, 0x7F040427, 0x7F040428, 0x7F040429, 0x7F04042A };
    /**
     * 0x1010000 at index 0 is the smallest code held by any array in the class.
     */
    public static final int[]  j9 = { 0x1010000, 0x10100DA, 0x7F0403DB, 0x7F0403DE, 0x7F04051D };
    public static final int[]  k9 = { 0x10100D4, 0x7F04005C, 0x7F04005D };
    /**
     * One code, 0x10100C4. It is also the first entry of Q1, R1, T1, N2 and P5, and the second of
     * O2.
     */
    public static final int[]  l9 = { 0x10100C4 };
    public static final int[]  m9 = { 0x10100D0, 0x10100F2, 0x10100F3 };

    /**
     * Each int below is a compile-time constant, so javac copies its value into every class that
     * reads it. A changed value here reaches those classes only after they are recompiled. Values
     * range from 0 up to 73, and many different names share the same value.
     */
    public static final int A0 = 15;
    /**
     * A1 is 39, two above z1 = 37. In the lower-case run from a1 = 12 to z1, each letter adds one.
     */
    public static final int A1 = 39;
    public static final int A2 = 1;
    public static final int A3 = 20;
    public static final int A4 = 2;
    public static final int A5 = 28;
    public static final int A6 = 8;
    public static final int A7 = 10;
    public static final int A8 = 46;
    public static final int B0 = 16;
    public static final int B1 = 40;
    public static final int B2 = 2;
    public static final int B3 = 21;
    /**
     * B5 is 31, three above A5 = 28, while a5 = 2 through A5 rise by one per letter. C5 to F5 then
     * resume by one, from 32 to 35.
     */
    public static final int B5 = 31;
    public static final int B6 = 9;
    /**
     * A7, B7 and C7 step by two: 10, 12 and 14.
     */
    public static final int B7 = 12;
    public static final int B8 = 47;
    public static final int C0 = 17;
    public static final int C1 = 41;
    public static final int C4 = 0;
    public static final int C5 = 32;
    public static final int C7 = 14;
    public static final int C8 = 48;
    public static final int D0 = 18;
    public static final int D3 = 0;
    public static final int D4 = 1;
    public static final int D5 = 33;
    public static final int D8 = 49;
    public static final int E0 = 19;
    public static final int E3 = 1;
    public static final int E4 = 2;
    public static final int E5 = 34;
    public static final int E7 = 0;
    public static final int E8 = 50;
    public static final int F0 = 20;
    public static final int F3 = 2;
    public static final int F5 = 35;
    public static final int F8 = 51;
    /**
     * The single upper-case names G through Z count from 0 to 19 with no repeats: G = 0, H = 1,
     * and so on up to Z = 19.
     */
    public static final int G = 0;
    public static final int G0 = 21;
    /**
     * Many names share a value; G, G1, G7, C4 and D3 are all 0. Java rejects duplicate case
     * labels, so two equal constants cannot both label cases in one switch.
     */
    public static final int G1 = 0;
    public static final int G3 = 3;
    public static final int G7 = 0;
    public static final int G8 = 52;
    public static final int H = 1;
    /**
     * H0 is 23, two above G0 = 21, and it equals d0. l0 through G0 count 0 to 21 one per name,
     * which makes G0 equal to b0.
     */
    public static final int H0 = 23;
    public static final int H1 = 1;
    public static final int H4 = 0;
    public static final int H7 = 1;
    public static final int H8 = 53;
    public static final int I = 2;
    public static final int I3 = 1;
    public static final int I4 = 1;
    public static final int I7 = 2;
    public static final int I8 = 54;
    public static final int J = 3;
    public static final int J1 = 0;
    public static final int J3 = 2;
    public static final int J4 = 2;
    public static final int J7 = 3;
    public static final int J8 = 55;
    public static final int K = 4;
    public static final int K1 = 1;
    public static final int K3 = 3;
    public static final int K4 = 3;
    /**
     * K6, L6 and M6 are 0, 1 and 2. O6 to Z6 form a separate count starting again at 0.
     */
    public static final int K6 = 0;
    public static final int K7 = 4;
    public static final int K8 = 56;
    public static final int L = 5;
    public static final int L1 = 2;
    public static final int L3 = 4;
    public static final int L4 = 4;
    public static final int L6 = 1;
    public static final int L7 = 5;
    public static final int L8 = 57;
    public static final int M = 6;
    public static final int M0 = 0;
    public static final int M3 = 5;
    public static final int M5 = 0;
    public static final int M6 = 2;
    public static final int M7 = 6;
    public static final int M8 = 58;
    public static final int N = 7;
    /**
     * N3 is 7 while M3 is 5, so the I3 to Q3 names rise by one except across this step of two.
     */
    public static final int N3 = 7;
    public static final int N7 = 7;
    public static final int N8 = 59;
    public static final int O = 8;
    public static final int O3 = 8;
    public static final int O6 = 0;
    public static final int O7 = 8;
    public static final int O8 = 60;
    public static final int P = 9;
    public static final int P0 = 0;
    public static final int P3 = 9;
    public static final int P6 = 1;
    public static final int P7 = 9;
    public static final int P8 = 61;
    public static final int Q = 10;
    public static final int Q0 = 1;
    public static final int Q3 = 10;
    public static final int Q5 = 0;
    public static final int Q6 = 2;
    public static final int Q7 = 10;
    /**
     * Q8 is 64, three more than P8 = 61. The letter-8 names otherwise rise by one per letter, from
     * a8 = 20 up to P8 and from Q8 up to Z8 = 73.
     */
    public static final int Q8 = 64;
    public static final int R = 11;
    public static final int R0 = 3;
    public static final int R6 = 3;
    public static final int R7 = 11;
    public static final int R8 = 65;
    public static final int S = 12;
    public static final int S0 = 4;
    public static final int S3 = 0;
    public static final int S5 = 0;
    public static final int S6 = 4;
    public static final int S7 = 12;
    public static final int S8 = 66;
    public static final int T = 13;
    public static final int T0 = 5;
    public static final int T2 = 0;
    public static final int T3 = 1;
    public static final int T6 = 5;
    public static final int T7 = 13;
    public static final int T8 = 67;
    public static final int U = 14;
    public static final int U0 = 6;
    public static final int U2 = 1;
    public static final int U3 = 2;
    public static final int U5 = 0;
    public static final int U6 = 6;
    public static final int U7 = 14;
    public static final int U8 = 68;
    public static final int V = 15;
    public static final int V0 = 7;
    public static final int V2 = 2;
    public static final int V3 = 3;
    public static final int V6 = 7;
    public static final int V7 = 15;
    public static final int V8 = 69;
    public static final int W = 16;
    public static final int W0 = 8;
    public static final int W2 = 3;
    public static final int W3 = 4;
    public static final int W6 = 8;
    public static final int W7 = 16;
    public static final int W8 = 70;
    public static final int X = 17;
    public static final int X0 = 9;
    public static final int X2 = 4;
    public static final int X3 = 5;
    public static final int X6 = 9;
    public static final int X7 = 17;
    public static final int X8 = 71;
    public static final int Y = 18;
    public static final int Y0 = 10;
    public static final int Y3 = 6;
    public static final int Y5 = 0;
    public static final int Y6 = 10;
    public static final int Y7 = 18;
    public static final int Y8 = 72;
    public static final int Z = 19;
    public static final int Z0 = 11;
    public static final int Z3 = 7;
    public static final int Z4 = 1;
    public static final int Z5 = 1;
    public static final int Z6 = 11;
    public static final int Z7 = 19;
    public static final int Z8 = 73;
    public static final int a0 = 20;
    public static final int a1 = 12;
    public static final int a3 = 0;
    public static final int a4 = 8;
    public static final int a5 = 2;
    public static final int a6 = 2;
    public static final int a7 = 12;
    public static final int a8 = 20;
    public static final int b0 = 21;
    public static final int b1 = 13;
    public static final int b2 = 0;
    public static final int b3 = 1;
    public static final int b4 = 9;
    public static final int b5 = 3;
    public static final int b6 = 3;
    public static final int b7 = 13;
    public static final int b8 = 21;
    /**
     * b9, c9 and d9 hold 0, 1 and 2.
     */
    public static final int b9 = 0;
    public static final int c0 = 22;
    public static final int c1 = 14;
    public static final int c2 = 1;
    public static final int c3 = 2;
    public static final int c5 = 4;
    public static final int c6 = 4;
    public static final int c7 = 14;
    public static final int c8 = 22;
    public static final int c9 = 1;
    public static final int d0 = 23;
    public static final int d1 = 15;
    public static final int d3 = 3;
    public static final int d5 = 5;
    public static final int d6 = 5;
    public static final int d7 = 15;
    public static final int d8 = 23;
    public static final int d9 = 2;
    public static final int e0 = 24;
    public static final int e1 = 16;
    public static final int e2 = 0;
    public static final int e3 = 4;
    public static final int e4 = 0;
    public static final int e5 = 6;
    public static final int e6 = 6;
    public static final int e7 = 16;
    public static final int e8 = 24;
    public static final int f0 = 25;
    public static final int f1 = 17;
    public static final int f2 = 1;
    public static final int f3 = 5;
    public static final int f4 = 1;
    public static final int f5 = 7;
    public static final int f6 = 7;
    public static final int f7 = 17;
    public static final int f8 = 25;
    public static final int g0 = 26;
    public static final int g1 = 18;
    public static final int g2 = 2;
    public static final int g3 = 6;
    public static final int g4 = 2;
    public static final int g5 = 8;
    public static final int g6 = 8;
    public static final int g7 = 18;
    public static final int g8 = 26;
    public static final int h1 = 19;
    public static final int h2 = 3;
    public static final int h4 = 3;
    public static final int h5 = 9;
    public static final int h6 = 9;
    public static final int h7 = 19;
    public static final int h8 = 27;
    public static final int i1 = 20;
    public static final int i2 = 4;
    public static final int i3 = 0;
    public static final int i4 = 4;
    public static final int i5 = 10;
    public static final int i7 = 20;
    public static final int i8 = 28;
    public static final int j1 = 21;
    public static final int j2 = 5;
    public static final int j3 = 1;
    /**
     * j4 is 6, two above i4 = 4. The following names, k4 = 7 to n4 = 10, rise by one.
     */
    public static final int j4 = 6;
    public static final int j5 = 11;
    public static final int j7 = 21;
    public static final int j8 = 29;
    public static final int k1 = 22;
    public static final int k2 = 6;
    public static final int k3 = 2;
    public static final int k4 = 7;
    public static final int k5 = 12;
    public static final int k6 = 2;
    public static final int k7 = 22;
    public static final int k8 = 30;
    /**
     * The single lower-case names l to t count 0 to 8, and w, x and y count 0 to 2 separately.
     * These names coexist with the array names because Java forbids two fields with the same name
     * in one class, so every new field here needs an unused name.
     */
    public static final int l = 0;
    public static final int l0 = 0;
    public static final int l1 = 23;
    public static final int l2 = 7;
    public static final int l3 = 3;
    public static final int l4 = 8;
    public static final int l5 = 13;
    public static final int l6 = 3;
    public static final int l7 = 23;
    public static final int l8 = 31;
    public static final int m = 1;
    public static final int m0 = 1;
    public static final int m1 = 24;
    public static final int m2 = 8;
    public static final int m3 = 4;
    public static final int m4 = 9;
    public static final int m5 = 14;
    public static final int m6 = 4;
    public static final int m7 = 24;
    public static final int m8 = 32;
    public static final int n = 2;
    public static final int n0 = 2;
    public static final int n1 = 25;
    public static final int n2 = 9;
    public static final int n3 = 5;
    public static final int n4 = 10;
    public static final int n5 = 15;
    public static final int n6 = 5;
    public static final int n7 = 25;
    public static final int n8 = 33;
    public static final int o = 3;
    public static final int o0 = 3;
    public static final int o1 = 26;
    public static final int o2 = 10;
    public static final int o3 = 6;
    public static final int o5 = 16;
    public static final int o6 = 6;
    public static final int o7 = 26;
    public static final int o8 = 34;
    public static final int p = 4;
    public static final int p0 = 4;
    public static final int p1 = 27;
    public static final int p2 = 11;
    public static final int p3 = 7;
    public static final int p5 = 17;
    public static final int p8 = 35;
    public static final int q = 5;
    public static final int q0 = 5;
    public static final int q1 = 28;
    public static final int q2 = 12;
    public static final int q3 = 8;
    public static final int q5 = 18;
    public static final int q7 = 0;
    public static final int q8 = 36;
    public static final int r = 6;
    public static final int r0 = 6;
    public static final int r1 = 29;
    /**
     * r2 is 15, three above q2 = 12. e2 through q2 count 0 to 12 one per letter.
     */
    public static final int r2 = 15;
    public static final int r3 = 9;
    public static final int r4 = 0;
    public static final int r5 = 19;
    public static final int r7 = 1;
    public static final int r8 = 37;
    public static final int s = 7;
    public static final int s0 = 7;
    public static final int s1 = 30;
    public static final int s2 = 16;
    public static final int s3 = 10;
    public static final int s4 = 1;
    public static final int s5 = 20;
    public static final int s6 = 0;
    public static final int s7 = 2;
    public static final int s8 = 38;
    public static final int t = 8;
    public static final int t0 = 8;
    public static final int t1 = 31;
    public static final int t3 = 11;
    public static final int t5 = 21;
    public static final int t6 = 1;
    public static final int t7 = 3;
    public static final int t8 = 39;
    public static final int u0 = 9;
    public static final int u1 = 32;
    public static final int u2 = 0;
    public static final int u3 = 12;
    public static final int u4 = 0;
    public static final int u5 = 22;
    public static final int u6 = 2;
    public static final int u7 = 4;
    public static final int u8 = 40;
    public static final int v0 = 10;
    public static final int v1 = 33;
    public static final int v3 = 13;
    public static final int v4 = 1;
    public static final int v5 = 23;
    public static final int v6 = 3;
    public static final int v7 = 5;
    public static final int v8 = 41;
    public static final int w = 0;
    public static final int w0 = 11;
    public static final int w1 = 34;
    public static final int w3 = 14;
    public static final int w5 = 24;
    public static final int w6 = 4;
    public static final int w7 = 6;
    public static final int w8 = 42;
    public static final int x = 1;
    public static final int x0 = 12;
    public static final int x1 = 35;
    public static final int x3 = 15;
    public static final int x5 = 25;
    public static final int x6 = 5;
    public static final int x7 = 7;
    public static final int x8 = 43;
    public static final int y = 2;
    public static final int y0 = 13;
    public static final int y1 = 36;
    public static final int y3 = 16;
    public static final int y4 = 0;
    public static final int y5 = 26;
    public static final int y6 = 6;
    public static final int y7 = 8;
    public static final int y8 = 44;
    public static final int z0 = 14;
    public static final int z1 = 37;
    public static final int z2 = 0;
    /**
     * z3 is 19, three above y3 = 16. A3 = 20 and B3 = 21 then continue by one from z3.
     */
    public static final int z3 = 19;
    public static final int z4 = 1;
    public static final int z5 = 27;
    public static final int z6 = 7;
    public static final int z7 = 9;
    /**
     * z8 = 45 is followed in value by A8 = 46, so the letter-8 names carry on from lower case into
     * upper case without a break.
     */
    public static final int z8 = 45;
};
