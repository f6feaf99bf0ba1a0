// Stand-in for the maker's tools library: a licence key. The key cannot be decoded without the
// maker's keys, so every decoded value is unknown.
package at.letto.tools;

import java.util.Date;

public class LicenseKey {

    /** unknown: null */
    public Date getLicenceEnd() {
        return null;
    }

    /** unknown: 0 */
    public int getSchuelerAnz() {
        return 0;
    }

    /** unknown: "" */
    public String getRestkey() {
        return "";
    }

    /** unknown: 0 */
    public int getIdSchule() {
        return 0;
    }
}
