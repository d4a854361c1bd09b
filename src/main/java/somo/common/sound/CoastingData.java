/*
 * Holds ascending velocity bounds, entered in user units and stored in metric, that split speed
 * into zones numbered from 0, and tracks the current velocity and its zone. The two-argument
 * setCurrentVelocity adds hysteresis: a zone change is accepted only when the velocity has moved
 * more than step from the last accepted value, and only then does it return true. toString gives
 * the metric bounds, while toUserUnitString converts them back for display.
 */
package somo.common.sound;

import java.util.Enumeration;
import java.util.Vector;

import somo.common.ApplConfig;

public class CoastingData {

    /**
     * Last accepted velocity and its zone. Both start at 0, which is the zone of any velocity
     * below bounds[0].
     */
    float velocity = 0f;

    int currentIndex = 0;

    float[] bounds;

    private CoastingData() {
        bounds = new float[3];
        bounds[0] = 10;
        bounds[1] = 18;
        bounds[2] = 25;
    }


    /**
     * Unlike CadenceCondition, the bounds keep their fractions, and the order check runs on the
     * converted metric values. An empty string throws ArrayIndexOutOfBoundsException at bounds[0].
     */
    public CoastingData(String bStr) throws Exception {
        Vector values = new Vector();
        for (bStr = bStr.trim(); bStr.indexOf(" ") > -1; bStr = bStr.substring(bStr.indexOf(" ") + 1)) {
            String val = bStr.substring(0, bStr.indexOf(" "));
            values.addElement(new Float(ApplConfig.userUnitToMetric(Float.parseFloat(val))));
        }

        if (bStr.length() > 0)
            values.addElement(new Float(ApplConfig.userUnitToMetric(Float.parseFloat(bStr))));

        bounds = new float[values.size()];
        Enumeration e = values.elements();
        for (int i = 0; e.hasMoreElements(); ++i)
            bounds[i] = (Float)e.nextElement();

        if (bounds[0] <= 0f)
            throw new Exception("Vc values should be positive and put in ascending order.");
        for (int j = 1; j < bounds.length; ++j)
            if (bounds[j - 1] >= bounds[j])
                throw new Exception("Vc values should be positive and put in ascending order.");

    }

    public int getSize() {
        //we have by one more zone than bounds
        return bounds.length + 1;
    }


    public static CoastingData getDefaultInstance() {
        return new CoastingData();
    }

    public String toString() {
        String str = "";
        for (int i = 0; i < bounds.length; ++i) {
            str = str + " " + bounds[i];
        }
        return str.trim();
    }

    public String toUserUnitString() {
        String str = "";
        for (int i = 0; i < bounds.length; ++i) {
            str = str + " " + ApplConfig.formatFloat(ApplConfig.metricToUserUnit(bounds[i]));
        }
        return str.trim();
    }

    /**
     * Zones are zero-based: with 10, 18 and 25, 9.9 gives 0, 18 gives 2 and 30 gives 3.
     */
    public int getIndex(final float val) {
        for (int i = 0; i < bounds.length; i++) {
            float bound = bounds[i];
            if (bound > val) {
                return i;
            }
        }
        return bounds.length;
    }

    /**
     * Sets velocity and zone with no step check.
     */
    public void setCurrentVelocity(float velocity) {
        this.velocity = velocity;
        this.currentIndex = getIndex(velocity);
    }

    /**
     * @return true if the velocity zone has changed
     */
    public boolean setCurrentVelocity(float velocity, float step) {
        if (velocity == this.velocity)
            return false;//nothing has changed, no need to notify
        int index = getIndex(velocity);
        if (this.currentIndex == index) {//just speed change
            this.velocity = velocity;
            return false;
        } else {
            //index are different
            if (Math.abs(velocity - this.velocity) > step) {
                this.currentIndex = index;
                this.velocity = velocity;
                return true;
            } else {
                // The velocity is not stored here, so gradual drift is measured from the last
                // accepted value. With bounds 10, 18, 25, stored 17.9 and step 0.5, 18.1 returns
                // false and keeps 17.9. A later 18.5 then differs by 0.6 and switches to zone 2.
                return false;
            }

        }

    }

    public int getCurrentIndex() {
        return currentIndex;
    }

}
