/*
 * On each firing, creates a new FlowJobController and runs it on the timer thread.
 */
package wfr.com;

import java.util.TimerTask;

public class FlowJobTaskController extends TimerTask {
  private WFRSystem system;
  
  public FlowJobTaskController(WFRSystem system) {
    this.system = system;
  }

  public void run() {
    FlowJobController controller = new FlowJobController(system);
    controller.run();
  }
}
