/*
 * Holds Spark job settings as Strings read from a JSON object: master comes from sparkMaster,
 * cores from numberOfCores and instances from numberOfInstances, each through
 * DistJobsUtil.getValueFromJsonObject.
 */
package io.milerix.saas.ingestion.core.job.pojo;

import io.milerix.saas.ingestion.core.job.utils.DistJobsUtil;

import org.json.simple.JSONObject;

public class SparkConfiguration {
  String master;
  String cores;
  String instances;

  /**
   * No fallback is passed for any key, and each result is cast to String, so a JSON number such as
   * 4 for numberOfCores throws ClassCastException.
   */
  public SparkConfiguration(JSONObject sparkConfigurationObject) {
    setCores((String) DistJobsUtil.getValueFromJsonObject(sparkConfigurationObject,"numberOfCores"));
    setMaster((String) DistJobsUtil.getValueFromJsonObject(sparkConfigurationObject,"sparkMaster"));
    setInstances((String) DistJobsUtil.getValueFromJsonObject(sparkConfigurationObject,"numberOfInstances"));
  }

  public String getMaster() {
    return master;
  }

  public void setMaster(String master) {
    this.master = master;
  }

  public String getCores() {
    return cores;
  }

  public void setCores(String cores) {
    this.cores = cores;
  }

  public String getInstances() {
    return instances;
  }

  public void setInstances(String instances) {
    this.instances = instances;
  }
}
