package com.zentatec.ngx;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.map.SKMapViewStyle;
import com.zentatec.ngx.navigation.SKAdvisorSettings;
import com.zentatec.ngx.routing.SKRouteManager;
import com.zentatec.ngx.util.SKLogging;
import com.zentatec.ngx.util.SKUtils;
import com.zentatec.ngx.versioning.SKLibraryVersioningManager;
import com.zentatec.ngx.versioning.SKVersioningManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

/**
 * Class responsible for the initialization of the SDK.
 */
public final class SKMaps implements SKPrepareMapTextureListener {

	/**
	 * Created lazily in getInstance without locking.
	 */
	private static SKMaps instance;

	// state of SKMaps library
	private boolean libInitialized;

	private Context context; // application context
	private String mapResourcesPath; // path where to install resources for the
										// maps

	public static final byte CONNECTIVITY_MODE_ONLINE = 1;
	public static final byte CONNECTIVITY_MODE_OFFLINE = 2;

	private String apiKey;
	private String userId;
	private String deviceModel;
	private String deviceMaker;
	private String osVersion;
	public static boolean updateToLatestSDKVersion = false;

	private SKMapsInitSettings mapInitSettings;

	private boolean useAppSpecificRequestParameters = true;

	private SoftReference<SKMapsDownloadListener> downloadListener;
	private SKMapsInitializationListener initializationListener;

	private String macAddress;
	private Handler mainHandler;


