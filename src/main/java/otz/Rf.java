package otz;

/** A reading face over one CFont. */
class Rf extends BFnt {

    Rf(CFont f) { super(f, null); }
}
