/*
 * Reads Flow models from XML files or streams and writes them back to files using the Simple XML
 * Persister. Each read or save is wrapped in a Callable, submitted to a shared static executor and
 * awaited with Future.get. Callers therefore block until the work finishes, and with the default
 * single-thread executor all reads and writes across instances run one at a time.
 */
package com.selmetor.engine.framework.api.impl;

import com.selmetor.engine.framework.api.model.Flow;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

public class FlowPersistence {
  private static final String XML_ENCODING_UTF_8 = "<?xml version=\"1.0\" encoding= \"UTF-8\" ?>";
  /**
   * Written files start with this UTF-8 declaration prolog.
   */
  private static final Format FORMAT = new Format(XML_ENCODING_UTF_8);
  static Logger logger = Logger.getAnonymousLogger();
  private static ExecutorService service = Executors.newSingleThreadExecutor();

  /**
   * Replaces the shared executor for later calls; tasks already submitted stay on the previous
   * one.
   */
  public static void setThreadCapapcity(int numOfThreads) {
    service = Executors.newFixedThreadPool(numOfThreads);
  }

  public Flow readFromPath(String path) throws Exception {
    File file = new File(path);
    FileInputStream source = new FileInputStream(file);
    return readFlowStream(source);
  }

  public Flow readFlowStream(InputStream source) throws Exception {
    Callable<Flow> task = new Callable<Flow>() {
      @Override
      public Flow call() throws Exception {
        Flow flow = new Flow();
        try {
          Serializer serializer = new Persister();
          // A parse failure propagates out of call, so submit.get throws it wrapped in an
          // ExecutionException; the finally block closes the stream either way.
          flow = serializer.read(Flow.class, source);
        } finally {
          source.close();
        }
        return flow;
      }
    };

    Future<Flow> submit = service.submit(task);
    return submit.get();
  }

  public boolean saveFlowToPath(Flow flow, String path) throws Exception {
    File file = new File(path);
    return saveFlowToFile(flow, file);
  }

  public boolean saveFlowToFile(final Flow flow, final File file) throws Exception {
    Callable<Boolean> task = new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        Serializer serializer = new Persister(FORMAT);
        try {
          // Parent directories are created first, so writing to a/b/flow.xml works when a/b does
          // not exist; a bare file name has no parent and skips this step.
          String parent = file.getParent();
          if (parent != null) {
            File file = new File(parent);
            file.mkdirs();
          }
          serializer.write(flow, file);
        } catch (Exception e) {
          logger.log(Level.WARNING, "Could not save flow.", e);
          return false;
        }
        return true;
      }
    };


    Future<Boolean> submit = service.submit(task);
    return submit.get();
  }

}
