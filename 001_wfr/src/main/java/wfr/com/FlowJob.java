/*
 * Runs one scheduled rule on its own thread. run calls executeRule, which opens a WFRData, builds
 * the rule through the system's rule manager and converts the job's string parameters to Variants.
 * It then runs the rule inside a transaction, committing on success and rolling back on failure.
 * The WFRData field is shared with close and interrupt, so an interrupted job has its data closed
 * from outside.
 */
package wfr.com;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

import unnamed.a;

import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Logger;

public class FlowJob extends Thread {
  private Job job;
  private WFRData data;
  private final static Logger logger = Logger.getLogger(FlowJob.class);
  private WFRSystem system;
  
  public void close() {
    if(data != null) {
      data.close();
    }
  }

  public FlowJob(FlowJobController cont, Job job) {
    this.job = job;
    this.system = cont.getSystem();
  }

  private void executeRule() {
    // Rules recognised by the JS manager are skipped and the job does nothing.
    if (system.getJSManager().isJSRule(job.getRuleName())) {
      return;
    }
    
    logger.info("SYSTEM", system.getCode(), (a.a("") + job.getRuleName() + a.a("")));

    try {
      data = new WFRData(system);
    } catch (Exception ex) {
      logger.error("SYSTEM", system.getCode(), ex);
      return;
    }

    try {
      /**
       * Executa a regra solicitada.
       */
      WFRRuleClient obj = null;
      Variant[] args = null;

      // Anything the rule writes goes to an in-memory writer that is never read.
      obj = new WFRRuleClient(system, data, new PrintWriter(new CharArrayWriter()));

      WFRFormData fd = new WFRFormData();
      WFRRule rule = system.getRuleManager().getRuleClass(job.getRuleName(), obj, data.connection(), fd, false);

      // A null or empty parameter list leaves args null, which selects rule.start() below; two
      // parameters, for example, give a two-element array for start(args).
      if((job.getParameters() != null) && (job.getParameters().size() > 0)) {
        args = new Variant[job.getParameters().size()];
        for(int i = 0; i < job.getParameters().size(); i++) {
          args[i] = VariantPool.get(job.getParameters().get(i));
        }
      }
      data.connection().startTransactionIfNecessary();

      if((args == null) || (args.length == 0)) {
        rule.start();
      } else {
        rule.start(args);
      }
      data.connection().commitTransaction();
    } catch (Exception ex) {
      logger.error("SYSTEM", system.getCode(), (a.a("") + job.getRuleName() + a.a("")), ex);
      // Rollback failures are logged separately so the original error is still reported.
      try {
        if(data != null) {
          data.connection().rollbackTransaction();
        }
      } catch (Exception ex2) {
        logger.error("SYSTEM", system.getCode(), (a.a("") + job.getRuleName() + a.a("")), ex2);
      }
    } finally {
      if (data != null) {
        data.close();
      }
    }
  }

  @Override
  public void interrupt() {
    super.interrupt();
    close();
  }

  @Override
  public void run() {
    executeRule();
  }

}
