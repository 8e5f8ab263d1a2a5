/*
 * On each run, opens a fresh connection, queries the scheduled jobs due now for this system and
 * starts one FlowJob thread per returned row. The current date is bound as a query parameter,
 * along with the current minute, hour, day of month, month and weekday, each paired with its
 * FlowJobPrecision name. The connection is closed in finally, while the started threads work on
 * their own WFRData.
 */
package wfr.com;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.TimerTask;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.Logger;

public class FlowJobController extends TimerTask {
  private static final Logger logger = Logger.getLogger(FlowJobController.class);
  private DBConnection db;
  private WFRSystem system;
  
  public FlowJobController(WFRSystem system) {
    this.system = system;
  }

  public void run() {
    try {
      // A failure here is only logged; if db is then unusable, preparing the statement below fails
      // and is retried once with a new connection.
      db = system.db.getNewDBConnection();
    } catch (Exception ex) {
      logger.error("", system.getCode(), ex);
    }
    StringBuilder select = new StringBuilder();
    select.append(a.a(""));
    select.append(a.a(""));
    select.append(a.a(""));
    select.append(a.a(""));
    select.append(a.a(""));
    select.append(a.a(""));
    select.append(a.a(""));
    select.append(a.a(""));
    select.append(a.a(""));
    select.append(a.a(""));
    select.append(a.a(""));
    select.append(a.a(""));
    select.append(a.a(""));
    select.append(a.a(""));
    select.append(a.a(""));
    select.append(a.a(""));
    int i = 1;

    ResultSet rs = null;
    PreparedStatement stmt = null;
    try {
      Calendar cal = Calendar.getInstance();
      Date currentDate = new Date(cal.getTimeInMillis());
      // Weekday as 1 (Monday) to 7 (Sunday)
      String day = String.valueOf((cal.get(Calendar.DAY_OF_WEEK) - 1));
      // Calendar numbers Sunday 1 through Saturday 7, so subtracting 1 gives Monday 1 and Sunday
      // 0, and Sunday's 0 becomes "7".
      if (day.equals("0")) {
        day = "7";
      }

      try {
        stmt = db.getPreparedStatement(select.toString());
      } catch (Exception ex) {
        logger.error("", system.getCode(), a.a(""), ex);
        
        DBConnection.closeObject(db);
        DBConnection.closeObject(stmt);
        logger.info("", system.getCode(), a.a(""));
        
        db = system.db.getNewDBConnection();
        stmt = db.getPreparedStatement(select.toString());
      }
      
      // Parameters are bound by position, so their order must match the placeholders in the query
      // built above.
      stmt.setString(i++, "");
      stmt.setString(i++, system.getRealCode());
      stmt.setDate(i++, currentDate);
      stmt.setDate(i++, currentDate);
      stmt.setString(i++, FlowJobPrecision.MINUTE.name());
      stmt.setInt(i++, cal.get(Calendar.MINUTE));
      stmt.setString(i++, FlowJobPrecision.HOUR.name());
      stmt.setInt(i++, cal.get(Calendar.HOUR_OF_DAY));
      stmt.setString(i++, FlowJobPrecision.DAY.name());
      stmt.setInt(i++, cal.get(Calendar.DAY_OF_MONTH));
      stmt.setString(i++, FlowJobPrecision.MONTH.name());
      // Calendar.MONTH is zero-based, so 1 is added: January binds 1.
      stmt.setInt(i++, (cal.get(Calendar.MONTH) + 1));
      stmt.setString(i++, FlowJobPrecision.WEEKDAY.name());
      stmt.setInt(i++, Integer.parseInt(day));

      rs = stmt.executeQuery();
      while (rs.next()) {
        long id = rs.getLong(a.a(""));
        String rulename = rs.getString(a.a(""));
        String params = rs.getString(a.a(""));
        Job job = new Job();
        job.setId(id);
        job.setRuleName(rulename);
        // Parameters are stored one per line, and each line becomes one rule argument.
        job.setParameters(Functions.stringToList(params, "\n"));

        FlowJob t = new FlowJob(this, job);
        // Threads are started and not joined, so this run can end while rules are still running.
        t.start();
      }
    } catch (Exception ex) {
      logger.error("", system.getCode(), ex);
    } finally {
      DBConnection.close(stmt);
      DBConnection.close(rs);
      DBConnection.closeObject(db);
    }
  }

  public WFRSystem getSystem() {
    return system;
  }

  /**
   * Closes this controller's current connection, ignoring any error.
   */
  public void killAll() {
    try {
      if (db != null) {
        db.closeConnection();
      }
    }catch(Exception ex) {}
  }
}
