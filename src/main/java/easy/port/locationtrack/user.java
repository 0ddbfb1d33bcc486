/*
 * Plain holder for one users row, copied field-for-field by insertUsers.
 */
package easy.port.locationtrack;

class user
{
    public int ECode;
    public String EmpId;
    public String Name;
    public String UName;
    public String UPass;
    public int Aflag;

}
