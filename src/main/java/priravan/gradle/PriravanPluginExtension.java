/*
 * Holds the settings a build script gives the `priravan` extension and turns them into launcher
 * options. Each field carrying a `@Named` annotation becomes an option called "--" plus the
 * annotation value, followed by its value, through reflection in toArguments. PriravanPluginAction
 * writes that list one item per line into WEB-INF/priravan.ini. The fields without the annotation
 * (compressionLevel, outputDir and warName) are never emitted; the action reads them through their
 * getters. isSecret hides password values in everything printed during the build.
 */
package priravan.gradle;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

import javax.inject.Named;

/**
 * This class represents the configuration extension of this plugin.
 */
public class PriravanPluginExtension {
	/**
	 * The option name comes from the annotation value, not the field name. So renaming a field
	 * changes nothing in the emitted arguments, but editing the annotation string does.
	 */
	@Named("webappsDir")
	private String webappsDir;
	@Named("prefix")
	private String prefix;
    @Named("commonLibFolder")
	private String commonLibFolder;
    @Named("controlPort")
    private Integer controlPort;
    @Named("httpPort")
	private Integer httpPort;
    @Named("httpListenAddress")
	private String httpListenAddress;
    @Named("httpKeepAliveTimeout")
	private Long httpKeepAliveTimeout;
	@Named("httpsPort")
	private Integer httpsPort;
    @Named("httpsListenAddress")
	private String httpsListenAddress;
    @Named("httpsKeepAliveTimeout")
	private Long httpsKeepAliveTimeout;
    @Named("httpsKeyStore")
	private String httpsKeyStore;
    /**
     * Its option name contains "passw" once lowercased, so isSecret masks the value both here and
     * in the action's config printout.
     */
    @Named("httpsKeyStorePassword")
	private String httpsKeyStorePassword;
    @Named("httpsKeystoreType")
	private String httpsKeystoreType;
    @Named("httpsKeyManagerType")
	private String httpsKeyManagerType;
    @Named("sslProtocol")
	private String sslProtocol;
    @Named("ciphers")
	private String ciphers;
    @Named("realmClassName")
	private String realmClassName;
    /**
     * The dotted name is emitted as it stands, as "--argumentsRealm.passwd". Because it contains
     * "passw", its value is masked when printed.
     */
    @Named("argumentsRealm.passwd")
	private String argumentsRealmPasswd;
    @Named("argumentsRealm.roles")
	private String argumentsRealmRoles;
    /**
     * The underscore is kept in the emitted option "--fileRealm_configFile".
     */
    @Named("fileRealm_configFile")
	private String fileRealmConfigFile;
    @Named("accessLoggerClassName")
	private String accessLoggerClassName;
    @Named("accessLoggerPattern")
	private String accessLoggerPattern;
    @Named("accessLoggerDirectory")
	private String accessLoggerDirectory;
    @Named("accessLoggerPrefix")
	private String accessLoggerPrefix;
    @Named("accessLoggerSuffix")
	private String accessLoggerSuffix;
    @Named("accessLoggerFileDateFormat")
	private String accessLoggerFileDateFormat;
    @Named("accessLoggerRotatable")
	private Boolean accessLoggerRotatable;
	// support scheme and its props: http, https, ajp
    @Named("http")
	private Map<String, Object> http;
    /**
     * As with http, each map entry becomes its own "--https" option followed by "key=value". For
     * example, https = [port: 8443] yields "--https" then "port=8443". An empty map emits nothing.
     */
    @Named("https")
	private Map<String, Object> https;
    @Named("ajp")
	private Map<String, Object> ajp;
    /**
     * The emitted option is "--launcherListener", taken from the annotation.
     */
    @Named("launcherListener")
	private String launcherListener;
	
	// war plugin props
	private Integer compressionLevel = Deflater.DEFAULT_COMPRESSION; 
	   
	/**
	 * Has no annotation, so it is never turned into an option. When it is null, the action writes
	 * the executable war to the project build directory.
	 */
	private File outputDir;
	/**
	 * Holds the base name without ".war", which the action appends. When it is null, the project
	 * name is used.
	 */
	private String warName;

	public File getOutputDir() {
		return outputDir;
	}
	
	public void setOutputDir(File outputDir) {
		this.outputDir = outputDir;
	}

	public String getWarName() {
		return warName;
	}
	
	public void setWarName(String warName) {
		this.warName = warName;
	}

	public Map<String, Object> getHttp() {
		return http;
	}
	
