/*
 * Plain holder for one sitename row, stored by insertSites.
 */
package easy.port.locationtrack;

class site
{
    public int id;
    public String Name;
}
