/*
 * Keeps the phone-side state of a control unit link in static fields and turns the unit's packets
 * into riding metrics. Text packets are classified by prefix in getPacketType, then parsePacket
 * dispatches them to field parsers. Binary version-3 packets are read by parseCompositePacketV3,
 * and the COMPOSITE_V3 branch of parsePacket only accumulates from the coordinate and velocity
 * already stored. Distance, timer and maximum speed grow only while started is true, and
 * setStarted brackets the wall-clock timer. reset, resetStats and masterReset clear progressively
 * wider sets of this state, and the nested PowerStats and CadenceStats keep running sums per
 * program.
 */
package somo.common;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import somo.phone.accelerometer.CadenceCalculator;
import somo.phone.accelerometer.PowerCalculator;
import somo.phone.lbs.Position;

/**
 * Protocol class is implemented as facade (non-instantiable class). 
 * Control Unit data cached at the level of Protocol 
 * and accessed through get/set methods.   
 * Binary and legacy protocol messages parsing
 * provided. 
 * Program metrics (max speed, climb, average speed, timer) 
 * calculations currently here.
 *  
 */

public class Protocol {
	/**
	 * Request strings sent to the unit; getUpdateRequest chooses among the three update requests
	 * by protocol version.
	 */
	static public final String PACKET_RESET = "b";	
	static public final String PACKET_UPDATE_REQUEST = "a";
	static public final String PACKET_UPDATE_REQUEST2 = "c";
	static public final String PACKET_UPDATE_REQUEST3 = "x";
	static public final String PACKET_VOLTAGE = "v";
	
	/**
	 * Each type code is also the index of its prefix in PACKET_PREFIX, so the two lists must stay
	 * in the same order.
	 */
	static public final int PACKET_TYPE_UNKNOWN = -1;
	static public final int PACKET_TYPE_DISTANCE_TRAVELED = 0;
	static public final int PACKET_TYPE_VELOCITY = 1;
	static public final int PACKET_TYPE_VELOCITY_RANGE = 2;
	static public final int PACKET_TYPE_DELTAV = 3;
	static public final int PACKET_TYPE_GEAR_SHIFT = 4;
	static public final int PACKET_TYPE_ACCELERATION = 5;
	static public final int PACKET_TYPE_COMPOSITE = 6;
	static public final int PACKET_TYPE_HEARTBEAT = 7;
	static public final int PACKET_TYPE_STATUS = 8;
	static public final int PACKET_TYPE_DIRECTION = 9;
	static public final int PACKET_TYPE_SETTINGS = 10;
	static public final int PACKET_TYPE_CALIBRATION_REQUEST = 11;
	static public final int PACKET_TYPE_CALIBRATION_RESPONSE = 12;
	static public final int PACKET_TYPE_UPDATE_REQUEST = 13;
	static public final int PACKET_TYPE_RESET = 14;
	static public final int PACKET_TYPE_COMPOSITE2 = 15;
	static public final int PACKET_TYPE_UPDATE_REQUEST2 = 16;
	static public final int PACKET_TYPE_COMPOSITE_V3 = 17;
	static public final int PACKET_TYPE_VOLTAGE = 18;
	static public final int PACKET_TYPE_MAGNETIC_CALIBRATION = 19;
	static public final int PACKET_TYPE_MAGNETIC_CALIBRATION_TABLE = 20;
	
	/**
	 * getPacketType returns the first index whose prefix occurs anywhere in the packet, so the
	 * "xx|" prefixes win over the one-letter ones. For example, "cp|2.5|500|1>" also contains "c"
	 * (index 16), but index 6 is checked first and found.
	 */
	static public final String PACKET_PREFIX[] = {"dt|","ss|","sr|","ds|","gs|","ac|","cp|","hb|","st|","dr|","se|","cl|","dp|", "a", "b", "cr|", "c", "x", "v", "m", "t"};
	static public final String PACKET_SUFFIX = ">";

	/**
	 * Incremented before each version-3 update request; as a byte it wraps from 127 to -128.
	 */
	static private byte packetCounter=0; 
	
	static private byte packetId = 0;
	
	/**
	 * Set after a binary packet is fully stored and cleared by isFreshPacket, so each packet is
	 * reported once.
	 */
	private static boolean freshPacket = false;
	/**
	 * Coordinate, velocity, acceleration and time hold the values of the latest packet; coordinate
	 * is the distance covered during that packet's interval and is added to the distance totals.
	 */
	static private float coordinate = 0;
	static private float velocity = 0;
	static private float acceleration = 0;
	static private long time = 0;
	static private int status = Protocol.DEVICE_STATUS_OK;
	/**
	 * Read from ApplConfig when the class loads; a settings packet replaces it.
	 */
	static private int wheelRatio = ApplConfig.getWheelFactor();
	static private int calibrationRequest = Protocol.CALIBRATION_START;
	static private int packetType = PACKET_TYPE_DISTANCE_TRAVELED;

