/*
 * Runs a daemon timer that deletes files in the generated reports directory once they are older
 * than a configured age. The constructor schedules the inner task at a fixed rate, with the first
 * run after one interval. The task calls execute and drops any exception, so later runs continue.
 */
package wfr.sys;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import wfr.util.WFRConfig;

public class WFRScheduler{
	
	private Timer tmr = new Timer(true);
	private WFRSchedulerTask task;
	public WFRScheduler(long interval){
		task = new WFRSchedulerTask(this);
		tmr.scheduleAtFixedRate(task, interval, interval);
	}
	
	/**
	 * Apaga arquivos temporários salvos no sistema de arquivos
	 * com tempo de vida maior que o configurado
	 * @throws Exception 
	 */
	private void execute() throws Exception {
		File rep_dir = new File(WFRConfig.reportsGeneratedDir() + unnamed.a.a(""));
		File[] arquivos = rep_dir.listFiles();
		if (arquivos != null && arquivos.length > 0){
			int period = WFRConfig.config().getInt(unnamed.a.a(""), unnamed.a.a("")); 
			// The age is in milliseconds. With the 600000 ms fallback, a file last modified eleven
			// minutes ago is deleted on the next run.
			if (period <= 0) period = 10 * 60 * 1000;
			for (File f : arquivos){
				try {
					if ((System.currentTimeMillis() - f.lastModified()) > period){
						// Each file is tried separately, so one failure does not stop the rest.
						f.delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private class WFRSchedulerTask extends TimerTask{
		private WFRScheduler gc;
		public WFRSchedulerTask(WFRScheduler gc){
			this.gc = gc;
		}
		@Override
		public void run() {
			try {
				gc.execute();
			} catch (Exception e) {
			}
		}
	}
	
	
}
