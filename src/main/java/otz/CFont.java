package otz;

/** The reading faces' font: the same file format as BFont. */
class CFont extends BFont {

    CFont(byte[] file, int n) { super(file, n); }
}