	/**
	 * Previous velocity and acceleration used by the smoothing in parsePacket; while reset is
	 * true, the next composite packet starts acceleration at zero.
	 */
	static private float v_old = 0;
	static private float a_old = 0;
	static private boolean reset = true;

	static private float maxSpeed = 0;
	
	/**
	 * Grows with every accepted packet whether or not a program is running; only masterReset or
	 * setTotalDistance clears it.
	 */
	static private volatile float totalDistance = 0; // total distance
	
	/**
	 * distance and timer grow only while started; exactTimerStarted marks when the current running
	 * segment began, and exactTimerLast sums the finished segments.
	 */
	static private float distance = 0; // distance current program
	static private long timer = 0; // Program timer
	static private long exactTimerStarted = 0; //using system.currenttimemillis
	static private long exactTimerLast = 0; //using system.currenttimemillis
	static private boolean started = false; // timer activated
	
	static private int voltage = 0;
	
	public static final String DELIMETER = "|";
	
	static private Position position = new Position();
	
	static private boolean updated = false;

	public static final byte VALIDITY_OK = 0;
	public static final byte VALIDITY_SPEED_INVALID = 1;
	public static final byte VALIDITY_SPEED_ZERO = 2;
	public static final byte VALIDITY_LOCATION_INVALID = 3;
	
	/**
	 * Lap number kept in the range 0 to 99 by incLap.
	 */
	static private byte lap = 0;
	
	/**
	 * Altitude baseline from which climb is measured.
	 */
	static private float alt0 = 0;
	static private float climb = 0;
	
	static private byte validity = 0;
	
	static public final int DEVICE_STATUS_BAD = 0;
	static public final int DEVICE_STATUS_OK = 1;
	
	public static final int CALIBRATION_START = 0;
	public static final int CALIBRATION_STOP = 1;
	public static final int CALIBRATION_CANCEL = 2;
	
	/**
	 * Parallel lists of Short values filled by parseMagneticTablePacket; index i of each list
	 * forms one point.
	 */
	private static Vector tableX = new Vector();
	private static Vector tableY = new Vector();
	
	/**
	 * Raw values copied from the latest binary packet.
	 */
	private static int currentX = 0;
	private static int currentY = 0;
	private static int rotationCount = 0;
	private static int cadenceClicks;
	private static int cadencePeriod;
	
	public static int getCurrentX() {
		return currentX;
	}
	public static void setCurrentX(int aCurrentX) {
		currentX = aCurrentX;
	}
	public static int getCurrentY() {
		return currentY;
	}
	public static void setCurrentY(int aCurrentY) {
		currentY = aCurrentY;
	}
	public static int getRotationCount() {
		return rotationCount;
	}
	public static void setRotationCount(int aRotationCount) {
		rotationCount = aRotationCount;
	}
	
	public static int getCadencePeriod() {
		return cadencePeriod;
	}
	
	private static byte statusMagneticCalibration = 0;
	
	public static byte getPacketCounter() {
		return packetCounter;
	}
	
	public static byte getPacketId() {
		return packetId;
	}
	
	/**
	 * Distance divided by exact elapsed time, scaled by 3600; distance 1000 over 360000 elapsed
	 * gives 10. Zero elapsed time returns 0 instead of dividing.
	 */
	public static float getAvgSpeed() {
		long elapsed = getExactTimer();
		return elapsed==0?0:3600*distance/elapsed;
	}
	
	/**
	 * Pace is 60 divided by the average speed, so a speed of 12 gives 5. Speeds at or below 0.1
	 * return infinity rather than a huge number.
	 */
	public static float getAvgPace(boolean useUnit) {
		float result = getAvgSpeed();
		
		if (result <=0.1)
			return Float.POSITIVE_INFINITY;
		
		if (useUnit)
			result = ApplConfig.metricToUserUnit(result);
		
		return 60/result;
	}
	
	
		
	/**
	 * While running, climb is recomputed from the current altitude; when stopped, the value frozen
	 * by setStarted(false) is returned.
	 */
	public static float getClimb() {
		if (started)
			climb = position.getAltitude()-alt0;
		return climb;
	}
	
	public static void resetClimb() {
		alt0 = position.getAltitude();
		climb = 0;
	}
	
	
	public static float getMaxSpeed() {
		return maxSpeed;
	}
		
	/**
	 * Pace at the maximum speed; a maximum below ApplConfig.getV0 returns infinity.
	 */
	public static float getMinPace(boolean useUnit) {
		float result = getMaxSpeed();
		
		if (result < ApplConfig.getV0())
			return Float.POSITIVE_INFINITY;
		
		if (useUnit)
			result = ApplConfig.metricToUserUnit(result);
		
		return 60/result;
	}
	
	
	public static void updateMaxSpeed() {
		if (maxSpeed < velocity)
			maxSpeed = velocity;
	}
	
