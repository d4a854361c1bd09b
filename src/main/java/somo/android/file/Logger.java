/*
 * Writes one CSV log per session. startLog opens a file named from the clock, lap and sport, and
 * writes a header. log() and logNoLocation() append rows built from the shared Protocol,
 * ApplConfig and CadenceCalculator state. stopLog() appends a 21-byte binary trailer of trip
 * totals and closes the file, and readComment() reads that trailer back. Rows are written only
 * between a successful startLog and stopLog.
 */
package somo.android.file;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.GregorianCalendar;

import somo.common.ApplConfig;
import somo.common.Protocol;
import somo.phone.accelerometer.CadenceCalculator;

public class Logger {
    
    private static final String TAG = "Logger";
    private Context context;
    private String dir;
    
    FileOutputStream out;
    /**
     * Set only once startLog has written the header; log() drops rows while it is false.
     */
    private boolean started;
    /**
     * Cumulative free-fall time at the previous row, so each row records only the increase since
     * then.
     */
    private int prevFreeFallTime;

    /**
     * Builds yyMMddHHmmss from the local clock, then the lap as at least two digits, a sport
     * suffix and the extension. For example, lap 3 with biking and csv ends in 03_mtb.csv. Sports
     * not in the switch get no suffix, and a null prefix counts as empty.
     */
    public static String getLogFileName(String prefix, String ext) {
	
        // Fill the string buffer
	GregorianCalendar cal = new GregorianCalendar();
	StringBuilder logFileName = new StringBuilder(16);
	int val;

	// Get year 
	val = cal.get(Calendar.YEAR);
	String year = String.valueOf(val);
	if (year.length() > 2) {
	    logFileName.append(year.substring(year.length() - 2));
	} else {
	    logFileName.append(year);
	}

	// Get month
	val = cal.get(Calendar.MONTH) + 1;
	// Calendar.MONTH is zero-based, hence the +1 above; single-digit values get a leading zero.
	if (val < 10) {
	    logFileName.append("0");
	}
	logFileName.append(val);

	// Get day of month
	val = cal.get(Calendar.DAY_OF_MONTH);
	if (val < 10) {
	    logFileName.append("0");
	}
	logFileName.append(val);

	// Get hour		
	val = cal.get(Calendar.HOUR_OF_DAY);

	if (val < 10) {
	    logFileName.append("0");
	}
	logFileName.append(val);

	// Get minute
	val = cal.get(Calendar.MINUTE);
	if (val < 10) {
	    logFileName.append("0");
	}
	logFileName.append(val);
	
	// Get second
	val = cal.get(Calendar.SECOND);
	if (val < 10) {
	    logFileName.append("0");
	}
	logFileName.append(val);

	// Get lap
	val = Protocol.getLap();
	if (val < 10) {
	    logFileName.append("0");
	}
	logFileName.append(val);
	
	// Append sport activity
	switch (ApplConfig.getSport()) {
	case ApplConfig.SPORT_BIKING:
	    logFileName.append("_mtb");
	    break;
	case ApplConfig.SPORT_DOWNHILL_SKIING:
	    logFileName.append("_ask");
	    break;
	case ApplConfig.SPORT_SNOWBOARDING:
	    logFileName.append("_snb");
	    break;
	case ApplConfig.SPORT_X_SKIING:
	    logFileName.append("_xcs");
	    break;
	case ApplConfig.SPORT_TRAIL_RUNNING:
	    logFileName.append("_trr");
	    break;
	case ApplConfig.SPORT_ROAD_CYCLING:
	    logFileName.append("_rdc");
	    break;
	}
	
	// Append extension
	logFileName.append(".");
	logFileName.append(ext);

	// Prepend the optional prefix
	String s = (prefix == null) ? "" : prefix;
	return s + logFileName.toString();	
    }
           
    public Logger(Context ctx) {
	context = ctx;
    }

    /**
     * startLog uses this folder only when no context was given.
     */
    public Logger(String folder) {
	dir = folder;
    }
    
