// Stand-in for the platform's cluster Spark: one shared local SparkSession (Hive metastore on Derby, Delta) per JVM.
package io.milerix.platform.job.dispatcher.core.context;

import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;

import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.hadoop.util.ShutdownHookManager;
import org.apache.log4j.Logger;
import org.apache.spark.sql.SparkSession;

/**
 * Created on first use and never stopped by the stand-in: every run-time context, job and
 * SparkSession.builder().getOrCreate() in the project shares it. Warehouse and metastore live under
 * the STATIC setting environment_home.
 */
public final class LocalSparkSession {
    private static final Logger LOG = Logger.getLogger(LocalSparkSession.class);
    /** Held while a job runs: one job at a time on the local "cluster". */
    static final Object JOB_LOCK = new Object();
    private static SparkSession session;

    private LocalSparkSession() {
    }

    public static synchronized SparkSession get() {
        if (session == null) {
            String home = new File(ConfigServiceFactory.getConfigService().getString("environment_home", "/milerix")).getAbsolutePath();
            new File(home).mkdirs();
            System.setProperty("derby.system.home", home);
            LOG.info("Starting the local Spark session under " + home);
            session = SparkSession.builder()
                    .appName("milerix-local")
                    .master("local[*]")
                    .config("spark.ui.enabled", "false")
                    .config("spark.sql.extensions", "io.delta.sql.DeltaSparkSessionExtension")
                    .config("spark.sql.catalog.spark_catalog", "org.apache.spark.sql.delta.catalog.DeltaCatalog")
                    .config("spark.sql.warehouse.dir", new File(home, "warehouse").getAbsolutePath())
                    .config("spark.hadoop.javax.jdo.option.ConnectionURL",
                            "jdbc:derby:;databaseName=" + new File(home, "metastore_db").getAbsolutePath() + ";create=true")
                    .enableHiveSupport()
                    .getOrCreate();
        }
        return session;
    }

    /**
     * Sets a job's engine configuration on the shared session where Spark allows it at run time (others
     * are logged and skipped). Returns the values it replaced (null: unset) for restoreConfigurations.
     */
    static Map<String, String> applyEngineConfigurations(IWConfiguration configurations) {
        Map<String, String> previous = new HashMap<>();
        if (configurations == null) {
            return previous;
        }
        SparkSession spark = get();
        configurations.forEach((key, value) -> {
            try {
                scala.Option<String> current = spark.conf().getOption(key);
                String old = current.isDefined() ? current.get() : null;
                spark.conf().set(key, value);
                previous.put(key, old);
            } catch (Exception e) {
                LOG.warn("Engine configuration " + key + " cannot be set at run time, skipped: " + e.getMessage());
            }
        });
        return previous;
    }

    static void restoreConfigurations(Map<String, String> previous) {
        SparkSession spark = get();
        previous.forEach((key, value) -> {
            if (value == null) {
                spark.conf().unset(key);
            } else {
                spark.conf().set(key, value);
            }
        });
    }

    /**
     * The hooks registered with Hadoop's ShutdownHookManager (CoreHelper.registerForShutDown), highest
     * priority first. The session is started first, so that its own hooks are among them.
     */
    static List<Runnable> shutdownHooks() {
        get();
        try {
            Method inOrder = ShutdownHookManager.class.getDeclaredMethod("getShutdownHooksInOrder");
            inOrder.setAccessible(true);
            List<Runnable> hooks = new ArrayList<>();
            for (Object entry : (List<?>) inOrder.invoke(ShutdownHookManager.get())) {
                Method hook = entry.getClass().getDeclaredMethod("getHook");
                hook.setAccessible(true);
                hooks.add((Runnable) hook.invoke(entry));
            }
            return hooks;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read the shutdown hooks", e);
        }
    }

    /**
     * Ends a batch job as the end of its Spark application on the platform would: the listener events
     * it posted are handled (a merge that a streaming listener started finishes), then the shutdown
     * hooks registered since hooksBefore run, highest priority first, and are taken off the JVM's.
     */
    static void endApplication(List<Runnable> hooksBefore) {
        try {
            get().sparkContext().listenerBus().waitUntilEmpty(TimeUnit.HOURS.toMillis(1));
        } catch (TimeoutException e) {
            LOG.warn("Listener events of the job still pending after an hour: " + e.getMessage());
        }
        for (Runnable hook : shutdownHooks()) {
            if (!hooksBefore.contains(hook) && ShutdownHookManager.get().removeShutdownHook(hook)) {
                try {
                    hook.run();
                } catch (RuntimeException e) {
                    LOG.error("Shutdown hook of the job failed", e);
                }
            }
        }
    }
}