	    private static long freeFallTime = 0;
		private static int magneticXRange = 0;
		private static int magneticYRange = 0;
	 
	    /**
	     * Reads only the one character after the "m" prefix as the status byte, so "m1>" gives 1;
	     * a non-digit there throws NumberFormatException.
	     */
	    private static void parseMagneticCalibrationPacket(String packet) {
			statusMagneticCalibration = Byte.parseByte(packet.substring(PACKET_PREFIX[PACKET_TYPE_MAGNETIC_CALIBRATION].length(),PACKET_PREFIX[PACKET_TYPE_MAGNETIC_CALIBRATION].length()+1));
	    }

		
	
	private static void updateMaxSpeed(float currentSpeed) {
		if (maxSpeed < currentSpeed)
			maxSpeed = currentSpeed;
	}
	
	public static float getTotalDistance() {
		return totalDistance;
	}
	
	public static void setTotalDistance(float totalDistance) {
		Protocol.totalDistance = totalDistance;
	}

	/**
	 * NaN or infinite distance is reported as 0.
	 */
	public static float getDistance() {
		return Float.isNaN(distance) || Float.isInfinite(distance) ? 0 : distance;
	}

	public static long getTimer() {
		return timer;
	}

	/**
	 * Adds the running segment to the finished ones; with exactTimerLast 5000 and a start 2000 ms
	 * ago, the result is 7000.
	 */
	public static long getExactTimer() {
		return started ? System.currentTimeMillis() - exactTimerStarted + exactTimerLast
		 : exactTimerLast;
	}

	
	public static void setTimer(long t) {
		timer = t ;
	}

	public static void incTimer(long t) {
		timer += t ;
	}


	public static boolean isStarted() {
		return started;
	}

	/**
	 * Calls are expected to alternate true and false. The climb is frozen before started changes,
	 * because getClimb recomputes only while started. The altitude baseline is reset only for lap
	 * 0 or 1, so later laps keep measuring from the earlier baseline. Starting stamps the segment
	 * start, and stopping adds the segment's length to exactTimerLast.
	 */
	public static void setStarted(boolean aStarted) {
		if (!aStarted)
			climb=getClimb();
		if (lap <= 1 && aStarted)
			alt0 = position.getAltitude();
		started = aStarted;
		if (aStarted)
			exactTimerStarted = System.currentTimeMillis();
		else
			exactTimerLast += System.currentTimeMillis()-exactTimerStarted;
	}
	
	/**
	 * Clears only motion state; the next composite packet then starts acceleration at zero.
	 */
	public static void reset() {
		setReset(true);
		v_old = 0;
		a_old = 0;
		velocity = 0;
		acceleration = 0;
	}

	/**
	 * Clears one program's statistics and restarts the exact timer base; totalDistance and started
	 * are left as they are.
	 */
	public static void resetStats() {
		maxSpeed = 0;
		timer = 0;
		alt0 = position.getAltitude();
		climb = 0;
		distance = 0;
		lap = 0;
		
		CadenceCalculator.resetGravity();
		freeFallTime = 0;
		exactTimerLast = 0;
		exactTimerStarted = System.currentTimeMillis();
		CadenceStats.reset();
		PowerStats.reset();
	}
	
	/**
	 * Adds to reset and resetStats by stopping the program and clearing the lifetime distance.
	 */
	public static void masterReset() {
		reset();
		resetStats();
		started = false;
		totalDistance = 0;		
	}

	/**
	 * Adds one sample to each of the cadence and power statistics.
	 */
	public static void updateStats() {
		CadenceStats.update(CadenceCalculator.getCadence());
		PowerStats.update(PowerCalculator.getPower(), PowerCalculator.getGrade());
	}

	public static void incrementDistance(float d) {
		distance += d;
	}

	public static void incrementTotalDistance(float d) {
		totalDistance += d;
	}

	/**
	 * Version 1 sends "a" and version 2 sends "c". Any other version sends "x" followed by one
	 * character built from the pre-incremented counter byte (a counter of 4 sends "x" plus the
	 * character for byte 5). That character is decoded with the platform default charset.
	 */
	public static String getUpdateRequest() {
		String count_str;
		switch (ApplConfig.getProtocolVersion()) {
			case 1:
				count_str=Protocol.PACKET_UPDATE_REQUEST;
				break;
			case 2:
				count_str=Protocol.PACKET_UPDATE_REQUEST2;
				break;
			default:		
				count_str=Protocol.PACKET_UPDATE_REQUEST3+
					new String(new byte[] {++packetCounter});
		}
		return count_str;
		
	}
	
	public static final String getCoordinatePacket(float coordinate) {
		return PACKET_PREFIX[PACKET_TYPE_DISTANCE_TRAVELED] + coordinate + PACKET_SUFFIX;
	}