	/**
	 * Private constructor
	 */
	private SKMaps() {
		// The native library calls back into this class by the class path and method name given
		// here, so renaming downloadcallback or moving SKMaps breaks download notifications
		// without any compile error.
		setdownloadcallbacks("com/zentatec/ngx/SKMaps", "downloadcallback");
		mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Allows access to instance of the SKMaps class
	 * 
	 * @return SKMaps instance
	 */
	public static SKMaps getInstance() {
		// instance is created when first called
		if (instance == null) {
			instance = new SKMaps();
		}
		return instance;
	}

	/**
	 * Method used for initialize the SKMaps. The default SKMapsInitSettings
	 * will be used for initialization when using this method.
	 * 
	 * @param application application instance
	 * @param skMapsInitializationListener the listener for initialize callback
	 */
	public void initializeSKMaps(final Application application,
			final SKMapsInitializationListener skMapsInitializationListener) {
		initializeSKMaps(application, skMapsInitializationListener, null);
	}

	/**
	 * Method used for initialize the SKMaps.
	 * {@link SKMapsInitializationListener#onLibraryInitialized(boolean )} will
	 * be called when initialization is complete or if the SKMaps is already
	 * initialized.
	 * 
	 * @param application application instance
	 * @param skmaps settings for initialization
	 * @param skMapsInitializationListener the listener for initialize callback
	 * 
	 */
	public void initializeSKMaps(final Application application,
			final SKMapsInitializationListener skMapsInitializationListener,
			SKMapsInitSettings skmaps) {


		if (!this.isSKMapsInitialized()) {

			// The flag is set before any check so that a second call made while textures are still
			// being prepared takes the else branch. Every failing check below resets it to false
			// before throwing.
			SKMaps.getInstance().setLibInitialized(true);

			if (application == null) {
				this.libInitialized = false;
				throw new SKMapsInitializationException(
						" SKMaps was not initialized. Please provide a valid Context !!!! ");
			}

			// A requested version of 0 means none was requested, and the versioning manager is
			// left unchanged.
			if (skmaps != null && skmaps.getRequestedMapVersion() != 0) {
				SKVersioningManager.getInstance().setRequestedMapVersion(skmaps.getRequestedMapVersion());
			}

			// The manifest is read only when no key was set through setApiKey. A missing meta-data
			// bundle, an empty value, or a failed package lookup all clear the flag and throw
			// SKDeveloperKeyException.
			if (this.apiKey == null) {
				// get the value of com.zentatec.ngx.API_KEY from manifest
				try {
					final ApplicationInfo info = application.getPackageManager().getApplicationInfo(
							application.getPackageName(), PackageManager.GET_META_DATA);
					final Bundle aBundle = info.metaData;

					if (aBundle != null) {
						final String apiKeyValue = aBundle.getString("com.zentatec.ngx.API_KEY");

						if (TextUtils.isEmpty(apiKeyValue)) {
							this.libInitialized = false;
							throw new SKDeveloperKeyException();
						} else {
							this.apiKey = apiKeyValue;
							this.setdeveloperkey(apiKey);
						}
					} else {
						this.libInitialized = false;
						throw new SKDeveloperKeyException();
					}

				} catch (PackageManager.NameNotFoundException e) {
					SKLogging.writeLog("SKmaps", e.getMessage(), 2);
					this.libInitialized = false;
					throw new SKDeveloperKeyException();
				}
			}

			this.initializationListener = skMapsInitializationListener;
			this.context = application;
			this.mapInitSettings = skmaps;
			// Without explicit settings a default SKMapsInitSettings is created and kept for
			// initializeWithSettings.
			if (this.mapInitSettings == null) {
				this.mapInitSettings = new SKMapsInitSettings();

			}

			this.mapResourcesPath = this.mapInitSettings.getMapResourcesPath();// path where to install resources for the
														// maps
			final SharedPreferences sharedPrefs = this.context.getSharedPreferences("comZentatecNgxPrefsName",
					Context.MODE_PRIVATE);


			if (TextUtils.isEmpty(this.mapResourcesPath)) {
				final String SKMAPS_DATA_PATH = "/SKMaps/";
				String installPath = null;
				// at least 50 MB of free space are required on the chosen storage
				long availableMemorySize = getAvailableMemorySize(
						Environment.getDataDirectory().getPath());
				// 52428800 bytes is 50 * 1024 * 1024, the 50 MB minimum.
				if (availableMemorySize >= 52428800L) {

					if (this.context.getFilesDir() != null) {
						installPath = this.context.getFilesDir().getPath();
					}
				} else {


					// External storage is considered only when internal storage has less than 50
					// MB free, and only if it has at least 50 MB itself.
					if (this.context.getExternalFilesDir(null) != null) {
						availableMemorySize = getAvailableMemorySize(
								this.context.getExternalFilesDir(null).toString());
						if (availableMemorySize >= 52428800L) {
							installPath = this.context.getExternalFilesDir(null).toString();
						}
					}
				}
				// When neither storage has 50 MB free, internal storage is still preferred, and
				// external storage is used only when the files dir is null.
				if (installPath == null) {
					SKLogging.writeLog("SKmaps",
							"There is not enough memory on any storage, but return internal memory",
							0);
					if (this.context.getFilesDir() != null) {
						installPath = this.context.getFilesDir().getPath();
					} else if (this.context.getExternalFilesDir(null) != null) {
						installPath = this.context.getExternalFilesDir(null).toString();
					}
				}
				installPath = sharedPrefs.getString("comZentatecNgxMapResourcesPathKey",
						installPath + SKMAPS_DATA_PATH);
				SKLogging.writeLog("SKmaps",
						"Determines the path that is suitable for installing the library" + installPath,
						0);

				this.mapResourcesPath = installPath;
				if (TextUtils.isEmpty(this.mapResourcesPath)) {
					this.libInitialized = false;
					throw new SKMapsInitializationException(
							" SKMaps was not initialized. Please provide a valid path for the map resources !!!! ");
				}
			}

			SharedPreferences.Editor editor = sharedPrefs.edit();

			editor.putString("comZentatecNgxMapResourcesPathKey", this.mapResourcesPath);
			editor.commit();

			// Writes the chosen path back so later getters on the settings return the path
			// actually used.
			mapInitSettings.setMapResourcesPath(mapResourcesPath);
			SKLogging.writeLog("SKmaps", " Lib not initialized - start SKPrepareMapTextureThread ",
					0);
			// Initialization continues in onMapTexturesPrepared once the texture thread reports
			// back. The listener is called only from there, not from this method.
			SKPrepareMapTextureThread prepareTexturesThread = new SKPrepareMapTextureThread(context,
					mapInitSettings.getMapResourcesPath(),
					mapInitSettings.getMapResourcesZipFileName(), this);
			prepareTexturesThread.start();
		} else if (this.context != null) {
			// The textures of an earlier call are still being prepared: that call's listener is
			// told when initializeWithSettings ends, and the stored context is still needed there.
			SKLogging.writeLog("SKmaps", " Lib initialization in progress", 0);
		} else {
			SKLogging.writeLog("SKmaps", " Lib initialized", 0);

			this.initializationListener = skMapsInitializationListener;
			this.notifyLibraryInitialized(true);
		}

	}

	private void notifyLibraryInitialized(boolean success) {

		if (initializationListener != null) {
			initializationListener.onLibraryInitialized(success);
		}
		// Drops the application context and listener after reporting, so the singleton holds
		// neither once initialization has finished or failed.
		this.context = null;
		this.initializationListener = null;
	}

	/**
	 * Method used for initialize the SKMaps with the stored settings
	 */
	private void initializeWithSettings() {

		SKLogging.writeLog("SKmaps", " INITIALIZE SK MAPS WITH SETTINGS ", 0);
		String coreDumpsPath = mapInitSettings.getCoreDumpPath();

		if (coreDumpsPath != null) {
			this.registercoredump(coreDumpsPath);

		} else {
			this.registercoredump(Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/" + "SKMaps/CoreDumps");
		}
		// Set version file name
		Config.VERSION_FILE_NAME = mapInitSettings.getVersionFileName() == null ? Config.VERSION_FILE_NAME
				: mapInitSettings.getVersionFileName();
		Config.MAP_CHUNKS_URL = mapInitSettings.getMapChunksUrl() == null ? Config.MAP_CHUNKS_URL
				: mapInitSettings.getMapChunksUrl();
		boolean useMapOnly = mapInitSettings.isUseMapOnly();
		SKLogging.writeLog("SKmaps", "versionFileName = " + Config.VERSION_FILE_NAME,
				0);

		SKMapViewStyle currentMapViewStyle = mapInitSettings.getCurrentMapViewStyle();

		if (currentMapViewStyle == null) {
			// use the default map style
			currentMapViewStyle = new SKMapViewStyle(
					mapInitSettings.getMapResourcesPath() + "daystyle/", "daystyle.json");
			mapInitSettings.setCurrentMapViewStyle(currentMapViewStyle);
		}

		// Map style
		SKMapViewStyle.SKMapStyleDetail styleDetail;
		// An unset style detail is chosen from the device through SKUtils.
		if (currentMapViewStyle.getStyleDetail() == null) {
			styleDetail = SKUtils.getStyleDetailForDevice();
		} else {
			styleDetail = currentMapViewStyle.getStyleDetail();
		}

		SKAdvisorSettings advisorSettings = mapInitSettings.getAdvisorSettings();
		if (advisorSettings == null) {
			SKLogging.writeLog("SKmaps", "initializeLibraryWithSettings - SKAdvisorSettings is null! creating it!", 0);
			advisorSettings = new SKAdvisorSettings();
		}

		if (TextUtils.isEmpty(advisorSettings.getAdvisorConfigPath())) {
			advisorSettings.setAdvisorConfigPath(mapInitSettings.getMapResourcesPath() + "Advisor/");
		}

		if (TextUtils.isEmpty(advisorSettings.getResourcePath())) {
			advisorSettings.setResourcePath(mapInitSettings.getMapResourcesPath() + "Advisor/Languages/");
		}

		if (advisorSettings.getLanguage() == null) {
			advisorSettings.setLanguage(SKAdvisorSettings.SKAdvisorLanguage.LANGUAGE_EN);
		}

		if (TextUtils.isEmpty(advisorSettings.getAdvisorVoice())) {
			advisorSettings.setAdvisorVoice("en");
		}



		SKLogging.writeLog("SKmaps", "initializeLibraryWithSettings - SKAdvisorSettings =  " + advisorSettings, 0);

		//initialise Advisor
		String advisorFilesPath = advisorSettings.getResourcePath() + advisorSettings.getAdvisorVoice() + "/advisor_configfiles/";
		String advisorConfigPath = advisorSettings.getAdvisorConfigPath();
		String advisorVisualPath = advisorConfigPath + "Visual/";
		int additionalAdvisorOption = advisorSettings.getAdditionalAdvisorOption();
		String language = advisorSettings.getLanguage().getValue();

		initadvisor(advisorFilesPath, advisorConfigPath, advisorVisualPath, additionalAdvisorOption, language);
		mapInitSettings.setAdvisorSettings(advisorSettings);

		String commonPath = mapInitSettings.getMapResourcesPath() + "/.Common/";
		String mapsPath = mapInitSettings.getMapsPath();
		String styleResourcesPath = currentMapViewStyle.getResourceFolderPath();
		// For example, resource folder "daystyle" and file "daystyle.json" give
		// "daystyle/daystyle.json".
		String styleFilePath = styleResourcesPath +"/"+ currentMapViewStyle.getStyleFileName();
		SKLogging.writeLog("SKmaps", "Map style json file " + styleResourcesPath
				+ currentMapViewStyle.getStyleFileName() + " styleDetail = "
				+ styleDetail, 0);



		float scale = 1.0f;

		final int maxRoadMemoryCacheSize;
		// 138 MB is 144703488 bytes and 96 MB is 100663296 bytes, both within int range. The shape
		// cache (64 MB) and POI cache (16 MB) are fixed.
		if (styleDetail == SKMapViewStyle.SKMapStyleDetail.HIGH) {
			// 138 MB road memory cache for high detail mode
			maxRoadMemoryCacheSize = 138 * 1024 * 1024;
		} else {
			// 96 MB road memory cache for the other detail modes
			maxRoadMemoryCacheSize = 96 * 1024 * 1024;
		}
		SKLogging.writeLog("SKmaps", "Style detail = " + styleDetail + " Road Cache "
				+ maxRoadMemoryCacheSize + " POI cache = " + 16 * 1024 * 1024 + "  SHAPE CACHE "
				+ 64 * 1024 * 1024, 0);
		String routingResourcesPath = mapInitSettings.getMapResourcesPath() + ".Routing/";
		String shadersPath = mapInitSettings.getMapResourcesPath() + ".Shaders/";
		String materialsPath = "OSM.txt";
		String mapDetailLevel = mapInitSettings.getMapDetailLevel();
		// Only the exact level string "tomtom/" selects TomTom.txt; every other value keeps
		// OSM.txt. A null detail level throws here.
		if (mapDetailLevel.equals("tomtom/")) {
			materialsPath = "TomTom.txt";
		}
		// The styler display density = pixel density
		SKMapViewStyle.SKDisplayDensity displayDensity;
		// An unset density is derived from the display metrics of the stored context.
		if (currentMapViewStyle.getDisplayPixelDensity() == null) {
			displayDensity = SKUtils.getDisplayDensity(context.getResources().getDisplayMetrics().density);
		} else {
			displayDensity = currentMapViewStyle.getDisplayPixelDensity();
		}
		String httpsCertificate = mapInitSettings.getHttpsCertificateName();
		final String andCertificate =  "cert.pem";
		if (TextUtils.isEmpty(httpsCertificate)) {
			httpsCertificate = andCertificate;
			if (TextUtils.isEmpty(httpsCertificate)) {
				this.libInitialized = false;
				throw new SKMapsInitializationException(
						" SKMaps was not initialized. Please provide a valid path for the map resources !!!! ");
			}
		}

		if (mapInitSettings.getPreinstalledMapsPath() == null
				|| TextUtils.isEmpty(mapInitSettings.getPreinstalledMapsPath())) {
			mapInitSettings.setPreinstalledMapsPath(mapInitSettings.getMapResourcesPath()
					+ "/PreinstalledMaps");
		}

		// Drops the last character, which is taken to be the trailing separator; for example
		// "/data/app/files/SKMaps/" becomes "/data/app/files/SKMaps". Only this field is stripped;
		// the settings object keeps the trailing slash, and every path built above uses that form.
		mapResourcesPath = mapResourcesPath.substring(0, mapResourcesPath.length() - 1);
		SKLogging.writeLog("SKmaps", "CurrentMapResources Path=" + mapResourcesPath,
				0);

		// The map-only variant takes the same leading arguments but no search server URL or client
		// keys.
		if (useMapOnly) {
			initmaponly(mapResourcesPath, httpsCertificate, commonPath, styleResourcesPath, styleFilePath, mapsPath,
					mapInitSettings.getPreinstalledMapsPath(), Config.MAP_CHUNKS_URL
							+ mapInitSettings.getMapDetailLevel(), /* mapChunksUrl */
					"", 1.0f, 0, 0, true, 7,
					true, styleDetail.getValue(), routingResourcesPath, styleDetail.getValue(),
					materialsPath, maxRoadMemoryCacheSize, 64 * 1024 * 1024, 16 * 1024 * 1024,
					Config.VERSION_FILE_NAME, true, shadersPath,
					displayDensity.getValue());
		} else {
			init(mapResourcesPath, httpsCertificate, commonPath, styleResourcesPath, styleFilePath, mapsPath,
					mapInitSettings.getPreinstalledMapsPath(), Config.MAP_CHUNKS_URL
							+ mapInitSettings.getMapDetailLevel(), /* mapChunksUrl */
					"", scale, 0, 0, true, 7,
					true, styleDetail.getValue(), routingResourcesPath, styleDetail.getValue(),
					materialsPath, maxRoadMemoryCacheSize, 64 * 1024 * 1024, 16 * 1024 * 1024,
					Config.VERSION_FILE_NAME, true, shadersPath,
					displayDensity.getValue(), "https://tors.maps.example",
					"<routing-client-key>", "25_0", "<nb-client-key>",
					"25_0");
		}

		int proxyType = 0;
		String mask = "";
		String proxyIp = System.getProperty("http.proxyHost");
		String proxyPortString = System.getProperty("http.proxyPort");
		String proxyUser = System.getProperty("http.proxyUser");
		String proxyPassword = System.getProperty("http.proxyPassword");

		SKProxySettings proxy = null;

		// The proxy comes from the http.proxy* system properties. The port is set only when
		// http.proxyPort is non-empty, and a non-numeric value makes parseInt throw
		// NumberFormatException.
		if (proxyIp != null && !proxyIp.equals("")) {
			proxy = new SKProxySettings();
			if (proxyPortString != null && !proxyPortString.equals("")) {
				proxy.setPort(Integer.parseInt(proxyPortString));
			}
			proxy.setIp(proxyIp);
			proxy.setAuthentication(proxyUser, proxyPassword);
		} else {
			// The password itself is never logged, only "***" when one is present.
			SKLogging.writeLog("SKmaps", "found proxyUser: " + proxyUser + ", proxyPassword: "
					+ (proxyPassword != null ? "***" : null), 0);
		}

		if (proxy != null) {
			// Authentication is requested only when both user and password are non-empty.
			boolean authNeeded = !proxy.getUser().equals("") && !proxy.getPassword().equals("");
			this.setproxy(proxyType, mask, proxy.getIp(), proxy.getPort(), authNeeded,
					proxy.getUser(), proxy.getPassword());
		} else {
			this.enableproxy(proxyType, false);
		}

		this.setcachelimit(mapInitSettings.getCacheLimit());

		// Any mode other than CONNECTIVITY_MODE_ONLINE is treated as offline.
		this.setonline(mapInitSettings.getConnectivityMode() == CONNECTIVITY_MODE_ONLINE);
		if (mapInitSettings.getConnectivityMode() == CONNECTIVITY_MODE_ONLINE) {
			SKLogging.writeLog("SKMaps - Connectivity", " Connectivity = online",
					0);
		} else {
			SKLogging.writeLog("SKMaps - Connectivity", " Connectivity = offline",
					0);
		}

		String wikitravelArticlesPath = "";

		// Sets the wikitravel url
		this.setwikitravelurl(wikitravelArticlesPath);

		// Request parameters

		String serverUrl = "https://tors.maps.example/tor";
		String uid;
		String osName = "android";
		String appName = "";
		String appVersion = "";

		String deviceID = null;
		String randomID = null;
		String SID = null;
		String aid = null;

		Context context = this.context;
		TelephonyManager mngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		//permission for wifi mac address
		try {
			WifiManager wManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wManager != null && wManager.getConnectionInfo() != null) {
				this.macAddress = wManager.getConnectionInfo().getMacAddress();
			}
		} catch (SecurityException e) {
			SKLogging.writeLog("SKmaps",
					"The app doesn't have android.permission.ACCESS_WIFI_STATE in manifest",
					0);
		}

		//permission for phone information

		if (mngr != null) {
			try {
				deviceID = mngr.getDeviceId();
				SID = mngr.getSimSerialNumber();
				randomID = null;
			} catch (SecurityException e) {
				SKLogging.writeLog("SKmaps", " SecurityException " + e.getLocalizedMessage(),
						2);
				// Reached only when reading phone identifiers is refused. A UUID is written once
				// to .Common/.randomId.txt and read back on later runs, so the id stays stable
				// across launches. An IOException leaves randomID null, and the device and SIM
				// fields are used instead, both empty.
				try {
					//access to file system to create or find the file containing the random ID

					String localUniqueIDPath = mapInitSettings.getMapResourcesPath() + "/.Common/";

					File uniqueIDfile = new File(localUniqueIDPath + "/.randomId.txt");
					if (!uniqueIDfile.exists()) {
						final String privateIDname = UUID.randomUUID().toString();
						randomID = privateIDname;
						FileWriter file = new FileWriter(uniqueIDfile.getAbsoluteFile());
						BufferedWriter bw = new BufferedWriter(file);
						bw.write(privateIDname);
						bw.close();
						uniqueIDfile.createNewFile();
						file.close();
					} else {
						FileReader fReader = new FileReader(uniqueIDfile);
						BufferedReader bReader = new BufferedReader(fReader);
						randomID = bReader.readLine();
						bReader.close();
						fReader.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
					SKLogging.writeLog("SKmaps", "Failed installing files", 2);
				}
			}
		}

		aid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		// Generate a new unique user id

		final char ID_SEPARATOR = ';';
		// Builds the user id from MD5 parts joined by ';'. Empty parts still keep their separator.
		// With a random id the layout is mac;random;aid (three fields). Without one it is
		// mac;device;sim;aid (four fields), for example "ab12;;cd34;ef56" when the device id is
		// empty.
		StringBuilder sb = new StringBuilder();

		if (this.macAddress != null && this.macAddress.length() > 0) {
			sb.append(md5(this.macAddress));
		}
		sb.append(ID_SEPARATOR);

		if (randomID != null) {
			sb.append(md5(randomID));
		} else {
			if (deviceID != null && deviceID.length() > 0) {
				sb.append(md5(deviceID));
			}
			sb.append(ID_SEPARATOR);
			if (SID != null && SID.length() > 0) {
				sb.append(md5(SID));
			}
		}
		sb.append(ID_SEPARATOR);
		// One fixed ANDROID_ID value is excluded, along with null and empty values, and leaves the
		// last field empty.
		if (aid != null && !aid.equals("9774d56d682e549c") && aid.length() > 0) {
			sb.append(md5(aid));
		}
		SKLogging.writeLog("SKmaps", "UID = " + sb.toString(), 0);

		this.userId = sb.toString();

		uid = sb.toString();

		// The name and value arrays are parallel. Indices 0 to 4 are filled below, so adding a
		// parameter means raising this size.
		final int requestParamsSize = 5;
		String[] requestParamsName = new String[requestParamsSize];
		String[] requestParamsValue = new String[requestParamsSize];

		requestParamsName[0] = "osName";
		requestParamsValue[0] = "android";

		requestParamsName[1] = "osVer";
		requestParamsValue[1] = Build.VERSION.RELEASE;

		// An application without a label resource makes getString throw, which is turned into an
		// initialization exception.
		try {
			final ApplicationInfo applicationInfo = this.context.getApplicationInfo();
			final int stringId = applicationInfo.labelRes;
			appName = this.context.getString(stringId);
		} catch (Resources.NotFoundException e2) {
			e2.printStackTrace();
			this.libInitialized = false;
			throw new SKMapsInitializationException(
					" SKMaps was not initialized. Please add in strings.xml app_name key !!!! ");
		}

		try {
			PackageInfo pInfo;
			pInfo = this.context.getPackageManager().getPackageInfo(
					this.context.getPackageName(), 0);
			appVersion = pInfo.versionName;
			// A null versionName throws; a failed package lookup is only printed and leaves
			// appVersion as "".
			if (appVersion == null) {
				this.libInitialized = false;
				throw new SKMapsInitializationException(
						" SKMaps was not initialized. Please add in AndroidManifest.xml  android:versionName !!!! ");
			}
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		mapInitSettings.setAppName(appName);
		mapInitSettings.setAppVersion(appVersion);

		requestParamsName[2] = "appName";
		requestParamsValue[2] = appName;

		requestParamsName[3] = "appVer";
		requestParamsValue[3] = appVersion;

		requestParamsName[4] = "uid";
		requestParamsValue[4] = this.userId;

		for (int i = 0; i < requestParamsName.length; i++) {

			SKLogging.writeLog("SKmaps", "i =  " + i + " key = " + requestParamsName[i]
					+ " , value = " + requestParamsValue[i], 0);

		}

		//check if requestParameters are used when requesting a route
		if (useAppSpecificRequestParameters) {
			this.setrequestparameters(requestParamsName, requestParamsValue);
		}

		SKVersioningManager.getInstance();
		// The versioning manager instance is created before the native map version update runs.
		boolean success = this.updatemapversion(3);
		SKLogging.writeLog("SKmaps", "Map version updated at initialisation =" + success,
				0);

		Context setContext = this.context;

		String defaultAppName = mapInitSettings.getAppName();
		String defaultAppVersion = mapInitSettings.getAppVersion();
		String fcdUserId = this.userId;
		DisplayMetrics metrics = new DisplayMetrics();
		int deviceOrientation = SKMapSurfaceView.SKOrientationType.UNKNOWN.getValue();
		WindowManager windowManager = (WindowManager) setContext.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);
		int rotation = windowManager.getDefaultDisplay().getRotation();

		// Rotations other than the four listed keep the UNKNOWN orientation.
		switch (rotation) {
			case Surface.ROTATION_0:
				deviceOrientation = SKMapSurfaceView.SKOrientationType.PORTRAIT.getValue();
				break;
			case Surface.ROTATION_90:
				deviceOrientation = SKMapSurfaceView.SKOrientationType.LANDSCAPE_RIGHT.getValue();
				break;
			case Surface.ROTATION_180:
				deviceOrientation = SKMapSurfaceView.SKOrientationType.PORTRAIT_UPSIDEDOWN.getValue();
				break;
			case Surface.ROTATION_270:
				deviceOrientation = SKMapSurfaceView.SKOrientationType.LANDSCAPE_LEFT.getValue();
				break;
		}

		osVersion = Build.VERSION.RELEASE;
		deviceMaker = Build.MANUFACTURER;
		deviceModel = Build.MODEL;
		String fcdLocale = Locale.getDefault().getLanguage();
		String fcdAccountKey = "";
		String fcdMacAddress = this.macAddress;
		SKLogging.writeLog("SKmaps",
				"INITIALIZE FCD  accountKey= locale= " + fcdLocale
						+ " macAddress=" + fcdMacAddress + " osName=" + osName + " osVersion="
						+ osVersion + " deviceMaker =" + deviceMaker + " deviceModel=" + deviceModel
						+ " orientation= " + deviceOrientation + "  appid=" + fcdUserId + " appName="
						+ defaultAppName + " appVersion=" + defaultAppVersion + " serverUrl=" + serverUrl,
				0);

		initfcd(fcdAccountKey, fcdLocale, mapInitSettings.getMapResourcesPath(),
				serverUrl, uid, osName, osVersion, deviceMaker, deviceModel, deviceOrientation,
				fcdUserId, defaultAppName, defaultAppVersion);


		SKRouteManager.getInstance().setAdvisorSettings(mapInitSettings.getAdvisorSettings());

		SKLogging.writeLog("SKmaps", "PASSED INITALIZE WITH SETTINGS", 0);

		final SKLibraryVersioningManager skVersion = SKLibraryVersioningManager.getInstance();
		skVersion.collectData(apiKey, Integer.toString(SKVersioningManager.getInstance()
				.getLocalMapVersion()), "Device Manufacturer:" + deviceMaker + " Model:"
				+ deviceModel, osVersion);

		// Must stay last: notifying clears this.context, which every step above reads.
		notifyLibraryInitialized(true);
	}

	/**
	 * Returns the file name that will contain short version of the map version
	 * 
	 * @return version file name
	 */
	public String getVersionFileName() {
		return Config.VERSION_FILE_NAME;
	}

	/**
	 * Returns the url from where the map chunks will get downloaded
	 * 
	 * @return map chunks url
	 */
	public String getMapChunksUrl() {
		return Config.MAP_CHUNKS_URL;
	}

	/**
	 * Returns the developer key needed for authentication
	 * 
	 * @return developer key
	 */
	public String getApiKey() {
		return apiKey;
	}

	/**
	 * Set the developer key needed for authentication
	 * 
	 * @param apiKey developer key
	 */
	public void setApiKey(String apiKey) {
		// Once a key is set here, initializeSKMaps skips the manifest lookup.
		this.apiKey = apiKey;
		this.setdeveloperkey(apiKey);
	}

	/**
	 * Returns the user id of the device used in the server side for personalize
	 * of the content delivered to user
	 * 
	 * @return userid
	 */
	public String getUserId() {
		return this.userId;
	}

	/**
	 * Each digest byte is written with Integer.toHexString and no zero padding, so 0x0A becomes
	 * "a" and the result can be shorter than 32 characters. Changing the format changes every user
	 * id this class builds. Returns "" when MD5 is unavailable. The input is encoded with the
	 * platform default charset.
	 */
	private static String md5(String s1) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(s1.getBytes());
			byte[] messageDigest = digest.digest();

			StringBuffer hexString = new StringBuffer();
			for (int j = 0; j < messageDigest.length; j++) {
				hexString.append(Integer.toHexString(0xFF & messageDigest[j]));
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Method used to determine of the developer key
	 * 
	 * @return returns the developer key obfuscated
	 */
	public String getObfuscatedApiKey() {
		return this.getdeveloperkey();
	}

	/**
	 * Allows to verify if SKMaps is initialized. If this method returns true,
	 * there is no more necessary to call
	 * {@link #initializeSKMaps(Application, SKMapsInitializationListener)}
	 * again.
	 * 
	 * @return true if SDK is initialized or false in other case
	 */
	public boolean isSKMapsInitialized() {
		return this.libInitialized;
	}

	/**
	 * Sets the lib status
	 * 
	 * @param value
	 * 
	 */
	public void setLibInitialized(boolean value) {
		this.libInitialized = value;
	}

	/**
	 * Defines the mode in which the connectivity should work
	 * 
	 * @param mode can be CONNECTIVITY_MODE_ONLINE or CONNECTIVITY_MODE_OFFLINE.
	 * @throws SKMapsInitializationException If the method is called
	 * before {@link #initializeSKMaps(Application, SKMapsInitializationListener)} is completed
	 */
	public void setConnectivityMode(byte mode) {
		if (!isSKMapsInitialized()) {
			throw new SKMapsInitializationException();
		}

		if (mode == CONNECTIVITY_MODE_ONLINE) {
			this.setonline(true);
		} else {
			this.setonline(false);
		}
	}

	/**
	 * Allows to obtain information regarding the current mode of connectivity
	 * 
	 * @return the mode in which the connectivity works. This can be
	 * CONNECTIVITY_MODE_ONLINE or CONNECTIVITY_MODE_OFFLINE
	 * @throws SKMapsInitializationException If the method is called before
	 *             {@link #initializeSKMaps(Application, SKMapsInitializationListener)}
	 *             is completed
	 */
	public byte getConnectivityMode() {
		if (!isSKMapsInitialized()) {
			throw new SKMapsInitializationException();
		}

		// Any value other than true from the native side is reported as offline.
		return this.getonline() ? SKMaps.CONNECTIVITY_MODE_ONLINE
				: SKMaps.CONNECTIVITY_MODE_OFFLINE;
	}

	/**
	 * Defines the delay after which the online connectivity will be notified
	 * while the mode of connectivity is offline
	 * 
	 * @param delay in seconds
	 * @throws SKMapsInitializationException If the method is called
	 *             before {@link #initializeSKMaps(Application, SKMapsInitializationListener)} is completed
	 */
	public void setOnlineConnectionNotificationDelay(int delay) {
		if (!isSKMapsInitialized()) {
			throw new SKMapsInitializationException();
		}

		this.setneedonlineconnectiondelay(delay);
	}

	/**
	 * Allows to obtain the currently used revision number of the SDK
	 * 
	 * @return revision number of the SDK
	 * @throws SKMapsInitializationException If the method is called
	 *             before {@link #initializeSKMaps(Application,
	 *             SKMapsInitializationListener)} is completed
	 */
	public int getLatestNGXRevisionNumer() {
		if (!isSKMapsInitialized()) {
			throw new SKMapsInitializationException();
		}
		return this.revisionnumber();
	}

	/**
	 * Allows to finalize the library. This method will only take effect if the
	 * SKMaps is initialized.
	 * 
	 * @return true if lib finalization is successful, false otherwise
	 */
	public boolean finalizeLibrary() {
		// Does nothing and returns false when the library is not marked initialized. The flag
		// itself is not cleared here.
		boolean finalizeSuccessful = false;
		if (this.isSKMapsInitialized()) {
			finalizeSuccessful = this.finalizelibrary();
		}
		return finalizeSuccessful;
	}

	/**
	 * Allows to set the proxy server settings that will be used
	 * 
	 * @param skProxySettings to be used
	 * @return true if it can be set based on the given options, false otherwise
	 * @throws SKMapsInitializationException If the method is called before {@link #initializeSKMaps(Application, SKMapsInitializationListener)} is completed
	 */
	public boolean setProxy(SKProxySettings skProxySettings) {
		if (!isSKMapsInitialized()) {
			throw new SKMapsInitializationException();
		}

		boolean authNeeded = !skProxySettings.getUser().equals("")
				&& !skProxySettings.getPassword().equals("");

		return this.setproxy(skProxySettings.getProxyType(), skProxySettings.getMask(),
				skProxySettings.getIp(), skProxySettings.getPort(), authNeeded,
				skProxySettings.getUser(), skProxySettings.getPassword());
	}

	/**
	 * Allows to enable or disable the proxy server
	 * 
	 * @param enable or disable proxy server
	 * @throws SKMapsInitializationException If the method is called before
	 *             {@link #initializeSKMaps(Application, SKMapsInitializationListener)} is completed
	 */
	public void enableProxy(boolean enable) {
		if (!isSKMapsInitialized()) {
			throw new SKMapsInitializationException();
		}
		this.enableproxy(0, enable);
	}

	/**
	 * Allows to enable or disable logging for a components
	 * 
	 * @param component which will be enabled/disabled
	 * @param enable or disable
	 */
	public void enableLogComponent(NGXComponent component, boolean enable) {
		this.enablelogcomponent(component.getValue(), enable);
	}

	/**
	 * Allows to set the log output option
	 * 
	 * @param logOption can be LOGGING_OPTION_DISABLED,LOGGING_OPTION_CONSOLE,LOGGING_OPTION_FILE,
	 * LOGGING_OPTION_FILE_AND_CONSOLE
	 * @param enable option enabled/disabled
	 */
	public void setLogOption(NGXLoggingOption logOption, boolean enable) {
		this.setlogoption(logOption.getValue(), enable);
	}

	/**
	 * Allows to set the directory where log files will be installed
	 * 
	 * @param logPath the field can be null
	 */
	public void setNGXLogPath(String logPath) {
		this.setlogpath(logPath);
	}

	/**
	 * Allows to set the listener to be notified about download actions
	 * 
	 * @param downloadListener on which callbacks will be called for each
	 *            download action
	 */
	public void setDownloadListener(SKMapsDownloadListener downloadListener) {

		// The listener is held softly, so if the caller keeps no strong reference it may be
		// collected and download callbacks are then skipped.
		this.downloadListener = null;

		if (downloadListener != null) {
			this.downloadListener = new SoftReference<SKMapsDownloadListener>(downloadListener);
		} else {
			this.downloadListener = null;
		}
	}

	/**
	 * Allows to use the download listener
	 * 
	 * @return the download listener set
	 */

	private SKMapsDownloadListener getDownloadListener() {
		return this.downloadListener != null ? this.downloadListener.get() : null;
	}

	/**
	 * Allows to extract the a zip file
	 * 
	 * @param zipFilePath the path for the file to be unzipped
	 * @param outDirectory where to install resources for the maps
	 * @return the result code of the unzip process
	 */
	public int unzipFile(String zipFilePath, String outDirectory) {
		return this.unzipfile(zipFilePath, outDirectory);
	}

	/**
	 * Returns the build information
	 * 
	 * @return build information
	 */
	public String getBuildInformation() {
		return "";
	}

	/**
	 * Marks the SKMaps library as not initialized.
	 * 
	 */
	public void destroySKMaps() {
		// Only clears the flag; no native finalization runs.
		this.libInitialized = false;
	}

	/**
	 * 
	 * @return the map init settings.
	 */
	public SKMapsInitSettings getMapInitSettings() {
		return mapInitSettings;
	}

	// method called from native code, registered through setdownloadcallbacks
	@SuppressWarnings("unused")
	private void downloadcallback(final boolean downloadStarted, final boolean needMapsDownload) {
		if (this.getDownloadListener() != null) {
			// Native callbacks are forwarded to the main looper. The listener is fetched again
			// inside run() because the soft reference may have been cleared after the outer check.
			this.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (getDownloadListener() != null) {
						// started and needMapsDownload gives onDownloading, started without
						// needMapsDownload gives onDownloadFailed, and not started gives
						// onDownloadFinished.
						if (downloadStarted) {
							if (needMapsDownload) {
								getDownloadListener().onDownloading();
							} else {
								getDownloadListener().onDownloadFailed();
							}
						} else {
							getDownloadListener().onDownloadFinished();
						}
					}
				}
			});
		}
	}

