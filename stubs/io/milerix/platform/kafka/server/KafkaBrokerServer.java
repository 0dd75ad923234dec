// Stand-in for the Kafka cluster a KAFKA source names: one broker with an in-process ZooKeeper, on loopback.
package io.milerix.platform.kafka.server;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.utils.Time;
import org.apache.log4j.Logger;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import scala.Option;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Usage: KafkaBrokerServer [port] (default 9092). Data lives in a fresh temporary folder; runs until
 * the process is killed.
 */
public class KafkaBrokerServer {

  private static final Logger LOG = Logger.getLogger(KafkaBrokerServer.class);

  /** Starts ZooKeeper and one broker on 127.0.0.1:port (0 picks a free port); returns host:port. */
  public static String start(int port) throws Exception {
    File dir = Files.createTempDirectory("kafka").toFile();
    ZooKeeperServer zooKeeper = new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 2000);
    ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 16);
    factory.startup(zooKeeper);
    Properties properties = new Properties();
    properties.put("zookeeper.connect", "127.0.0.1:" + factory.getLocalPort());
    properties.put("listeners", "PLAINTEXT://127.0.0.1:" + port);
    properties.put("log.dirs", new File(dir, "logs").getPath());
    properties.put("offsets.topic.replication.factor", "1");
    properties.put("group.initial.rebalance.delay.ms", "0");
    KafkaServer broker = new KafkaServer(KafkaConfig.fromProps(properties), Time.SYSTEM, Option.empty(), false);
    broker.startup();
    return "127.0.0.1:" + broker.boundPort(ListenerName.normalised("PLAINTEXT"));
  }

  public static void main(String[] args) throws Exception {
    LOG.info("Kafka broker listening on " + start(args.length > 0 ? Integer.parseInt(args[0]) : 9092));
    Thread.currentThread().join();
  }
}