	public static String getCoordinatePacket() {
		return getCoordinatePacket(coordinate);
	}
	
	public static final String getVelocityPacket(float vel) {
		return PACKET_PREFIX[PACKET_TYPE_VELOCITY] + vel + PACKET_SUFFIX;
	}
	
	public static String getVelocityPacket() {
		return getVelocityPacket(velocity);
	}

	/**
	 * Builds "cp|coordinate|time|1>", the field order parseCompositePacket reads; coordinate 2.5
	 * and time 500 give "cp|2.5|500|1>".
	 */
	public static final String getCompositePacket(float coordinate, float velocity, float acceleration, long time) {
		return new StringBuffer()
			.append(PACKET_PREFIX[PACKET_TYPE_COMPOSITE]).append(coordinate).append(DELIMETER)
			.append(time).append(DELIMETER).append("1")
			.append(PACKET_SUFFIX)
			.toString();

	}
	
	public static String getCompositePacket() {
		return getCompositePacket(coordinate,velocity,acceleration,time);
	}
	
	/**
	 * Builds "cr|time|coordinate|velocity|acceleration|1>", the field order parseCompositePacket2
	 * reads.
	 */
	public static String getCompositePacket2() {
		return new StringBuffer()
			.append(PACKET_PREFIX[PACKET_TYPE_COMPOSITE2]).append(time).append(DELIMETER)
			.append(coordinate).append(DELIMETER)
			.append(velocity).append(DELIMETER)
			.append(acceleration).append(DELIMETER)
			.append("1")
			.append(PACKET_SUFFIX)
			.toString();
	}
	
	public static String getSettingsPacket(int ratio) {
		return new StringBuffer()
		.append(PACKET_PREFIX[PACKET_TYPE_SETTINGS]).append(ratio).append(PACKET_SUFFIX)
		.toString();
	}
	
	public static final String getAccelerationPacket(float acceleration) {
		return PACKET_PREFIX[PACKET_TYPE_ACCELERATION] + acceleration + PACKET_SUFFIX;
	}
	
		
	/**
	 * Returns the percentage of steps between consecutive table points whose squared length is
	 * under 50, and records the X and Y spans of the table. For the points (0,0), (3,4) and
	 * (20,0), the steps give 25 (counted) and 305 (not counted), so the factor is 100*1/2 = 50,
	 * with spans of 20 and 4. Tables with fewer than two points or lists of unequal length return
	 * 100.
	 */
	public static final float calculateDeviationFactor() {
				
		float factor = 100;
		if (tableX == null || tableY == null || tableX.size() <= 1 || tableX.size() != tableY.size())
			return factor;
		
				
		int size = tableX.size();
		short maxX = 0;
		short minX = 0;
		short maxY = 0;
		short minY = 0;
		if (size > 1) {
			maxX = ((Short)tableX.elementAt(0)).shortValue();
			minX = maxX;
			maxY = ((Short)tableY.elementAt(0)).shortValue();
			minY = maxY;
		}
			
		
		// count consecutive table points that lie close to each other
		int num = 0;
		for (int i = 1; i < size; i++ ) {
		     short value = ((Short)tableX.elementAt(i)).shortValue();
			 if (value > maxX)
				maxX = value;
			 if (value < minX)
			    minX = value;
			 value = ((Short)tableY.elementAt(i)).shortValue();
			 if (value > maxY)
				maxY = value;
			 if (value < minY)
			    minY = value;
		     // The step is taken from the previous point, so the first point only seeds the
		     // minimum and maximum.
		     int x = ((Short)tableX.elementAt(i)).shortValue() - ((Short)tableX.elementAt(i-1)).shortValue();
		     int y = ((Short)tableY.elementAt(i)).shortValue() - ((Short)tableY.elementAt(i-1)).shortValue();
		     int r2 = x*x+y*y; 
		     if (r2 < 50) {
		    	 num++;		    	 
 		     }
		}
		
		magneticXRange = maxX-minX;
		magneticYRange = maxY-minY;
		
		// Float arithmetic keeps the fraction; an int division would give 0 for any count below
		// size-1.
		factor = num;
		factor *= 100;
		factor /= size-1;
					
		return factor;
	}

	
	
	public static String getAccelerationPacket() {
		return getAccelerationPacket(acceleration);
	}
	
	public static String getCalibrationRequestPacket(int state) {
		return new StringBuffer()
		.append(PACKET_PREFIX[PACKET_TYPE_CALIBRATION_REQUEST]).append(state).append(PACKET_SUFFIX)
		.toString();
	}
	
	/**
	 * The prefix may appear anywhere, not only at the start; a packet with no known prefix gives
	 * PACKET_TYPE_UNKNOWN.
	 */
	public static final int getPacketType(String packet) {
		for(int i=0; i < PACKET_PREFIX.length; i++) {
			if (packet.indexOf(PACKET_PREFIX[i]) > -1)
				return i;
		}
		return PACKET_TYPE_UNKNOWN;
	}
	