	public void setHttp(Map<String, Object> http) {
		this.http = http;
	}
	
	public Map<String, Object> getHttps() {
		return https;
	}

	public void setHttps(Map<String, Object> https) {
		this.https = https;
	}

	public Map<String, Object> getAjp() {
		return ajp;
	}

	public void setAjp(Map<String, Object> ajp) {
		this.ajp = ajp;
	}

	/**
	 * The default passed to JarOutputStream.setLevel selects the Deflater default level.
	 */
	public Integer getCompressionLevel() {
		return compressionLevel;
	}

	/**
	 * The action passes this value to JarOutputStream.setLevel. That method accepts 0 to 9 or -1
	 * and throws IllegalArgumentException for any other level.
	 */
	public void setCompressionLevel(Integer compressionLevel) {
		this.compressionLevel = compressionLevel;
	}

	public String getWebappsDir() {
		return webappsDir;
	}

	public void setWebappsDir(String webappsDir) {
		this.webappsDir = webappsDir;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getCommonLibFolder() {
		return commonLibFolder;
	}

	public void setCommonLibFolder(String commonLibFolder) {
		this.commonLibFolder = commonLibFolder;
	}

	public Integer getControlPort() {
		return controlPort;
	}

	public void setControlPort(Integer controlPort) {
		this.controlPort = controlPort;
	}

	public Integer getHttpPort() {
		return httpPort;
	}

	public void setHttpPort(Integer httpPort) {
		this.httpPort = httpPort;
	}

	public String getHttpListenAddress() {
		return httpListenAddress;
	}

	public void setHttpListenAddress(String httpListenAddress) {
		this.httpListenAddress = httpListenAddress;
	}

	public Long getHttpKeepAliveTimeout() {
		return httpKeepAliveTimeout;
	}

	public void setHttpKeepAliveTimeout(Long httpKeepAliveTimeout) {
		this.httpKeepAliveTimeout = httpKeepAliveTimeout;
	}

	public Integer getHttpsPort() {
		return httpsPort;
	}

	public void setHttpsPort(Integer httpsPort) {
		this.httpsPort = httpsPort;
	}

	public String getHttpsListenAddress() {
		return httpsListenAddress;
	}

	public void setHttpsListenAddress(String httpsListenAddress) {
		this.httpsListenAddress = httpsListenAddress;
	}

	public Long getHttpsKeepAliveTimeout() {
		return httpsKeepAliveTimeout;
	}

	public void setHttpsKeepAliveTimeout(Long httpsKeepAliveTimeout) {
		this.httpsKeepAliveTimeout = httpsKeepAliveTimeout;
	}

	public String getHttpsKeyStore() {
		return httpsKeyStore;
	}

	public void setHttpsKeyStore(String httpsKeyStore) {
		this.httpsKeyStore = httpsKeyStore;
	}

	public String getHttpsKeyStorePassword() {
		return httpsKeyStorePassword;
	}

	public void setHttpsKeyStorePassword(String httpsKeyStorePassword) {
		this.httpsKeyStorePassword = httpsKeyStorePassword;
	}

	public String getHttpsKeystoreType() {
		return httpsKeystoreType;
	}

	public void setHttpsKeystoreType(String httpsKeystoreType) {
		this.httpsKeystoreType = httpsKeystoreType;
	}

	public String getHttpsKeyManagerType() {
		return httpsKeyManagerType;
	}

	public void setHttpsKeyManagerType(String httpsKeyManagerType) {
		this.httpsKeyManagerType = httpsKeyManagerType;
	}

	public String getSslProtocol() {
		return sslProtocol;
	}

	public void setSslProtocol(String sslProtocol) {
		this.sslProtocol = sslProtocol;
	}

	public String getCiphers() {
		return ciphers;
	}

	public void setCiphers(String ciphers) {
		this.ciphers = ciphers;
	}

	public String getRealmClassName() {
		return realmClassName;
	}

	public void setRealmClassName(String realmClassName) {
		this.realmClassName = realmClassName;
	}

	public String getArgumentsRealmPasswd() {
		return argumentsRealmPasswd;
	}

	public void setArgumentsRealmPasswd(String argumentsRealm_passwd) {
		this.argumentsRealmPasswd = argumentsRealm_passwd;
	}

	public String getArgumentsRealmRoles() {
		return argumentsRealmRoles;
	}

	public void setArgumentsRealmRoles(String argumentsRealm_roles) {
		this.argumentsRealmRoles = argumentsRealm_roles;
	}

	public String getFileRealmConfigFile() {
		return fileRealmConfigFile;
	}

	public void setFileRealmConfigFile(String fileRealm_configFile) {
		this.fileRealmConfigFile = fileRealm_configFile;
	}

	public String getAccessLoggerClassName() {
		return accessLoggerClassName;
	}

	public void setAccessLoggerClassName(String accessLoggerClassName) {
		this.accessLoggerClassName = accessLoggerClassName;
	}

	public String getAccessLoggerPattern() {
		return accessLoggerPattern;
	}

	public void setAccessLoggerPattern(String accessLoggerPattern) {
		this.accessLoggerPattern = accessLoggerPattern;
	}

	public String getAccessLoggerDirectory() {
		return accessLoggerDirectory;
	}

	public void setAccessLoggerDirectory(String accessLoggerDirectory) {
		this.accessLoggerDirectory = accessLoggerDirectory;
	}

	public String getAccessLoggerPrefix() {
		return accessLoggerPrefix;
	}

	public void setAccessLoggerPrefix(String accessLoggerPrefix) {
		this.accessLoggerPrefix = accessLoggerPrefix;
	}

	public String getAccessLoggerSuffix() {
		return accessLoggerSuffix;
	}

	public void setAccessLoggerSuffix(String accessLoggerSuffix) {
		this.accessLoggerSuffix = accessLoggerSuffix;
	}

	public String getAccessLoggerFileDateFormat() {
		return accessLoggerFileDateFormat;
	}

	public void setAccessLoggerFileDateFormat(String accessLoggerFileDateFormat) {
		this.accessLoggerFileDateFormat = accessLoggerFileDateFormat;
	}

	public Boolean getAccessLoggerRotatable() {
		return accessLoggerRotatable;
	}

	public void setAccessLoggerRotatable(Boolean accessLoggerRotatable) {
		this.accessLoggerRotatable = accessLoggerRotatable;
	}

	public String getLauncherListener() {
		return launcherListener;
	}

	public void setLauncherListener(String launcherListener) {
		this.launcherListener = launcherListener;
	}

	// options whose values must not be printed
	static boolean isSecret(String name) {
		// Does a case-insensitive substring test. "httpsKeyStorePassword" lowercases to
		// "httpskeystorepassword", which contains "passw", so it returns true. A null name returns
		// false, which lets the action call it with no preceding option.
		return name != null && name.toLowerCase().contains("passw");
	}
	
	public List<String> toArguments() throws IllegalArgumentException, IllegalAccessException {
		List<String> argList = new ArrayList<>();

		// Returns every declared field, including the unannotated ones, which the null-annotation
		// check below skips. Reflection does not guarantee declaration order, so the order of
		// options in the ini file can differ from the order of the fields.
		Field[] fields = PriravanPluginExtension.class.getDeclaredFields();

		for(Field field : fields) {
			Named argName = field.getAnnotation(Named.class);
			// Needed because all fields are private; without it, field.get would throw
			// IllegalAccessException. It is called on every field, whether annotated or not.
			field.setAccessible(true);
			if(argName != null) {
				String name = argName.value();
				Object value = field.get(this);
				// Unset options are left out entirely rather than emitted with an empty value.
				if(value != null) {
					if(value instanceof Map) {
						// Values are joined by string concatenation, so an entry whose value is
						// null is emitted as "key=null". The map's iteration order decides the
						// order of these option pairs.
						Map<String, Object> mapVal = (Map<String, Object>)value;
						for(Map.Entry<String, Object> entry : mapVal.entrySet()) {
							argList.add("--" + name);
							argList.add(entry.getKey() + "=" + entry.getValue());

							// Masking here tests the entry key, not the map's name. So https =
							// [keystorePass: "x"] prints "https=keystorePass=****".
							System.out.printf("priravan setting => %s=%s\n", name, entry.getKey() + "=" + (isSecret(entry.getKey()) ? "****" : entry.getValue()));
						}
					} else {
						argList.add("--" + name);
						// Relies on toString. Boolean true becomes "true" and a Long of 60000
						// becomes "60000".
						argList.add(value.toString());
						System.out.printf("priravan setting => %s=%s\n", name, isSecret(name) ? "****" : value);
					}
				}
			}
		}
		
		// The list alternates option names and values. formatArguments in the action depends on
		// this to mask a value whose preceding "--" option is secret.
		return argList;
	}
}