	/**
	 * Returns 0 when StatFs cannot be created for the path, which makes the 50 MB checks fail.
	 * getAvailableBytes is looked up by reflection and, when missing or failing, replaced by
	 * blocks times block size. The product is computed in long so large volumes do not overflow
	 * int.
	 */
	private static long getAvailableMemorySize(String path) {
		StatFs stat = null;
		long availableBytes = 0;
		try {
			stat = new StatFs(path);
		} catch (IllegalArgumentException exception) {
			SKLogging.writeLog("SKmaps",
					"Exception when creating StatF ; message = " + exception,
					0);
		}
		if (stat != null) {
			Method method = null;
			try {
				method = stat.getClass().getMethod("getAvailableBytes");
			} catch (NoSuchMethodException e) {
				SKLogging.writeLog("SKmaps",
						"Exception at getAvailableMemorySize method = "
								+ e.getMessage(), 0);
			}
			if (method != null) {
				try {
					SKLogging.writeLog("SKmaps",
							"Using new API for getAvailableMemorySize method !!!",
							0);
					// getAvailableBytes returns a primitive long, which reflection boxes as Long.
					availableBytes = (Long) method.invoke(stat);
				} catch (IllegalAccessException | InvocationTargetException e) {
					availableBytes = (long) stat.getAvailableBlocks()
							* stat.getBlockSize();
				}
			} else {
				availableBytes = (long) stat.getAvailableBlocks()
						* stat.getBlockSize();
			}
		}

		return availableBytes;
	}