	/**
	 * Parses the text between the prefix and the first suffix after it, so "se|26>" gives 26. A
	 * missing suffix reads to the end, and a missing prefix returns 0.
	 */
	public static final int  parseIntValue(String item, String prefix, String sufix) {
		int val = 0;
		int i = item.indexOf(prefix);
		if (i > -1) {
			int l = item.indexOf(sufix, i);
			if ( l <= 0)
				l = item.length();
			val = Integer.parseInt(item.substring(prefix.length() + i, l));
		}
		return val;
	}
	
	/**
	 * Same extraction as parseIntValue, parsed as a float.
	 */
	public static final float  parseFloatValue(String item, String prefix, String sufix) {
		float val = 0;
		int i = item.indexOf(prefix);
		if (i > -1) {
			int l = item.indexOf(sufix, i);
			if ( l <= 0)
				l = item.length();
			val = Float.parseFloat(item.substring(prefix.length() + i, l));
		}
		return val;
	}
	
	/**
	 * Cuts at the first ">" and splits the text after "cp|" on "|". Field 1 is the coordinate and
	 * field 2 the time; later fields are skipped. "cp|2.5|500|1>" sets coordinate 2.5 and time
	 * 500.
	 */
	public static void parseCompositePacket(String item) {
		int len = item.indexOf(PACKET_SUFFIX);
		if ( len <= 0)
			len = item.length();
		
		 if (item.indexOf(PACKET_PREFIX[PACKET_TYPE_COMPOSITE]) > -1) {
			 String data = item.substring(item.indexOf(PACKET_PREFIX[PACKET_TYPE_COMPOSITE]) + PACKET_PREFIX[PACKET_TYPE_COMPOSITE].length(), len);
			 
			 int cnt = 0;
			 while(data.length() > 0) {
				 String parsed;
				 cnt++;
				 if (data.indexOf(DELIMETER) > -1) {
				   parsed = data.substring(0, data.indexOf(DELIMETER));
				   data = data.substring(data.indexOf(DELIMETER) + DELIMETER.length(), data.length());
				 } else {
					parsed = data;
					data = "";
				 }
				 if (cnt == 1) 
					coordinate = Float.parseFloat(parsed);
				 if (cnt == 2) 
					time = Integer.parseInt(parsed);
			 }
		 }
	 }
	
	/**
	 * Same splitting after "cr|"; fields 1 to 4 are time, coordinate, velocity and acceleration,
	 * and the trailing field is skipped.
	 */
	public static void parseCompositePacket2(String item) {
		int len = item.indexOf(PACKET_SUFFIX);
		if ( len <= 0)
			len = item.length();
		
		 if (item.indexOf(PACKET_PREFIX[PACKET_TYPE_COMPOSITE2]) > -1) {
			 String data = item.substring(item.indexOf(PACKET_PREFIX[PACKET_TYPE_COMPOSITE2]) + PACKET_PREFIX[PACKET_TYPE_COMPOSITE2].length(), len);
			 
			 int cnt = 0;
			 while(data.length() > 0) {
				 String parsed;
				 cnt++;
				 if (data.indexOf(DELIMETER) > -1) {
				   parsed = data.substring(0, data.indexOf(DELIMETER));
				   data = data.substring(data.indexOf(DELIMETER) + DELIMETER.length(), data.length());
				 } else {
					parsed = data;
					data = "";
				 }
				 if (cnt == 1) 
					time = Integer.parseInt(parsed);
				 if (cnt == 2) 
					coordinate = Float.parseFloat(parsed);
				 if (cnt == 3) 
						velocity = Float.parseFloat(parsed);
				 if (cnt == 4) 
						acceleration = Float.parseFloat(parsed);
			 }
		 }
	 }
	
	
	/**
	 * Reads up to three fields after the first "v": the voltage kept here, then the consumption
	 * rate and battery capacity passed on to ApplConfig.
	 */
	public static void parseVoltagePacket(String item) {
		int len = item.indexOf(PACKET_SUFFIX);
		if ( len <= 0)
			len = item.length();
		
		 if (item.indexOf(PACKET_PREFIX[PACKET_TYPE_VOLTAGE]) > -1) {
			 String data = item.substring(item.indexOf(PACKET_PREFIX[PACKET_TYPE_VOLTAGE]) + PACKET_PREFIX[PACKET_TYPE_VOLTAGE].length(), len);
			 
			 int cnt = 0;
			 while(data.length() > 0) {
				 String parsed;
				 cnt++;
				 if (data.indexOf(DELIMETER) > -1) {
				   parsed = data.substring(0, data.indexOf(DELIMETER));
				   data = data.substring(data.indexOf(DELIMETER) + DELIMETER.length(), data.length());
				 } else {
					parsed = data;
					data = "";
				 }
				 if (cnt == 1) 
					 voltage = Integer.parseInt(parsed);
				 if (cnt == 2) 
					 ApplConfig.setConsumptionRate(Integer.parseInt(parsed));
				 if (cnt == 3) 
					 ApplConfig.setBatteryCapacity(Integer.parseInt(parsed));
			 }
		 }
	 }
	