    /**
     * Returns the file name even when opening or writing fails, and started then stays false. A
     * non-null title is written unchanged, so it needs its own line ending.
     */
    public String startLog(String title, String prefix) {

	// Resets the baseline so the first row of a new file reports the full cumulative free-fall
	// time.
	prevFreeFallTime = 0;
	String fileName = null;
	
	try {
	    // The default header has nine fields plus a trailing comma, the same layout log() and
	    // logNoLocation() write. The metric unit selects metric labels.
	    if (title == null) {
		boolean m = ApplConfig.getMeasuringUnit() == ApplConfig.MEASURING_UNIT_METRIC;
		// Compose default header of the report
		StringBuilder sb = new StringBuilder();
		sb.append("Time (ms)");
		sb.append(", Distance (");
		sb.append(m ? "m" : "ft");
		switch (ApplConfig.getSport()) {
		case ApplConfig.SPORT_X_SKIING:
		case ApplConfig.SPORT_TRAIL_RUNNING:
		    sb.append("), Pace (");
		    sb.append(m ? "min/km" : "min/mi");
		    break;
		default:
		    sb.append("), Speed (");
		    sb.append(m ? "kmh" : "mph");
	            break;
		}		
		sb.append("), Acceleration (");
		sb.append(m ? "kmh/s" : "mph/s");
		sb.append("), ");
		// The fifth column is air time for downhill skiing and snowboarding, stride for the two
		// pace sports, and cadence otherwise.
		switch (ApplConfig.getSport()) {
		case ApplConfig.SPORT_DOWNHILL_SKIING:
		case ApplConfig.SPORT_SNOWBOARDING:
		    sb.append("Air time (ms)"); 
		    break;
		case ApplConfig.SPORT_X_SKIING:
		case ApplConfig.SPORT_TRAIL_RUNNING:
		    sb.append("Stride (spm)"); 
		    break;
		default:
		    sb.append("Cadence (rpm)"); 
	            break;
	        }	        	
		sb.append(", Latitude, Longitude, Altitude(");
		sb.append(m ? "m" : "ft");
		sb.append("),\r\n");
		
		title = sb.toString();
	    }
	                    	        
            // Compose file name
            fileName = getLogFileName(prefix, "csv");
		    
            // Get file output stream
            if (context != null) {
                out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            } else {
        	File f = new File(dir, fileName);
        	// FileOutputStream creates or truncates the file whatever createNewFile returned.
        	f.createNewFile();
        	out = new FileOutputStream(f);
            }
            	    	
	    out.write(title.getBytes());
	    out.flush();
	    started = true;
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
	
	return fileName;
    }
    
    /**
     * Writes the trailer that readComment reads. It is '#', then the time as a 4-byte int, then
     * distance, average speed, max speed and a reserved zero as big-endian floats, 21 bytes in
     * all. A null stats closes the file without a trailer.
     */
    public synchronized void stopLog(TripStats stats) {
	
	if (out == null) {
	    return;
	}
	try {
	    if (stats != null) {
		DataOutputStream dos = new DataOutputStream(out);
		dos.write("#".getBytes()[0]);
		// Narrowing to int keeps the trailer at 21 bytes; times beyond the int range wrap.
		dos.writeInt((int)stats.time);
		dos.writeFloat(stats.distance); 
		dos.writeFloat(stats.avgSpeed);
		dos.writeFloat(stats.maxSpeed);
		dos.writeFloat(0f); // Reserved
		dos.flush();
		dos.close();
	    }
	    out.close();
	    out = null;
	    started = false;
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }   
    
    /**
     * Always closes the stream. Returns null when the file is shorter than 21 bytes, the byte 21
     * from the end is not '#' or the file cannot be read. The reserved float, lap and fileName are
     * not read.
     */
    public static TripStats readComment(FileInputStream is) {
	TripStats stats = new TripStats();
	FileChannel channel = null;
	try {
	    // available() counts the bytes left to read; fewer than 21 cannot hold a trailer.
	    if (is.available() < 21) { // read only last trama
		return null; // just return nothing
	    }
	    channel = is.getChannel();
	    // Seeks to exactly 21 bytes before the end, where stopLog's trailer starts.
	    channel.position(channel.size() - 21);
	    ByteBuffer buf = ByteBuffer.allocate(21);
	    channel.read(buf);
	    buf.rewind(); 
	    if (buf.get() != "#".getBytes()[0]) {
		return null;
	    }
	    stats.time = buf.getInt();
	    stats.distance = buf.getFloat();
	    stats.avgSpeed = buf.getFloat();
	    stats.maxSpeed = buf.getFloat();
	} catch (IOException e) {
	    e.printStackTrace();
	    stats = null;
	} finally {
	    if (channel != null) {
		try {
		    channel.close();
		} catch (IOException e) {}
	    }
	    if (is != null) {
		try {
		    is.close();
		} catch (IOException e) {}
	    }
	}
	return stats;
    }
    

    /**
     * Writes in the platform default charset and flushes after each row; ignored until a log is
     * started.
     */
    public synchronized void log(String value) {
        if (started) {
        	try {
        	    out.write(value.getBytes());
        	    out.flush();
        	} catch (IOException ex) {
        	    ex.printStackTrace();
        	}
        }        
    }    
    
    /**
     * Builds one row in header order. A field with no value is left empty rather than dropped, so
     * the columns stay aligned.
     */
    public synchronized void log() {
	if (started) {	
	    StringBuffer buffer = new StringBuffer();
	    buffer.append(Protocol.getTime());
	    buffer.append(",");
	    // Distance stays empty when the coordinate is zero or less while velocity is at or above
	    // V0.
	    if (!((Protocol.getCoordinate() <= 0) && (Protocol.getVelocity() >= ApplConfig.getV0()))) {
		// Log distance
		buffer.append(ApplConfig.formatDistance(Protocol.getCoordinate(), false).getDistance());
	    }
	    buffer.append(",");
	    switch (ApplConfig.getSport()) {
	    case ApplConfig.SPORT_X_SKIING:
	    case ApplConfig.SPORT_TRAIL_RUNNING:
		// Pace is written only when getPace(false) is finite.
		if (!Float.isInfinite(Protocol.getPace(false))) {
		    buffer.append(Protocol.getPace(true));
		}
		break;
	    default:
		// VALIDITY_SPEED_INVALID marks a rejected fix; its speed and acceleration are left empty.
		if (Protocol.getValidity() != Protocol.VALIDITY_SPEED_INVALID) {
		    buffer.append(ApplConfig.metricToUserUnit(Protocol.getVelocity())); // Log speed in file and km/hour or miles/hour
		}
                break;
	    }
	    buffer.append(",");
	    switch (ApplConfig.getSport()) {
	    case ApplConfig.SPORT_X_SKIING:
	    case ApplConfig.SPORT_TRAIL_RUNNING:
		break;
	    default:
		if (Protocol.getValidity() != Protocol.VALIDITY_SPEED_INVALID) {
		    buffer.append(ApplConfig.metricToUserUnit(Protocol.getAcceleration())); // Log acceleration in user units
		}
		break;
	    }
	    buffer.append(",");
			
	    switch (ApplConfig.getSport()) {
	    case ApplConfig.SPORT_DOWNHILL_SKIING:
	    case ApplConfig.SPORT_SNOWBOARDING:
		// Writes the increase since the previous row. For example, cumulative readings of 1500
		// then 1800 give 1500 then 300.
		buffer.append(Protocol.getFreeFallTime() - prevFreeFallTime);
		prevFreeFallTime = (int) Protocol.getFreeFallTime();
		break;
	     default:
		buffer.append(CadenceCalculator.getCadence());
                break;
	    }
	    buffer.append(",");

	    // Append latitude, longitude and altitude
	    appendPosition(buffer);
	    buffer.append(",");
	    buffer.append("\r\n");

	    // Log
	    log(buffer.toString());
	}
    }

    /**
     * Writes time, three empty fields, air time or cadence, then empty latitude, longitude and
     * altitude and the trailing comma. Locking happens inside log(String).
     */
    public void logNoLocation() {
	if (started) {	
	    StringBuffer buffer = new StringBuffer();
	    buffer.append(Protocol.getTime());
	    buffer.append(",");
	    buffer.append(","); // distance
	    buffer.append(","); // speed
	    buffer.append(","); // acceleration
			
	    switch (ApplConfig.getSport()) {
	    case ApplConfig.SPORT_DOWNHILL_SKIING:
	    case ApplConfig.SPORT_SNOWBOARDING:
		// Shares the baseline with log(), so deltas stay right when both kinds of rows are mixed.
		buffer.append(Protocol.getFreeFallTime() - prevFreeFallTime);
		prevFreeFallTime = (int) Protocol.getFreeFallTime();
		break;
	     default:
		buffer.append(CadenceCalculator.getCadence());
                break;
	    }
	    buffer.append(",,,,");
	    buffer.append("\r\n");

	    // Log
	    log(buffer.toString());
	}
    }
    
    /**
     * Without tracking or a fresh fix, two commas leave all three position columns empty.
     */
    private final void appendPosition(StringBuffer buff) {

	if (ApplConfig.isTracking() && Protocol.getPosition().isFresh()) {
	    buff.append(Protocol.getPosition().toString());
	} else {
	    buff.append(",,");
	}
    }
        
}
