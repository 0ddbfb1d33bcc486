/*
 * Static session fields shared by every screen for the logged-in user and hippo; Reset blanks the
 * strings and zeroes LastTripId at logout.
 */
package easy.port.locationtrack;

public class StaticData {
    public static String HippoNo;
    public static String Id;
    public static String UserName;
    public static String FullName;
    public static String PassId;
    public static long LastTripId;
    public static void Reset(){
        HippoNo = "";
        Id = "";
        UserName = "";
        FullName = "";
        PassId = "";
        LastTripId = 0;
    }
}
