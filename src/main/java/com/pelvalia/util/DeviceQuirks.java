package com.pelvalia.util;

import android.os.Build;

/**
 * Helper class for device specific quirks
 */
public class DeviceQuirks {

	/**
	 * Must stay above the static blocks, because the static initializers run in textual order and
	 * the GPU checks read glInfo. First use of the class blocks until the probe finishes.
	 */
	private static GlCapabilities glInfo = new GlCapabilities();

	/**
	 * Returns a fixed preview size for specific devices.
	 * 
	 * @return width and height in pixels, or null if no fixed size applies
	 */
	public static final int[] getPreferredSize() {

		// Returns 320×192 for Glass 1 and 640×480 for Nexus 7 "razor". All other devices get null.
		int[] dimensions = null;
		if (isGlass1()) {
			dimensions = new int[] { 320, 192 };
		} else if (isNexus7()) {
			dimensions = new int[] { 640, 480 };
		}

		return dimensions;
	}

	/**
	 * Device model is Milestone or Droid
	 */
	public static final boolean isMilestone;

	/**
	 * Device product is lge_star
	 */
	public static final boolean isLgeStar;

	/**
	 * API level below 14, Orange AZ210A or BlackBerry
	 */
	public static final boolean isLegacyDevice;

	/**
	 * PowerVR SGX 53x/54x or Adreno 200 renderer, Nexus 7 (razor) or Sony D5503
	 */
	public static final boolean isSpecialGpu;

	/**
	 * GC1000 or Immersion.16 renderer
	 */
	public static final boolean isPoorGpu;

	/**
	 * Device is not recognised as Google Glass
	 */
	public static final boolean isNotGlass;

	/**
	 * Device is Samsung Galaxy Nexus
	 */
	public static final boolean isGalaxyNexus;

	/**
	 * Device is Samsung GT-I9195, Google Glass or BlackBerry
	 */
	public static final boolean isSpecialCase;

	static {
		// isPreHoneycomb is assigned here although it is declared further down. Each final is
		// assigned exactly once across the two static blocks.
		isMilestone = isMilestoneModel();
		isLgeStar = isLgeStarProduct();
		isLegacyDevice = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || isOrangeAz210() || isBlackBerryDevice();
		isSpecialGpu = isPowerVrSgx() || isAdreno200() || isNexus7() || isSonyD5503();
		isPoorGpu = isGc1000() || isImmersion16();
		isNotGlass = !isGlass1();
		isPreHoneycomb = isPreHoneycombDevice();
		isSpecialCase = isSamsungGt9195() || isGlass1() || isBlackBerryDevice();
		isGalaxyNexus = isGalaxyNexusDevice();
	}

	/**
	 * Samsung device with an Adreno 225 renderer
	 */
	public static final boolean isSamsungAdreno225;

	/**
	 * Device is a BlackBerry
	 */
	public static final boolean isBlackBerry;

	/**
	 * API level below 11
	 */
	public static final boolean isPreHoneycomb;
	/**
	 * Google Glass
	 */
	public static final boolean isGlass;
	
	static{
		isSamsungAdreno225 = isSamsung() && isAdreno225();
		isBlackBerry = isBlackBerryDevice();
		isGlass = isGlass1();
	}

	private static final boolean isSamsung() {
		// Case-insensitive on MANUFACTURER. isSamsungGt9195 instead matches BRAND exactly.
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	private static final boolean isMilestoneModel() {

		return "Milestone".equals(Build.MODEL)
				|| "Droid".equals(Build.MODEL);
	}

	private static final boolean isLgeStarProduct() {
		return "lge_star".equals(Build.PRODUCT);
	}

	private static final boolean isOrangeAz210() {
		return "orange".equals(Build.BRAND) &&
				"AZ210A".equals(Build.MODEL);
	}

	private static final boolean isBlackBerryDevice() {

		return "BlackBerry".equals(Build.BRAND);
	}

	private static final boolean isSamsungGt9195() {
		return "samsung".equals(Build.BRAND) && "GT-I9195".equals(Build.MODEL);
	}

	private static final boolean isPowerVrSgx() {
		// A null renderer, for example after an interrupted probe, makes every GPU check false.
		String renderer = glInfo.getRenderer();
		return renderer != null && (renderer.startsWith("PowerVR SGX 54") || renderer.startsWith("PowerVR SGX 53"));
	}

	private static final boolean isAdreno200() {
		String renderer = glInfo.getRenderer();
		return renderer != null && renderer.startsWith("Adreno (TM) 200");
	}

	private static final boolean isAdreno225(){
		String renderer = glInfo.getRenderer();
		return renderer != null && renderer.startsWith("Adreno (TM) 225");
	}

	private static final boolean isGc1000() {
		String localrenderer = glInfo.getRenderer();
		return localrenderer != null && localrenderer.startsWith("GC1000");
	}

	private static final boolean isImmersion16() {
		// Exact match, unlike the prefix checks above.
		return "Immersion.16".equals(glInfo.getRenderer());
	}

	/**
	 * Device is Samsung Galaxy Nexus.
	 */
	private static boolean isGalaxyNexusDevice() {
		return "Galaxy Nexus".equals(Build.MODEL)
				&& "google".equals(Build.BRAND);
	}
	
	private static boolean isGlass1() {
		// Case matters: "Google" here, but "google" for Galaxy Nexus.
		return "Google".equals(Build.BRAND)
				&& "Glass 1".equals(Build.MODEL);
	}

	/**
	 * Nexus 7
	 */
	private static boolean isNexus7() {
		return "Nexus 7".equals(Build.MODEL)
				&& "razor".equals(Build.PRODUCT);
	}
	
	/**
	 * Sony D5503
	 */
	private static boolean isSonyD5503(){
		return "D5503".equals(Build.MODEL)
				&& "Sony".equals(Build.BRAND);
	}
	
	private static boolean isPreHoneycombDevice() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	}
	
}
