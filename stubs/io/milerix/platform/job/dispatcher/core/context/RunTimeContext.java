// Stand-in for the platform's run-time context of a job: the shared local Spark session, the local data lake and the compute type.
package io.milerix.platform.job.dispatcher.core.context;

import io.milerix.platform.job.dispatcher.client.api.Context;
import io.milerix.platform.job.dispatcher.core.fs.api.FSConfiguration;
import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;
import io.milerix.platform.job.dispatcher.core.fs.hadoop.HadoopIWFS;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;

import java.util.HashMap;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

public class RunTimeContext implements Context {
    private final ComputeType computeType;

    public RunTimeContext(ComputeType computeType) {
        this.computeType = computeType;
    }

    public Engine engine() {
        return new Engine();
    }

    public DataLake dataLake() {
        return new DataLake();
    }

    public Metastore metastore() {
        return new Metastore();
    }

    public ComputeType computeType() {
        return computeType;
    }

    /** Leaves the shared Spark session running: other contexts and later jobs use it. */
    public void close() {
    }

    public static class Engine {
        public SparkSessionInstance iwSparkSessionInstance() {
            return new SparkSessionInstance();
        }
    }

    public static class SparkSessionInstance {
        public SparkSession sparkSession() {
            return LocalSparkSession.get();
        }
    }

    /** The lake is the local file system; it needs no storage keys. */
    public static class DataLake {
        public IWFS fs() {
            return new HadoopIWFS(LocalSparkSession.get().sparkContext().hadoopConfiguration());
        }

        public FSConfiguration fsConfiguration() {
            return new FSConfiguration(new HashMap<>());
        }
    }

    public static class Metastore {
        public Dataset<Row> executeQuery(String sql) {
            return LocalSparkSession.get().sql(sql);
        }
    }
}