	/**
	 * Replaces both tables with new lists, so references obtained earlier keep the old points.
	 * Each row is "x|y\r\n", and rows are read while more than 3 characters remain, so every row,
	 * the last one included, must end with CRLF. "t10|-5\r\n12|-3\r\n>" gives X [10, 12] and Y
	 * [-5, -3].
	 */
	public static void parseMagneticTablePacket(String item) {
		int len = item.indexOf(PACKET_SUFFIX);
		if ( len <= 0)
			len = item.length();
		String sep = "\r\n";
		 if (item.indexOf(PACKET_PREFIX[PACKET_TYPE_MAGNETIC_CALIBRATION_TABLE]) > -1) {
			 String data = item.substring(item.indexOf(PACKET_PREFIX[PACKET_TYPE_MAGNETIC_CALIBRATION_TABLE]) + PACKET_PREFIX[PACKET_TYPE_MAGNETIC_CALIBRATION_TABLE].length(), len);
			 
			 int cnt = 0;
			 tableX = new Vector();
			 tableY = new Vector();
			 
			 while(data.length() > 3) {
				tableX.addElement(new Short(Short.parseShort(data.substring(0,data.indexOf("|")))));
				tableY.addElement(new Short(Short.parseShort(data.substring(data.indexOf("|")+1,data.indexOf(sep)))));
				data = data.substring(data.indexOf(sep)+2, data.length());

				cnt++;
			 }
		 }
	 }

	/**
	 * Parses version 3 composite packet received in
	 * binary (short) form
	 * @param input
	 * @throws IOException
	 */
	public static void parseCompositePacketV3(DataInputStream input) throws IOException {
        // Fields are read big-endian in this fixed order: a byte id, an int time, three ints, two
        // unsigned shorts, two unsigned bytes and an int period, 27 bytes in all.
        packetId = input.readByte();
        setTime(input.readInt()); //4
        int i = input.readInt(); //4
        // Coordinate, velocity and acceleration arrive as thousandths, so 2500 becomes 2.5.
        setCoordinate(i/1000f);        
        i = input.readInt(); //4
        setVelocity(i/1000f);
        i = input.readInt(); //4
        setAcceleration(i/1000f);
        currentX = input.readUnsignedShort();
        currentY = input.readUnsignedShort();
        rotationCount = input.readUnsignedByte(); //1
        cadenceClicks = input.readUnsignedByte(); //1
        cadencePeriod = input.readInt(); //4
        // The sensor cadence is updated first. While running, one sample goes into both
        // statistics; otherwise only the displayed current cadence is refreshed from the sensor.
        CadenceCalculator.updateSensorCadence(cadenceClicks, time, cadencePeriod);
        if (started)
        	updateStats();        		
        else
        	CadenceStats.setCurrentCadence(CadenceCalculator.getSensorCadence());
		// Set last, so a reader that sees the flag also finds every field stored.
		freshPacket = true;
	}

	/**
	 * Read and clear: a second call returns false until the next binary packet is parsed.
	 */
	public static boolean isFreshPacket() {
		if (freshPacket) {
			freshPacket = false;
			return true;
		}
		return false;
	}
	
	public static int getCadenceClicks() {
		return cadenceClicks;
	}