	@Override
	public void onMapTexturesPrepared(final boolean status) {

		SKLogging.writeLog("SKmaps", "onMapTexturesPrepared - " + status, 0);
		// On failure the flag is cleared and the listener is told false. No native init runs, so a
		// later initializeSKMaps call goes through the full path again.
		if (!status) {

			this.libInitialized = status;

			notifyLibraryInitialized(status);
			return;
		}

		// init the library
		updateToLatestSDKVersion = false;
		this.initializeWithSettings();

	}

	/**
	 * Returns the state in which the request param are used when making a
	 * routing request
	 * 
	 * @return state of request param usage
	 */
	public boolean isUseAppSpecificRequestParameters() {
		return useAppSpecificRequestParameters;
	}

	/**
	 * Enables the usage of the request parameters for making route requests
	 */
	public void enableAppSpecificRequestParameters() {
		this.useAppSpecificRequestParameters = true;
	}

	/**
	 * Disables the usage of the request parameters for making route requests
	 */
	public void disableAppSpecificRequestParameters() {
		this.useAppSpecificRequestParameters = false;
	}


	/**
	 * Argument order and types must match the ngnative library; both calls pass the same style
	 * detail value for styleType and typeBuild.
	 */
	private native void init(String resourcesPath, String httpsCertPath, String commonPath,
							 String resourcesFolder, String stylename, String cacheFolder, String mapsRepo,
							 String url, String simpleBuildingStyle, float lod, int mapYear, int mmpVersion,
							 boolean initAsync, int mmpMapYear, boolean vbo, int styleType,
							 String routingDir, int typeBuild, String shapeFileName,
							 int roadMemoryCacheSize, int shapeMemoryCacheSize,
							 int poiMemoryCacheSize, String versionFileName, boolean spriteScaling,
							 String shadersPath, int densityValue,
							 String searchServerUrl, String searchClientKey, String searchClientKeyVersion,
							 String searchNBClientKey, String searchNBClientKeyVersion);

