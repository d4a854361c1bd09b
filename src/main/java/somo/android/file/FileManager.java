/*
 * Resolves a folder tree on external storage from a root path kept in preferences: a log folder, a
 * sound root, and a per-sport sound folder under it. On the first successful run it copies the
 * bundled audio assets into per-sport folders, and a preference flag records whether that copy
 * succeeded. The other methods look up sound files by name prefix and supported extension, list
 * sound folders and trip CSV logs, and open streams on them. initDataFolder must run before the
 * getters and lookups, since the folder fields are set there. The context is transient, so a
 * deserialized instance has no context until setContext is called.
 */
package somo.android.file;

import ac.core.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;

import somo.android.sound.SoundFactory;
import somo.common.ApplConfig;

/**
 * File Manager responsible for managing log and sound files locations in sdcard
 */
public class FileManager implements Serializable {
	
	private static final long serialVersionUID = -5940342009733220310L;

	public static final String TAG = "FILE_MANAGER";
	
	public static final String PREFERENCE_ROOT_FOLDER = "ROOT_FOLDER";
	
	private static final String PREFERENCE_SOUNDS_CREATED = "SOUNDS_CREATED";

	private transient Context context;
	
	private String logFolder;
	
	private String soundFolder;
	
	private String rootFolder;
	
	public FileManager(Context context){
		setContext(context);
	}

	/**
	 * Returns false only when the root folder cannot be created; the results of creating the
	 * subfolders are ignored. Paths are joined by plain string concatenation, with no separator
	 * added.
	 */
	public boolean initDataFolder(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		rootFolder = pref
						.getString(PREFERENCE_ROOT_FOLDER, 
							getContext().getString(R.string.default_root_folder));
		File dir = new File(rootFolder);
		// mkdir creates only the last path level, so a root whose parent is missing fails here and
		// shows the no-SD toast.
		if (!dir.exists()){
			try {
				boolean dirCreated = dir.mkdir();
				if (!dirCreated){
					Toast.makeText(getContext(), 
							R.string.message_folder_no_sd, 
								Toast.LENGTH_LONG).show();
					return false;
				}
			} catch (SecurityException ex){
				Log.e(TAG, "initDataFolder(): root folder cannot be created", ex);
				return false;
			}
		}
		
		logFolder = rootFolder + 
						getContext().getString(R.string.default_log_folder);
		dir = new File(logFolder);
		if (!dir.exists()){
			dir.mkdir();
		}
		dir = new File(rootFolder + getContext().getString(R.string.default_sound_root_folder));
		if (!dir.exists()){
			dir.mkdir();
		}
		soundFolder = rootFolder + 
						getContext().getString(R.string.default_sound_root_folder) + 		
							ApplConfig.getSoundFolder();
		dir = new File(soundFolder);
		if (!dir.exists()){
			dir.mkdir();
		}
		
		//save root folder changes
		SharedPreferences.Editor editor = pref.edit();
		// The resolved root, which is the resource default when the preference is unset, is
		// written back so later runs read it from preferences.
		editor.putString(PREFERENCE_ROOT_FOLDER, rootFolder);
		editor.commit();
		
		// The copy is retried on each call until one succeeds, because a failure stores false,
		// which reads the same as an absent flag.
		boolean soundsExtracted = pref.getBoolean(PREFERENCE_SOUNDS_CREATED, false);
		if (!soundsExtracted){
			editor = pref.edit();
			boolean success = copySounds();	
			if (success){
				editor.putBoolean(PREFERENCE_SOUNDS_CREATED, true);
			} else {
				editor.putBoolean(PREFERENCE_SOUNDS_CREATED, false);
			}
			editor.commit();
		}
		
		return true;
	}
	
	/**
	 * Recomputes the per-sport folder after ApplConfig's sound folder changes; it relies on
	 * rootFolder having been set by initDataFolder.
	 */
	public void updateSoundFolder(){
		soundFolder = rootFolder + 
						getContext().getString(R.string.default_sound_root_folder) + 
								ApplConfig.getSoundFolder();
		File dir = new File(soundFolder);
		if (!dir.exists()){
			dir.mkdir();
		}
	}
	
	/**
	 * For each short sport title in the resources, lists the assets under audio/<title> and copies
	 * each file into <sound root><title>/, overwriting existing files. A failure on one file or
	 * one sport sets the result to false but the loops go on, so the remaining files are still
	 * copied.
	 */
	private boolean copySounds(){
		boolean success = true;
		
		String[] sportsTitle = getContext().getResources().getStringArray(R.array.title_sport_short);
		
		for (String sportdir : sportsTitle){
			try {
				String[] fileList = getContext().getAssets().list("audio/" + sportdir);
				String assetRootFolder = "audio" + File.separator + sportdir + File.separator;
				String soundRootFolder = rootFolder + 
						getContext().getString(R.string.default_sound_root_folder) + 
							sportdir + File.separator;
				(new File(soundRootFolder)).mkdirs();
				for (String f : fileList){
					try {
						FileInputStream in;
						in = getContext().getAssets().openFd(assetRootFolder + f).createInputStream();
						FileOutputStream out = new FileOutputStream(soundRootFolder + f, false);
						FileChannel destination = out.getChannel();
						ReadableByteChannel source = Channels.newChannel(in);
						destination.transferFrom(source, 0, in.available());
						out.flush();
						destination.force(true);
						source.close();
						destination.close();
						in.close();
						out.close();
					} catch (Exception ex){
						//swallow exception and assume false
						success = false;
					}
				}
			} catch (Exception ex){
				//swallow exception and assume false
				success = false;
			}
		}
		
		return success;
	}