	/**
	 * Stores the detected type in packetType and then dispatches on it; unknown types and types
	 * with no case here change nothing else.
	 */
	public static void parsePacket(String item) throws Exception {
		packetType = getPacketType(item);
		
		switch (packetType) {
			case PACKET_TYPE_COMPOSITE:
				// coordinate and time
				parseCompositePacket(item);
				
				v_old = velocity;
				
				// Velocity is derived from the interval's distance and duration; getVelocitySI
				// later divides it by 3.6.
				velocity = 3600*coordinate/time;

				if (isReset()) { // reset request, a_old = 0;
					acceleration = 0;
					a_old = 0;
					setReset(false);
				} else {
					a_old = acceleration;
					// Exponential smoothing with weight w. For w 0.5, a velocity rising from 10 to
					// 12 over time 500, and a previous acceleration of 2, the result is
					// 0.5*1000*2/500 + 0.5*2 = 3.
					acceleration = ApplConfig.smoothAccWeight*1000*(velocity - v_old)/time + (1-ApplConfig.smoothAccWeight)*a_old;
				}
				
				// A packet with velocity above 200 or coordinate above 500 still updates velocity
				// and acceleration but adds nothing to the totals. A NaN value also fails the test
				// and is skipped.
				if (!(velocity <= 200 && coordinate <= 500))
					// Glitch cleanup
					break;
				
				// Lifetime distance counts even when no program is running.
				totalDistance+=coordinate;
				
				if (started) {
					timer += time;
					distance += coordinate;
					updateMaxSpeed(velocity);
				}
				
				break;
			case PACKET_TYPE_SETTINGS:
				setWheelRatio(parseIntValue(item,PACKET_PREFIX[packetType],PACKET_SUFFIX));
				break;
			case PACKET_TYPE_COMPOSITE2:
				parseCompositePacket2(item);
				
				// Same limit as for the first composite packet; here velocity and acceleration
				// come straight from the packet.
				if (!(velocity <= 200 && coordinate <= 500))
					// Glitch cleanup
					break;
				
				totalDistance+=coordinate;
				
				if (!started) 
					break;
				
	
				timer += time;
				distance += coordinate;
				updateMaxSpeed(velocity);
			break;
			// Parses nothing itself and accumulates from the coordinate, time and velocity already
			// stored by parseCompositePacketV3.
			case PACKET_TYPE_COMPOSITE_V3:
				
				if (!(velocity <= 200 && coordinate <= 500)) // Glitch cleanup
					break;
				
				totalDistance+=coordinate;
				
				if (!started) 
					break;

				timer += time;
				distance += coordinate;
				updateMaxSpeed(velocity);
				
			break;
			case PACKET_TYPE_MAGNETIC_CALIBRATION_TABLE:
				parseMagneticTablePacket(item);
				break;
			case PACKET_TYPE_MAGNETIC_CALIBRATION:
				parseMagneticCalibrationPacket(item);
				break;
			case PACKET_TYPE_VOLTAGE:
				parseVoltagePacket(item);
				break;
				
		}
	}

	public static float getVelocity() {
		return velocity;
	}

	/**
	 * 60 divided by the current velocity, so a velocity of 12 gives 5. Speeds at or below
	 * ApplConfig.getV0 return infinity.
	 */
	public static float getPace(boolean useUnit) {
		
		if (velocity <= ApplConfig.getV0())
			return Float.POSITIVE_INFINITY;

		float result = velocity;
		
		
		if (useUnit)
			result = ApplConfig.metricToUserUnit(velocity);
		
		return 60/result;
	}
	
	/**
	 * True when the current velocity is below 0.2.
	 */
	public static boolean isVinfsmall() {
		return velocity < 0.2;
	}
	
	public static double getVelocitySI() {
		return velocity / 3.6;
	}

	public static void setVelocity(float velocity) {
		Protocol.velocity = velocity;
	}

	public static float getAcceleration() {
		return acceleration;
	}
	
	public static double getAccelerationSI() {
		return acceleration / 3.6;
	}

	public static void setAcceleration(float acceleration) {
		Protocol.acceleration = acceleration;
	}

	public static float getCoordinate() {
		return coordinate;
	}

	public static void setCoordinate(float coordinate) {
		Protocol.coordinate = coordinate;
	}

	public static long getTime() {
		return time;
	}

	public static void setTime(long time) {
		Protocol.time = time;
	}

	public static int getStatus() {
		return status;
	}

	public static void setStatus(int status) {
		Protocol.status = status;
	}

	public static int getWheelRatio() {
		return wheelRatio;
	}

	public static void setWheelRatio(int wheelRatio) {
		Protocol.wheelRatio = wheelRatio;
	}

	public static int getCalibrationRequest() {
		return calibrationRequest;
	}

	public static void setCalibrationRequest(int calibrationRequest) {
		Protocol.calibrationRequest = calibrationRequest;
	}

	public static int getPacketType() {
		return packetType;
	}

	public static void setPacketType(int packetType) {
		Protocol.packetType = packetType;
	}

	public static boolean isReset() {
		return reset;
	}

	public static void setReset(boolean reset) {
		Protocol.reset = reset;
	}

	public static int getVoltage() {
		return voltage;
	}

	public static void setVoltage(int aVoltage) {
		voltage = aVoltage;
	}

	public static Position getPosition() {
		return position;
	}

	/**
	 * Updates the shared Position instance, which getPosition also hands out, so holders of that
	 * reference see the change.
	 */
	public static void setPosition(double lat, double lon, float alt) {
		position.set(lat, lon, alt);
	}

	public static boolean isUpdated() {
		return updated;
	}

	public static void setUpdated(boolean aUpdated) {
		updated = aUpdated;
	}

	public static byte getLap() {
		return lap;
	}

	public static void setLap(byte aLap) {
		lap = aLap;
	}
	
	/**
	 * Counts up to 99 and then wraps to 0.
	 */
	public static void incLap() {
		if (lap < 99)
		   lap++;
		else
		   lap = 0;
	}

