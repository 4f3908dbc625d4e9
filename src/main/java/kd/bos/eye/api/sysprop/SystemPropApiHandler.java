/*
 * Lists JVM system properties for the monitoring console. A request may narrow the listing by a
 * case-insensitive filter and by a list of wanted property names. In strict mode only whitelisted
 * keys appear: the defaults plus configured extras, minus configured exclusions. Otherwise every
 * key appears except an always-hidden set of credential, encryption-key and schema-encryption ids.
 * Before listing, the app-store download version and build date can be read from a properties file
 * into system properties, so they can be requested like any other key.
 */
package kd.bos.eye.api.sysprop;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import kd.bos.encrypt.util.EncryptProperties;
import kd.bos.eye.api.common.entity.KeyValueEntity;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

public class SystemPropApiHandler extends AbstractHttpHandler {
	/**
	 * Reads as a boolean from system properties; strict mode applies only when it parses to true.
	 */
	private static final String STRICT_ENABLE_CONFIG = "monitor.properties.strict.enable";
	private static final String STRICT_SHOW = "monitor.properties.strict.show";
	private static final String STRICT_NOT_SHOW = "monitor.properties.strict.notshow";
	/**
	 * Built-in whitelist for strict mode, comma-separated with no trailing comma.
	 */
	private static final String DEFAULT_STRICT_SHOW = "appIds,"
			+ "registedAppIds,"
			+ "appIdsFromAppStore,"
			+ "appSplit,"
			+ "appName,"
			+ "configAppName,"
			+ "JVM_OPTS,"
			+ "WEB_OPTS,"
			+ "clusterName,"
			+ "BIZLIBS,"
			+ "BOSLIBS,"
			+ "lightweightdeploy,"
			+ "APPSTORE_URL";
	/**
	 * Ends with a comma so the configured always-hidden list can be appended straight after it.
	 */
	private static final String DEFAULT_ALWAYS_NOT_SHOW = "monitor.password,"
			+ "kd.bos.encrypt.encryptKey,"
			+ "kd.bos.encrypt.encryptIvKey,"
			+ "kd.bos.encrypt.keyLength,"
			+ "spring.cloud.nacos.password,";
	private static final String ALWAYS_NOT_SHOW = "monitor.properties.always.notshow";
	private static final String DOWNLOADJAR_PROPERTIESFILE_PATH = System
			.getProperty("appstoredownload.properties.filepath", "./appstoredownload.properties");
	private static final String KD_APPSTORE_DOWNLOAD_VERSION = "kdAppstoreDownloadVersion";
	private static final String KD_APPSTORE_DOWNLOAD_BUILD_DATE = "kdAppstoreDownloadBuildDate";

	/**
	 * While this flag is true, loadAppDownloadJarVersion does nothing.
	 */
	private volatile boolean hasLoadDownloadJarInfo = false;

	private static final Log logger = LogFactory.getLog(SystemPropApiHandler.class);
	private static final OpLogger OPLOGGER = OpLogManager.getLogger();

	@Override
	public void handle0(HttpExchange exchange) throws IOException {

		// Users who have not finished initialisation get code -1 and no property data.
		if(EyeAuther.isUninitializedUserLogin(exchange)) {
			Map<String, Object> response = new HashMap<>(4);
			response.put("code", -1);
			response.put("data", "");
			response.put("msg", "Access denied. Please complete initialization first.");
			writeJson(JSONUtils.toString(response), exchange);
			return;
		}

		Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);
		Map<String, Object> response = new HashMap<>(4);
		// This is the live system property set. Values stored by loadAppDownloadJarVersion just
		// below therefore appear in the listing that follows.
		Properties ps = System.getProperties();

