/*
 * Plays buzzer tones through one shared ToneGenerator on the system audio stream. Callers pass an
 * index that is looked up in one of two tone tables, chosen once at class load by whether the
 * hardware reports the emulator name, so the same index plays different generator tones on
 * emulator and device.
 */
package jp.co.velralio.isdk.sdkservice.panel;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.util.Log;

/**
 * <p>
 * Buzzer Control Class
 * </p>
 * 
 */
public class Buzzer {

	private static final String TAG = Buzzer.class.getSimpleName();

	private static final String EMULATOR_HARDWARE = "goldfish"; // Build.HARDWARE of emulator

	/**
	 * Both tables hold nine entries at matching positions, so an index stays valid whichever table
	 * is active.
	 */
	private static final int[] MACHINE_TONE_TYPES = { 107, 108, 109,
			110, 111, 112, 113,
			114, 115 };

	private static final int[] EMULATOR_TONE_TYPES = { 88, 95, 25,
			42, 27, 22, 18,
			21, 53 };

	private static int[] toneTypes;

	private static Buzzer instance;

	private ToneGenerator toneGenerator;

	static {
		Log.d(TAG, "Build.HARDWARE=" + Build.HARDWARE);
		if (EMULATOR_HARDWARE.equals(Build.HARDWARE)) {
			toneTypes = EMULATOR_TONE_TYPES;
		} else {
			toneTypes = MACHINE_TONE_TYPES;
		}

		// Created after toneTypes is set, so play never sees a null table.
		instance = new Buzzer();
	}

	private Buzzer() {
		toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
	}

	/**
	 * Gets the instance of the Buzzer Driver
	 * 
	 * @return the instance of the Buzzer Driver
	 * 
	 */
	public static Buzzer getInstance() {
		return instance;
	}

	/**
	 * Playing buzzer
	 * 
	 * @param toneType
	 *            buzzer toneType
	 * 
	 */
	public void play(int toneType) {
		// Valid indexes are 0 to 8; for example, 9 throws here.
		if ((toneType < 0) || (toneType >= toneTypes.length)) {
			Log.d(TAG, "toneType is invalid. toneType[" + toneType + "]");
			throw new IllegalArgumentException("toneType is invalid. toneType[" + toneType + "]");
		}

		// A false result is only logged, not reported to the caller.
		boolean result = toneGenerator.startTone(toneTypes[toneType]);

		Log.d(TAG, "start tone[" + toneTypes[toneType] + "] result[" + result + "]");
	}
}