	/**
	 * Copies <name>.mp3 for each sound name of the current sport from the flat audio asset folder
	 * into soundFolder, and stops with false at the first IOException.
	 */
	@SuppressWarnings("unused")
	private boolean copySoundsOld(){
		boolean success = true;
		String name;
		List<String> names = SoundFactory.getSoundNames(ApplConfig.getSport());
		
		for (String n : names) {
			try {
				name = n + ".mp3";
				FileOutputStream out = new FileOutputStream(soundFolder + File.separator + name, false);
				FileInputStream in = getContext().getAssets().openFd("audio" + File.separator + name)
										.createInputStream();
				FileChannel destination = out.getChannel();
				ReadableByteChannel source = Channels.newChannel(in);
				destination.transferFrom(source, 0, in.available());
				out.flush();
				destination.force(true);
				source.close();
				destination.close();
				in.close();
				out.close();
				// Reached only when the copy succeeds; the failure steps below run only after a
				// caught IOException.
				continue;
			} catch (IOException ex){
				ex.printStackTrace();
			}
			success = false;
			break;
		}
		
		return success;
	}
	
	/**
	 * Log folder (absolute)
	 */
	public String getLogFolder() {
		return logFolder;
	}
	
	/**
	 * Sound folder (absolute)
	 */
	public String getSoundFolder() {
		return soundFolder;
	}
	
	public void setSoundFolder() throws IOException {
	}
	
	/**
	 * The caller owns the returned stream and must close it; the name is appended after a
	 * separator as given.
	 */
	public FileOutputStream getLogStream(String logName) throws IOException {
		return new FileOutputStream(getLogFolder() + File.separator + logName);
	}
	
	/**
	 * Returns the names of the subfolders of the sound root, or null when listFiles gives null for
	 * a missing or unreadable folder.
	 */
	public String[] listSoundFolders(){
		File d = new File(rootFolder + getContext().getString(R.string.default_sound_root_folder));
		File[] subs = d.listFiles(new FileFilter(){
			
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
			
		});
		if (subs != null){
			String[] result = new String[subs.length];
			for (int i = 0; i < subs.length; i++){
				result[i] = subs[i].getName();
			}
			return result;
		} else {
			return null;
		}
	}
	
	public String[] listSoundFiles(){
		return null;
	}
	
	/**
	 * Builds one report line for each expected sound name of the current sport. A name "go" with
	 * no matching file in the folder gives "go missing\n", and a match gives the file's own name
	 * followed by " loaded".
	 */
	public String checkSoundFolder(String soundFolder){
		String soundName;
		StringBuilder s = new StringBuilder();
		List<String> names = SoundFactory.getSoundNames(ApplConfig.getSport());
		File foundSound;
		File dir = new File(rootFolder + 
				getContext().getString(R.string.default_sound_root_folder) +
					"/"+ soundFolder);
			
		for (String n : names) {
			soundName = n;
			foundSound = findSound(soundName, dir);
			if (foundSound != null){
				s.append(foundSound.getName()).append(" loaded");
			} else {
				s.append(soundName).append(" missing");
			}
			s.append("\n");
		}
		return s.toString();
	}

   /**
    * A file matches when its lowercased name starts with soundName, which is not lowercased
    * itself, and when the text after its last dot is in SUPPORTED_SOUND_TYPES. A name with no dot
    * gives lastIndexOf -1, so the whole name is tested as the extension. The first match in
    * listFiles order is returned, and null is returned when nothing matches or the folder cannot
    * be listed.
    */
   private File findSound(final String soundName, File dir){
        File[] dirContent = dir.listFiles(new FileFilter(){
                
            public boolean accept(File pathname) {
                return pathname.getName().toLowerCase().startsWith(soundName)
                    && SoundFactory.SUPPORTED_SOUND_TYPES.contains(
                        pathname.getName().substring(pathname.getName().lastIndexOf(".")+1)
                    )
                ;
            }
            
        });
        File soundFound = null;
        //find first match
        if (dirContent != null && dirContent.length > 0){
        	soundFound = dirContent[0];
        }
        return soundFound;
    }
	
	public File findSound(String soundName){
		return findSound(soundName, new File(soundFolder));
	}
	
	/**
	 * Returns false only when the folder already exists; the result of mkdir does not change the
	 * return value.
	 */
	public boolean createNewSoundFolder(String folder) throws IOException{
		boolean result = true;
		File newSoundFolder = new File(rootFolder + getContext().getString(R.string.default_sound_root_folder) + folder);
		if (newSoundFolder.exists()){
			//folder exists, return false
			result = false;
		} else {
			newSoundFolder.mkdir();
		}
		return result;
	}
	
	
	/**
	 * The sport is used as a regex fragment as it stands, so it must carry its own leading
	 * underscore. With null, a path ending in "/12345678901234_abc.CSV" matches: fourteen digits,
	 * an underscore with three word characters, and .csv in any case.
	 */
	public List<String> listTrips(String sport) {
		// without a sport, any three-character sport suffix matches
		if (sport == null) sport = "_\\w{3}";
		final String s = sport;
		List<String> result = new ArrayList<String>();
		File d = new File(logFolder);
		File[] subs = d.listFiles(new FileFilter(){
			
			public boolean accept(File pathname) {
				return pathname.getPath().matches(".*/\\d{14}"+s+"\\.[cC][sS][vV]");
			}
			
		});
		// listFiles gives null for a missing or unreadable folder, which holds no trips
		for (int i = 0; subs != null && i < subs.length; i++){
			result.add(subs[i].getName());
		}
		return result;
	}
	
	/**
	 * The caller owns the returned stream and must close it.
	 */
	public FileInputStream getTripInputStream(String trip) throws FileNotFoundException {
		return new FileInputStream(getLogFolder() + File.separator + trip);
	}
	
	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
	
}