		NetAddressUtils.getLocalIpAddress();
		List<KeyValueEntity> properties;
		try {
			String wantToGetStr = params.get("properties");
			try {
				loadAppDownloadJarVersion(wantToGetStr);
			} catch (Exception e) {
				logger.warn("loadAppDownloadJarVersion error.", e);
			}

			String filter = params.get("filter");
			// Strict mode is read from the same property set being listed, so it can be toggled at
			// runtime.
			properties = isStrictEnable(ps) ? getStrictAllProperties(ps, filter) : getNotStrictAllProperties(ps, filter);
			if (StringUtils.isNotEmpty(wantToGetStr)){
				// Names may be split by commas or semicolons; "a;b" keeps only entries whose key
				// matches a or b through KeyValueEntity.containsKey.
				String[] wantToGetProArr = wantToGetStr.split(",|;");
				properties = properties.stream()
						.filter(keyValueEntity -> Arrays.stream(wantToGetProArr)
								.anyMatch(keyValueEntity::containsKey))
						.collect(Collectors.toList());
			}
			response.put("code", 0);
			response.put("data", properties);
			response.put("msg", "success");
		} catch (Exception e) {
			response.put("code", -1);
			response.put("data", "");
			response.put("msg", e);
			logger.error(e);
		}
		writeJson(JSONUtils.toString(response), exchange);
	}

	/**
	 * Case-insensitive substring test; a null or empty string never matches, and an empty word
	 * matches any non-empty string.
	 */
	private static boolean matchIgnoreCase(String str, String word) {
		if (StringUtils.isEmpty(str)) {
			return false;
		} else {
			return str.toLowerCase().contains(word.toLowerCase());
		}
	}

	/**
	 * 【监控属性安全加固】判断系统属性信息是否需要隐藏
	 *
	 * @param properties 系统属性信息
	 * @return 是否需要隐藏
	 */
	private boolean isStrictEnable(final Properties properties) {
		return Boolean.parseBoolean(properties.getProperty(STRICT_ENABLE_CONFIG, "false"));
	}

	/**
	 * An unset property yields a list holding one empty string, which matches no real key.
	 */
	private List<String> getStrictShowList(final Properties properties) {
		String strictShowString = properties.getProperty(STRICT_SHOW, "");
		String[] strictShowArray = strictShowString.split(",");
		List<String> strictShowList = new ArrayList<String>(strictShowArray.length);
		Collections.addAll(strictShowList, strictShowArray);
		return strictShowList;
	}

	private List<String> getStrictNotShowList(final Properties properties) {
		String strictNotShowString = properties.getProperty(STRICT_NOT_SHOW, "");
		String[] strictNotShowArray = strictNotShowString.split(",");
		List<String> strictNotShowList = new ArrayList<String>(strictNotShowArray.length);
		Collections.addAll(strictNotShowList, strictNotShowArray);
		return strictNotShowList;
	}

	private List<String> getDefaultShowList() {
		String[] defaultShowArray = DEFAULT_STRICT_SHOW.split(",");
		List<String> defaultShowList = new ArrayList<String>(defaultShowArray.length);
		Collections.addAll(defaultShowList, defaultShowArray);
		return defaultShowList;
	}

	private List<KeyValueEntity> getNotStrictAllProperties(final Properties properties, String filter) {
		List<KeyValueEntity> allProperties = new ArrayList<KeyValueEntity>(properties.size());
		// Keys whose value reads back as null are logged and cleared from System properties, and
		// errors are ignored. The current loop still processes the key.
		for (String key : properties.stringPropertyNames()) {
			if(StringUtils.isNull(System.getProperty(key))){
				logger.error("SYS_PROPS: key = "+key+", value = null");
				try {
					System.clearProperty(key);
				}catch (Exception ignore){
				}
			}
			// These keys are dropped before any filter check, so no filter can expose them in
			// non-strict mode.
			if (isAlwaysNotShow(key)) {
				continue;
			}
			if (filter == null || matchIgnoreCase(key, filter) || matchIgnoreCase(System.getProperty(key), filter)) {
				allProperties.add(new KeyValueEntity(key, properties.getProperty(key)));
			}
		}
		return allProperties;
	}

	/**
	 * Whitelist = defaults + strict.show − strict.notshow. For example, show "foo" with notshow
	 * "appName" lists foo and drops appName. Only keys on the whitelist are shown, and the
	 * always-hidden check is not applied on this path.
	 */
	private List<KeyValueEntity> getStrictAllProperties(final Properties properties, String filter) {
		List<KeyValueEntity> allProperties = new ArrayList<>(properties.size());
		List<String> defaultShowList = getDefaultShowList();
		List<String> strictShowList = getStrictShowList(properties);
		List<String> strictNotShowList = getStrictNotShowList(properties);
		defaultShowList.addAll(strictShowList);
		// Exclusions are applied after extras, so a key in both lists stays hidden.
		defaultShowList.removeIf(strictNotShowList::contains);
		for (String key : properties.stringPropertyNames()) {
			if (defaultShowList.contains(key)) {
				if (filter == null || matchIgnoreCase(key, filter) || matchIgnoreCase(System.getProperty(key), filter)) {
					allProperties.add(new KeyValueEntity(key, properties.getProperty(key)));
				}
			}
		}
		return allProperties;
	}

	private boolean isAlwaysNotShow(String key) {
		// When the extra property is unset, the concatenation appends the text "null", and a key
		// literally named "null" is then hidden as well.
		String alwaysNotShow = DEFAULT_ALWAYS_NOT_SHOW + System.getProperty(ALWAYS_NOT_SHOW);
		String[] alwaysNotShowArr = alwaysNotShow.split(",");
		for (String str : alwaysNotShowArr) {
			if (str.equals(key)) {
				return true;
			}
		}
		// Besides exact matches from the list, any key in the encryption schema id set is hidden.
		return EncryptProperties.SCHEMA_BASED_ENCRYPT_SCHEMA_IDS.contains(key);
	}

	/**
	 * Copies "version" and "buildDate" from the download properties file into
	 * kdAppstoreDownloadVersion and kdAppstoreDownloadBuildDate, defaulting to empty strings. It
	 * does this only when the wanted-names string mentions one of those two keys.
	 */
	public void loadAppDownloadJarVersion(String wantToGetStr) {
		logger.debug("loadAppDownloadVersion:"+wantToGetStr);
		if (!hasLoadDownloadJarInfo) {
			if(StringUtils.isEmpty(wantToGetStr)
					|| (!wantToGetStr.contains(KD_APPSTORE_DOWNLOAD_VERSION)
					&& !wantToGetStr.contains(KD_APPSTORE_DOWNLOAD_BUILD_DATE))) {
				return;
			}
			Path path = Paths.get(DOWNLOADJAR_PROPERTIESFILE_PATH);
			// If the file is missing or unreadable, only a warning is logged and the two
			// properties stay as they were.
			if (Files.exists(path) && Files.isReadable(path)) {
				Properties properties = new Properties();
				try (InputStream input = Files.newInputStream(path)) {
					properties.load(input);
					//kdAppstoreDownloadVersion、kdAppstoreDownloadBuildDate
					System.setProperty(KD_APPSTORE_DOWNLOAD_VERSION, properties.getProperty("version", ""));
					System.setProperty(KD_APPSTORE_DOWNLOAD_BUILD_DATE, properties.getProperty("buildDate", ""));
				} catch (Exception e) {
					logger.warn("loadAppDownloadJarVersion: " + e.getMessage(), e);
				}
			} else {
				logger.warn(String.format("JAR file exists: %s, isReadable: %s", Files.exists(path), Files.isReadable(path)));
			}
		}
	}

}