	public static byte getValidity() {
		return validity;
	}

	public static void setValidity(byte aValidity) {
		validity = aValidity;
	}

	
	
	/**
	 * Returns the live list; the next table packet replaces it with a new one.
	 */
	public static Vector getTableX() {
		return tableX;
	}
	public static void setTableX(Vector aTableX) {
		tableX = aTableX;
	}
	public static Vector getTableY() {
		return tableY;
	}
	public static void setTableY(Vector aTableY) {
		tableY = aTableY;
	}
	public static byte getStatusMagneticCalibration() {
		return statusMagneticCalibration;
	}
	public static void setStatusMagneticCalibration(byte aStatusMagneticCalibration) {
		statusMagneticCalibration = aStatusMagneticCalibration;
	}
	
	public static long getFreeFallTime() {
		return freeFallTime;
	}
	public static void setFreeFallTime(long aFreeFallTime) {
		freeFallTime = aFreeFallTime;
	}
	
	public static void incFreeFallTime(long aFreeFallTime) {
		freeFallTime += aFreeFallTime;
	}

	public static int getMagneticXRange() {
		return magneticXRange;
	}

	public static int getMagneticYRange() {
		return magneticYRange;
	}
	
	 /**
	  * Running power totals and the grade range of one program, cleared by Protocol.resetStats.
	  */
	 public static class PowerStats {
		private static int powerSum;
		private static int maxPower;
		private static int currentPower;
		private static int cycleCount;
		private static float currentGrade;
		private static float maxGrade;
		private static float minGrade;
		
		private static float x;
		private static float y;
		private static float z;
		
		/**
		 * Power is always counted, but a grade beyond plus or minus 99 is dropped after the power
		 * has been recorded. Because the extremes start at 0, the grade range always includes 0.
		 */
		public static void update(int power, float grade) {
			currentPower = power;
			powerSum += power;
			cycleCount++;
			if (power > maxPower)
				maxPower = power;
			
			if (grade > 99 || grade < -99)
				return;
							
			currentGrade = grade;
			if (grade > maxGrade) 
				maxGrade = grade;
			if (grade < minGrade) 
				minGrade = grade;
						
		}
		
		public static void reset() {
			currentPower = 0;
			powerSum = 0;
			maxPower = 0;
			cycleCount = 0;
			maxGrade = 0;
			minGrade = 0;
			currentGrade = 0;
		}
		
		/**
		 * Integer division truncates, so a sum of 251 over 2 cycles gives 125.
		 */
		public static int getAveragePower() {
			return cycleCount == 0 ? 0 :  powerSum / cycleCount;
		}
		
		public static int getMaxPower() {
			return maxPower;
		}
		
		public static int getCurrentPower() {
			return currentPower;
		}
		
		public static float getCurrentGrade() {
			return currentGrade;
		}
		
		/**
		 * Unlike update, this applies no plus-or-minus 99 filter, and it widens the extremes only
		 * while the outer program is started.
		 */
		public static void updateCurrentGrade(float grade) {
			currentGrade = grade;
			if (started) {
				if (grade > maxGrade) 
					maxGrade = grade;
				if (grade < minGrade) 
					minGrade = grade;
			}
		}
		
		public static float getMaxGrade() {
			return maxGrade;
		}
		
		public static float getMinGrade() {
			return minGrade;
		}
		
		public static float getX() {
			return x;
		}
		
		public static float getY() {
			return y;
		}
		
		public static float getZ() {
			return z;
		}

		/**
		 * Stores three values that getX, getY and getZ return.
		 */
		public static void setLevel(float ax, float ay, float az) {
			x = ax;
			y = ay;
			z = az;
		}

		
		
	 }
	 
	/**
	 * Running cadence totals of one program, cleared by Protocol.resetStats.
	 */
	public static class CadenceStats {

		private static int cycleCount = 0;
		private static int cadenceMax = 0;
		private static int cadenceSum = 0;
		private static int currentVal = 0;
		
		/**
		 * Integer average of the samples passed to update; 0 before any sample.
		 */
		public static int getAverage() {
			return cycleCount == 0 ? 0 :  cadenceSum / cycleCount;
		}
		
		public static int getMax() {
			return cadenceMax;
		}
		
		public static int getCurrentCadence() {			
			return currentVal;
		}
		
		public static void setCurrentCadence(int val) {
			currentVal = val;
		}
		
		/**
		 * Each call counts one sample and also sets the displayed current value.
		 */
		public static void update(int cadenceVal) {
			cadenceSum += cadenceVal;
			cycleCount++;
			if (cadenceVal > cadenceMax)
				cadenceMax = cadenceVal;
			currentVal = cadenceVal;
		}
		
		public static void reset() {
			cycleCount = 0;
			cadenceMax = 0;
			cadenceSum = 0;
			currentVal = 0;
		}

	}

 
}
