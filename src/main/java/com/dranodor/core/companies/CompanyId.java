/*
 * Lists fixed numeric company ids and app package-name strings, plus two lookups: a check that an
 * int is one of the known ids, and a mapping from a package name to its id.
 */
package com.dranodor.core.companies;

public class CompanyId {

    /**
     * The ids are not contiguous, so validity is checked by listing each one rather than by a
     * range.
     */
    public static final int BT = 1;
    public static final int SMILE = 2;
    public static final int RTP = 5;
    public static final int AVOISS = 11;
    public static final int ALVIKSA = 21;
    public static final int A2B = 74;
    public static final int DST = 999;
    public static final int TAXIWELL = 55;
    public static final int VILNIUS_VEZA = 56;
    public static final int TRIOPLUSS = 57;
    public static final int TAXI_ASOCIACIJA = 58;
    public static final int FREE_TAXI = 64;
    public static final int ASIAN_EXPRESS = 65;
    public static final int FAETON = 102;
    public static final int TRAFFIC = 75;

    public static final String bt = "baltictaxi.xtaxer";
    public static final String smile = "smile.xtaxer";
    public static final String optum = "dalrotro.xtaxer";
    public static final String rtp = "redcab.dranodor";
    public static final String dst = "dst.xtaxer";
    public static final String taxiwell = "taxiwell.xtaxer";
    public static final String vilniusveza = "vv.xtaxer";
    public static final String triopluss = "triopluss.xtaxer";
    public static final String taxiasocijacija = "ta.xtaxer";
    public static final String freetaxi = "ft.xtaxer";
    public static final String asianexpress = "aex.dranodor";
    public static final String a2b = "a2b.taxi";
    public static final String traffic = "traffic.taxi";
    public static final String avoiss = "avoiss.xtaxer";
    public static final String alviksa = "alviksa.xtaxer";
    public static final String faeton = "ru.faetontaxi";

    /**
     * True only for the 15 int constants above; for example 5 returns true and 3 returns false.
     */
    public static boolean isValidId(int id) {
        return id == DST || id == BT || id == SMILE || id == RTP ||
                id == AVOISS || id == TAXIWELL || id == VILNIUS_VEZA ||
                id == TRIOPLUSS || id == TAXI_ASOCIACIJA || id == FREE_TAXI ||
                id == ALVIKSA || id == ASIAN_EXPRESS || id == TRAFFIC || id == A2B || id == FAETON;
    }

    /**
     * The chained ternaries test the names in order and the first equal string wins; a name
     * matching none gives 0, which isValidId rejects. pkgName must be non-null because equals is
     * called on it. Example: a name equal to bt yields BT, which is 1.
     */
    public static int getAppCompPkgId(String pkgName) {
        int id = 0;
        id = pkgName.equals(bt) ? BT :
                pkgName.equals(smile) ? SMILE :
                pkgName.equals(avoiss) ? AVOISS :
                pkgName.equals(alviksa) ? ALVIKSA :
                pkgName.equals(rtp) ? RTP :
                pkgName.equals(dst) ? DST :
                        pkgName.equals(taxiwell) ? TAXIWELL :
                                pkgName.equals(vilniusveza) ? VILNIUS_VEZA :
                                        pkgName.equals(triopluss) ? TRIOPLUSS :
                                                pkgName.equals(taxiasocijacija) ? TAXI_ASOCIACIJA :
                                                        pkgName.equals(freetaxi) ? FREE_TAXI :
                                                                pkgName.equals(asianexpress) ? ASIAN_EXPRESS :
                                                                        pkgName.equals(faeton) ? FAETON :
                                                                                pkgName.equals(a2b) ? A2B :
                                                                                        pkgName.equals(traffic) ? TRAFFIC : 0;
        return id;
    }

}