	private native void initmaponly(String resourcesPath, String httpsCertPath, String commonPath,
									String resourcesFolder, String stylename, String cacheFolder, String mapsRepo,
									String url, String simpleBuildingStyle, float lod, int mapYear, int mmpVersion,
									boolean initAsync, int mmpMapYear, boolean vbo, int styleType,
									String routingDir, int typeBuild, String shapeFileName,
									int roadMemoryCacheSize, int shapeMemoryCacheSize,
									int poiMemoryCacheSize, String versionFileName, boolean spriteScaling,
									String shadersPath, int densityValue);

	private native boolean updatemapversion(int mmpversion);

	private native void setonline(boolean online);

	private native boolean getonline();

	private native void setneedonlineconnectiondelay(int val);

	private native void setdeveloperkey(String key);

	private native String getdeveloperkey();

	private native int getdefaultmaprepokey();

	private native int revisionnumber();

	private native boolean finalizelibrary();

	private native boolean setproxy(int type, String mask, String ip, int port, boolean isAuthReq,
			String usr, String pass);

	private native boolean enableproxy(int type, boolean status);

	private native boolean setcachelimit(long limit);

	private native void registercoredump(String datapath);

	private native void setlogoption(int option, boolean status);

	private native void enablelogcomponent(int id, boolean status);

