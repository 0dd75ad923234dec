/*
 * Runs registered shutdown operations one after another, highest thread priority first. Callers
 * register Thread objects through addHandler into a shared synchronized list. When this thread
 * runs, it copies that list into a priority queue and calls each entry's run method directly on
 * the current thread, so the registered threads themselves are never started. An exception from
 * one operation is logged, and the next operation still runs.
 */
package io.milerix.saas.ingestion.core.job.utils.shutdownhookhandlers;

import com.google.common.base.Throwables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import org.apache.log4j.Logger;

public class ShutdownHookHandler extends Thread {

  private static List<Thread> runnableList =
      Collections.synchronizedList(new ArrayList<Thread>());
  private static final Logger LOGGER = Logger.getLogger(ShutdownHookHandler.class);
  private static final int INITIAL_QUEUE_CAPACITY = 1;
  Comparator<Thread> runnablePriorityComparator =
      (Thread r1, Thread r2) -> r1.getPriority() < r2.getPriority() ? 1 : -1;
  private final PriorityQueue<Thread> runnableQueue =
      new PriorityQueue<>(INITIAL_QUEUE_CAPACITY, runnablePriorityComparator);

  @Override
  public void run() {
    createQueue();
    while (!runnableQueue.isEmpty()) {
      Thread runnable = runnableQueue.poll();
      if (runnable != null) {
        try {
          LOGGER.info("Starting shutdown hook operation with priority: " + runnable.getPriority());
          runnable.run();
        } catch (Exception e) {
          LOGGER.info("Error occurred while executing the shutdown hook operation.");
          LOGGER.info(Throwables.getStackTraceAsString(e));
        }
      }
    }
  }

  private void createQueue() {
    // Iterating a synchronizedList requires holding its lock by hand, or a concurrent addHandler
    // could break the iteration.
    synchronized (runnableList) {
      for (Thread runnable : runnableList) {
        runnableQueue.add(runnable);
      }
    }
  }

  public static void addHandler(Thread r) {
    runnableList.add(r);
  }
}
