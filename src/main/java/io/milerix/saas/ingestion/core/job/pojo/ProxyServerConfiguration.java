/*
 * Holds the connection settings for a proxy server, all as Strings, built either from a JSON
 * object or from explicit values. The JSON constructor pulls each field through
 * DistJobsUtil.getValueFromJsonObject and stores it with the setters, while the explicit
 * constructor assigns the fields directly.
 */
package io.milerix.saas.ingestion.core.job.pojo;

import io.milerix.saas.ingestion.core.job.utils.DistJobsUtil;

import org.json.simple.JSONObject;

public class ProxyServerConfiguration {
  String ip;
  String port;
  String delegationToken;
  String protocol;
  /**
   * Timeouts are kept as text in milliseconds, so a caller must parse them; for example "30000"
   * means 30 seconds.
   */
  String readTimeoutInMillis;
  String connectTimeoutInMillis;



  /**
   * Each lookup is cast to String, so a value of another type, such as a JSON number for port,
   * throws ClassCastException here.
   */
  public ProxyServerConfiguration(JSONObject proxyServerConfigurationObject) {
    setIp((String) DistJobsUtil.getValueFromJsonObject(proxyServerConfigurationObject,"ip"));
    setPort((String)DistJobsUtil.getValueFromJsonObject(proxyServerConfigurationObject,"port"));
    setDelegationToken((String)DistJobsUtil.getValueFromJsonObject(proxyServerConfigurationObject,"delegationToken"));
    // The protocol is read from the key proxy_server_scheme, not from a key named protocol.
    setProtocol((String)DistJobsUtil.getValueFromJsonObject(proxyServerConfigurationObject,"proxy_server_scheme"));
    // Only the two timeout keys use the three-argument lookup, which passes "30000" as the
    // fallback value.
    setReadTimeoutInMillis((String) DistJobsUtil.getValueFromJsonObject(proxyServerConfigurationObject, "read_timeout","30000"));
    setConnectTimeoutInMillis((String) DistJobsUtil.getValueFromJsonObject(proxyServerConfigurationObject, "connect_timeout","30000"));
  }

  /**
   * This constructor takes no protocol, so protocol stays null unless setProtocol is called
   * afterwards.
   */
  public ProxyServerConfiguration( String ip, String port, String delegationToken, String readTimeoutInMillis, String connectTimeoutInMillis) {
    this.ip = ip;
    this.port = port;
    this.delegationToken = delegationToken;
    this.readTimeoutInMillis = readTimeoutInMillis;
    this.connectTimeoutInMillis = connectTimeoutInMillis;
  }

  public String getIp() {
    return ip;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public String getPort() {
    return port;
  }

  public void setPort(String port) {
    this.port = port;
  }

  public String getDelegationToken() {
    return delegationToken;
  }

  public void setDelegationToken(String delegationToken) {
    this.delegationToken = delegationToken;
  }


  public String getProtocol() {
    return protocol;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  public String getReadTimeoutInMillis() {
        return readTimeoutInMillis;
    }

    public void setReadTimeoutInMillis(String readTimeoutInMillis) {
        this.readTimeoutInMillis = readTimeoutInMillis;
    }

    public String getConnectTimeoutInMillis() {
      return connectTimeoutInMillis;
    }

    public void setConnectTimeoutInMillis(String connectTimeoutInMillis) {
      this.connectTimeoutInMillis = connectTimeoutInMillis;
    }
}