	private native void setlogpath(String path);

	private native int setdownloadcallbacks(String className, String methodName);

	private native int unzipfile(String filename, String destpath);

	private native void setwikitravelurl(String url);

	private native void setrequestparameters(String[] name, String[] value);

	private native void initadvisor(String filespath, String configpath, String visualpath, int addoptval, String advisorLanguage);

	private native void initfcd(String accountKey, String locale, String serverPathFiles,
								String serverUrl, String uid, String osName, String osVersion, String deviceMaker,
								String deviceModel, int orientation, String appId, String appName, String appVersion);


	/**
	 * Defines the components for which the logging can be enabled/disabled.
	 * 
	 */
	public enum NGXComponent {
		/**
		 * Values are native component ids and are not contiguous, so they must not be renumbered.
		 */
		CORE(0x01),
		ROUTER(0x02),
		STYLER(0x04),
		MAP_RENDERER(0x05),
		REAL_REACH(0x06),
		HEAT_MAPS(0x07),
		MAP_MATCHER(0x08),
		HTTP_ANAGER(0x09),
		ADVISOR(0xA),
		MAP_ACCESS(0xB),
		MAP_SEARCH(0xC),
		ANDROID(0xE),
		TRAFFIC_MANAGER(0x12),
		FCD(0x13),
		TRACK_MANAGER(0x14);


