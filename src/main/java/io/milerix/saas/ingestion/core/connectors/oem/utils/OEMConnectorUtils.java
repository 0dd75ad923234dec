package io.milerix.saas.ingestion.core.connectors.oem.utils;

import io.milerix.saas.ingestion.commons.services.config.ConfigServiceImpl;
import io.milerix.saas.ingestion.commons.services.metadb.MetaDBServiceImpl;

import org.apache.log4j.Logger;

public class OEMConnectorUtils {

  private static Logger LOG = Logger.getLogger(OEMConnectorUtils.class);

  static final String ENTITY_ID = "entityId";
  static final String PROXY_HOST = "proxy_server_host";
  static final String PROXY_PORT = "proxy_server_port";
  static final String DEFAULT_DELEGATION_TOKEN = "default_delegation_token";
  static final String PROTOCOL = "proxy_server_scheme";
  static final String CONNECTION_TIME_OUT = "proxy_server_connection_timeout";
  static final String READ_TIME_OUT = "proxy_server_read_time_out";

  public static String getKeyFromContextString(String context, String key) {
    if (context.startsWith("externalToken://")) {
      context = context.substring(16);
    }
    String[] contextParts = context.split(";");
    for (String parts : contextParts) {
      String[] contextKeys = parts.split("=");
      if (2 == contextKeys.length && contextKeys[0].trim().equals(key)) {
        LOG.info("The value of " + key + " received from the context");
        return contextKeys[1].trim();
      }
    }
    return null;
  }

  public static String getEntityId(String context) {
    return getKeyFromContextString(context, ENTITY_ID);
  }

  /**
   * Keys absent from the context are passed as null to both getInstance calls.
   */
  public static void setGenericConfiguration(String context) {
    String ip = getKeyFromContextString(context, PROXY_HOST);
    String port = getKeyFromContextString(context, PROXY_PORT);
    String delegationToken = getKeyFromContextString(context, DEFAULT_DELEGATION_TOKEN);
    String protocol = getKeyFromContextString(context, PROTOCOL);
    String connectTimeoutInMillis = getKeyFromContextString(context, CONNECTION_TIME_OUT);
    String readTimeoutInMillis = getKeyFromContextString(context, READ_TIME_OUT);
    ConfigServiceImpl.getInstance(
        ip, port, delegationToken, protocol, readTimeoutInMillis, connectTimeoutInMillis);
    MetaDBServiceImpl.getInstance(
        ip, port, delegationToken, protocol, readTimeoutInMillis, connectTimeoutInMillis);
    LOG.info("MetaDB configuration setup completed successfully");
  }
}
