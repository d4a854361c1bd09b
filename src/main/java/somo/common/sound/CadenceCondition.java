/*
 * Sorts the current cadence from Protocol.CadenceStats into numbered zones, split by ascending
 * integer bounds parsed from a space-separated string or set to the defaults 80 and 100. As a
 * SoundChecker it yields a zone number only when the zone changes. needNotify compares the fresh
 * zone with the one kept in range and stores it, and check then reads the cadence again to return
 * the zone.
 */
package somo.common.sound;

import java.util.Enumeration;
import java.util.Vector;

import somo.common.Protocol;

public class CadenceCondition implements SoundChecker {

    private final int[] bounds;

    /**
     * Last zone seen. It starts at 0, which getIndex never returns, so the first check always
     * reports.
     */
    int range;

    public boolean needNotify() {
        int i = getIndex(Protocol.CadenceStats.getCurrentCadence());
        if(i != range) {
            range = i;
            return true;
        } else {
            return false;
        }
    }
    /**
     * Zones are 1-based, and a value equal to a bound falls above it: with 80 and 100, 79 gives 1,
     * 80 gives 2 and 100 gives 3.
     */
    public int getIndex(final double val) {
        for (int i = 0; i < bounds.length; i++) {
            int bound = bounds[i];
            if (bound > val) {
                return i + 1;
            }
        }
        return bounds.length + 1;
    }

    public CadenceCondition(String bStr) throws Exception {
        Vector values = new Vector();
        for(bStr = bStr.trim(); bStr.indexOf(" ") > -1; bStr = bStr.substring(bStr.indexOf(" ") + 1)) {
            String val = bStr.substring(0, bStr.indexOf(" "));
            values.addElement(new Float(Float.parseFloat(val)));
        }

        if(bStr.length() > 0)
            values.addElement(new Float(Float.parseFloat(bStr)));

        bounds = new int[values.size()];
        Enumeration e = values.elements();
        for(int i = 0; e.hasMoreElements(); ++i)
            bounds[i] = ((Float)e.nextElement()).intValue();

        // The order check runs after truncation to int, so "80.4 80.9" fails as a duplicate. An
        // empty string leaves no bounds[0] and throws ArrayIndexOutOfBoundsException.
        if(bounds[0] <= 0)
            throw new Exception("Cadence zone values should be positive and put in ascending order.");
        for(int j = 1; j < bounds.length; ++j)
            if(bounds[j - 1] >= bounds[j])
                throw new Exception("Cadence zone values should be positive and put in ascending order.");

    }

    private CadenceCondition() {
        bounds = new int[2];
        bounds[0] = 80;
        bounds[1] = 100;
    }

    public static CadenceCondition getDefaultInstance() {
        return new CadenceCondition();
    }

    public String toString() {
        String str = "";
        for(int i = 0; i < bounds.length; ++i)
            str = str + " " + bounds[i];

        return str.trim();
    }

    @Override
    public byte check() {
        return !needNotify() ? SILENCIO : (byte) getIndex(Protocol.CadenceStats.getCurrentCadence());
    }

    public int getSize() {
        return bounds.length + 1;
    }

}