		private int value;

		/**
		 * private enum constructor
		 * @param value int value
		 */
		private NGXComponent(final int value) {
			this.value = value;
		}

		/**
		 * returns the corresponding int value
		 * @return the corresponding int value
		 */
		public int getValue() {
			return value;
		}

	}

	/**
	 * Defines the log options.
	 *
	 */
	public enum NGXLoggingOption {
		LOGGING_OPTION_DISABLED(0),
		LOGGING_OPTION_CONSOLE(1),
		LOGGING_OPTION_FILE(2),
		/**
		 * The combined option is 4, not 3.
		 */
		LOGGING_OPTION_FILE_AND_CONSOLE(4);

		private int value;

		/**
		 * private enum constructor
		 * @param value int value
		 */
		private NGXLoggingOption(final int value) {
			this.value = value;
		}

		/**
		 * returns the corresponding int value
		 * @return value the corresponding int value
		 */
		public int getValue() {
			return value;
		}

	}

	static {
		// Loaded when the class initializes, before the constructor calls setdownloadcallbacks.
		System.loadLibrary("ngnative");
	}
	public enum SKDistanceUnitType {
		DISTANCE_UNIT_KILOMETER_METERS(0),
		DISTANCE_UNIT_MILES_FEET(1),
		DISTANCE_UNIT_MILES_YARDS(2);

