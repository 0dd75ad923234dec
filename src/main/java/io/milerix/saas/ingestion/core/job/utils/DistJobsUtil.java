/*
 * Static helpers for distributed ingestion jobs. They build a Hive-enabled Spark session from a
 * configuration, read required or optional keys from a json-simple JSONObject, and parse compact
 * table timestamps. They also build a case-insensitive column format map and pass one proxy server
 * configuration to the getInstance factories of the metadata, notification, config and scheduler
 * services. Apart from the shared logger and timestamp pattern, the helpers keep no state of their
 * own.
 */
package io.milerix.saas.ingestion.core.job.utils;

import io.milerix.saas.ingestion.commons.services.config.ConfigServiceImpl;
import io.milerix.saas.ingestion.commons.services.metadb.MetaDBServiceImpl;
import io.milerix.saas.ingestion.commons.services.notification.NotificationSender;
import io.milerix.saas.ingestion.commons.services.schedular.SchedulerServiceImpl;
import io.milerix.saas.ingestion.commons.utils.IWDateTimeFormatterWrapper;
import io.milerix.saas.ingestion.commons.utils.IWDateTimeFormatters;
import io.milerix.saas.ingestion.core.job.pojo.ProxyServerConfiguration;
import io.milerix.saas.ingestion.core.job.pojo.SparkConfiguration;

import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.spark.SparkConf;
import org.apache.spark.sql.SparkSession;
import org.json.simple.JSONObject;

public class DistJobsUtil {
	
	/**
	 * Fourteen digits with no separators: a four-digit year, then two digits each for month, day,
	 * hour, minute and second.
	 */
	public static final String pattern="yyyyMMddHHmmss";
	public static final Logger LOG = Logger.getLogger(DistJobsUtil.class);
	
	/**
	 * An instances or cores value of "0" leaves that Spark setting unset, so Spark's own default
	 * applies; a null master likewise leaves the master unset on this conf. getOrCreate returns a
	 * session already active in this JVM if there is one.
	 */
	public static SparkSession getSparkSession(SparkConfiguration sparkConfiguration) {
		SparkConf conf = new SparkConf();
		conf.setAppName("IWX Data Crawl ");
		conf.set("spark.sql.orc.enabled", "true");
		if(sparkConfiguration.getMaster()!=null)
			conf.setMaster(sparkConfiguration.getMaster());
		
		if (!sparkConfiguration.getInstances().equalsIgnoreCase("0"))
			conf.set("spark.executor.instances", sparkConfiguration.getInstances());
		
		if (!sparkConfiguration.getCores().equalsIgnoreCase("0"))
			conf.set("spark.executor.cores", sparkConfiguration.getCores());
		
		return SparkSession.builder().config(conf).enableHiveSupport().getOrCreate();
	}



	/**
	 * Throws RuntimeException when the key is absent. Because that throw happens inside the try,
	 * the caller gets a RuntimeException wrapping the one that carries the key-not-found message.
	 * A key present with a null value returns null.
	 */
	public static Object getValueFromJsonObject(JSONObject obj, String key) {
		try {
			if(obj.containsKey(key))
				return obj.get(key);
			throw new RuntimeException("Error while parsing parmas :- Specfied key "+key+" not found in the json " +obj.toJSONString());
		} catch (Exception e) {
			LOG.error(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns defaultvalue only when the key is absent; a key mapped to null still returns null.
	 */
	public static Object getValueFromJsonObject(JSONObject obj, String key,Object defaultvalue) {
		try {
			if(obj.containsKey(key))
				return obj.get(key);
			return defaultvalue;
		} catch (Exception e) {
			LOG.error(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Passes the proxy's ip, port, delegation token, protocol, and read and connect timeouts to
	 * getInstance; the returned instance is not used here. The setter methods below do the same
	 * for the other services.
	 */
	public static void setMetaDBServiceConfig(ProxyServerConfiguration proxyServerConfiguration) {
		MetaDBServiceImpl.getInstance(proxyServerConfiguration.getIp(), proxyServerConfiguration.getPort(),
				proxyServerConfiguration.getDelegationToken(), proxyServerConfiguration.getProtocol(),proxyServerConfiguration.getReadTimeoutInMillis(),proxyServerConfiguration.getConnectTimeoutInMillis());

	}

	public static void setNotificationSenderConfig(ProxyServerConfiguration proxyServerConfiguration) {
		NotificationSender.getInstance(proxyServerConfiguration.getIp(), proxyServerConfiguration.getPort(),
				proxyServerConfiguration.getDelegationToken(), proxyServerConfiguration.getProtocol(),proxyServerConfiguration.getReadTimeoutInMillis(),proxyServerConfiguration.getConnectTimeoutInMillis());
	}

	public static void setConfigServerConfig(ProxyServerConfiguration proxyServerConfiguration) {
		ConfigServiceImpl.getInstance(proxyServerConfiguration.getIp(), proxyServerConfiguration.getPort(),
				proxyServerConfiguration.getDelegationToken(), proxyServerConfiguration.getProtocol(),proxyServerConfiguration.getReadTimeoutInMillis(),proxyServerConfiguration.getConnectTimeoutInMillis());
	}

	/**
	 * Parses with the fixed pattern above, and the parse result is handed to the Date(long)
	 * constructor.
	 */
	public static Date getTableTimestamp(String timestamp) throws ParseException {
		IWDateTimeFormatterWrapper sdf = new IWDateTimeFormatterWrapper(pattern, IWDateTimeFormatters.SIMPLE);
		return new Date(sdf.parse(timestamp));
	}

	/**
	 * Keys compare case-insensitively, so "Col" and "col" collapse into one entry holding
	 * whichever value the iteration visits last. Each value is cast to String, so a non-string
	 * value throws ClassCastException.
	 */
	public static Map<String, String> getParseFormatMapFromColumns(JSONObject formatMapJSON) {
		Map<String,String> map = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);
		Iterator<String> keys = formatMapJSON.keySet().iterator();
		while (keys.hasNext()){
			String name = keys.next();
			map.put(name,(String)getValueFromJsonObject(formatMapJSON,name));
		}
		return map;
	}

	public static void setSchedulerConfig(ProxyServerConfiguration proxyServerConfiguration) {
		SchedulerServiceImpl.getInstance(proxyServerConfiguration.getIp(), proxyServerConfiguration.getPort(),
				proxyServerConfiguration.getDelegationToken(), proxyServerConfiguration.getProtocol(),
				proxyServerConfiguration.getReadTimeoutInMillis(), proxyServerConfiguration.getConnectTimeoutInMillis());
	}
}
