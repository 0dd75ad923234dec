/*
 * Builds a local Spark session with Hive support. When run, it prints the decryption of one fixed
 * encrypted string.
 */
package io.milerix.saas.ingestion.core.utils;

import io.milerix.platform.common.encryption.EncryptionUtil;

import java.util.UUID;

import org.apache.spark.SparkConf;
import org.apache.spark.sql.SparkSession;

public class Test {

    public static SparkSession getSparkSession() {
        SparkConf conf = new SparkConf();
        // A random UUID in the app name makes each name distinct. getOrCreate still returns an
        // already active session if one exists.
        conf.setAppName("Java Spark SQL data sources example" + UUID.randomUUID().toString())
                .set("spark.sql.orc.enabled", "true");
        conf.setMaster("local[*]");
        return SparkSession.builder()
                .config(conf)
                .enableHiveSupport()
                .getOrCreate();
    }
    /**
     * Does not use getSparkSession.
     */
    public static void main(String[] args) {
        System.out.println(EncryptionUtil.decrypt("B4g5Ar14L2wXq8P4J18iw7jTxxqRzMPqs1amGT31NyCOu2knlKaWH3l6WFDRpG4BDemtU6+7C6X/84nsEk7kbA=="));

    }
}