		private int value;

		/**
		 * private enum constructor
		 * @param value
		 *            int value
		 */
		private SKDistanceUnitType(final int value) {
			this.value = value;
		}

		/**
		 * returns the corresponding int value
		 * @return the corresponding int value
		 */
		public int getValue() {
			return value;
		}

		/**
		 * returns the correspondent enum from specified int value
		 * @param id
		 *            int value
		 * @return the enum instance correspondent to int value
		 */
		public static SKDistanceUnitType forInt(int id) {

			// Unknown ids throw IllegalArgumentException rather than returning null.
			for (SKDistanceUnitType type : SKDistanceUnitType.values()) {
				if (type.getValue() == id) {

					return type;
				}
			}

			throw new IllegalArgumentException("Invalid SKDistanceUnitType id : " + id);
		}

	};

	public enum SKLanguage {
		/**
		 * The local language
		 */
		LANGUAGE_LOCAL(0),

		/**
		 * English language
		 */
		LANGUAGE_EN(1),

		/**
		 * German language
		 */
		LANGUAGE_DE(2),

		/**
		 * French language
		 */
		LANGUAGE_FR(3),

		/**
		 * Italian language
		 */
		LANGUAGE_IT(4),

		/**
		 * Spanish language
		 */
		LANGUAGE_ES(5),

		/**
		 * Russian language
		 */
		LANGUAGE_RU(6),

		/**
		 * Turkish language
		 */
		LANGUAGE_TR(7);

		private int value;

		/**
		 * Private enum constructor
		 * @param value
		 */
		private SKLanguage(final int value) {
			this.value = value;
		}

		/**
		 * Returns the corresponding int value
		 * @return
		 */
		public int getValue() {
			return value;
		}

		/**
		 * Returns the correspondent enum from specified int value. If an invalid
		 * int value is specified an IllegalArgumentException is thrown
		 * @param id
		 * @return
		 */
		public static SKLanguage forInt(int id) {

			// Unknown ids throw IllegalArgumentException rather than returning null.
			for (SKLanguage language : SKLanguage.values()) {
				if (language.getValue() == id) {

					return language;
				}
			}

			throw new IllegalArgumentException("Invalid SKLanguage id : " + id);
		}

	}

}
