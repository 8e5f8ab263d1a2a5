/*
 * Runs queued compilations on a pool of worker threads that share one concurrent queue. Callers
 * first queue entries with compile or compileAndCopy, then call start, which records the queue
 * length and launches the workers. Each worker keeps polling the queue. For each entry it has the
 * system's rule manager write a source file from the database, then compiles it, and for entries
 * carrying a hash copies the output to a name that includes the hash. progress is derived from how
 * many entries are still queued, and waitDone blocks until every launched worker reports done.
 */
package wfr.code;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.Logger;

public class CompilationPool
{
    /**
     * Default worker count, replaced only by a positive size passed to the three-argument
     * constructor.
     */
    private int size=10;
    private static Logger logger=Logger.getLogger(CompilationPool.class);
    private DBConnection db;
    /**
     * Holds every thread launched by start, since waitDone checks each of them; a second start
     * call adds more threads to this list.
     */
    private List<CompileJob> jobList=new ArrayList<CompilationPool.CompileJob>();    
    /**
     * Concurrent so all workers can poll it at once, and each entry is returned by exactly one
     * poll.
     */
    private Queue<CompileInfo> infos=new ConcurrentLinkedQueue<CompilationPool.CompileInfo>();
    
    private WFRSystem system;
    
    private class CompileJob extends Thread
    {
        private CompileInfo info;
        private boolean done=false;
        
        public boolean isDone()
        {
            return done;
        }
        public void run()
        {        
            done=false;
            info=infos.poll();
            while (info!=null)
            {
                try
                {
                    logger.debug(system.getCode(),"",a.a("")+info.name);
                    // The returned path drives both the compile call and the copy that follows.
                    String sourceFile=system.getRuleManager().createSourceFile(db,info.name);
                    logger.debug(system.getCode(),"",a.a("")+sourceFile);
                    // Entries queued through compileAndCopy or the two-argument compile pass a
                    // null xml here.
                    Functions.compileFile(new String[]{sourceFile},info.name,info.xml,info.destinationFolder);
                    // keep a copy of the compiled output tagged with its hash
                    if (info.hash!=null&&info.hash.length()>0)
                    {
                        String destFolder=a.a("")+system.getCode().toLowerCase()+File.separator+a.a("");
                        String name=new File(sourceFile).getName().replace("","").replace(a.a(""),"");
                        // There are two path layouts: one appends the hash straight after the file
                        // name, while the other inserts a part derived from destFolder before the
                        // name and adds one more suffix after the hash.
                        if (!Functions.isDotNetPlatform())
                        {
                            // The target lies under the parent of destinationFolder, not inside
                            // it, so the hashed copy sits beside the compiled tree.
                            Functions.copyFileTo(new File(info.destinationFolder+destFolder+File.separator+name+a.a("")), new File(new File(info.destinationFolder).getParent()+a.a("")+destFolder+File.separator+name+a.a("")+info.hash));
                        }
                        else
                        {
                            Functions.copyFileTo(new File(info.destinationFolder+destFolder+File.separator+destFolder.replace(a.a(""),a.a(""))+a.a("")+name+a.a("")), new File(new File(info.destinationFolder).getParent()+a.a("")+destFolder+File.separator+destFolder.replace(a.a(""),a.a(""))+a.a("")+name+a.a("")+info.hash+a.a("")));
                        }
                    }
                }
                catch (Exception e)
                {
                    // A failing entry is only logged, so the worker moves on to the next one.
                    logger.error(e);
                }
                info=infos.poll();
            }
            // Set only once a poll returns null, which is the state waitDone waits for.
            done=true;
        }
    }
    
    /**
     * One queued unit of work; hash stays null except through compileAndCopy, and a null or empty
     * hash skips the copy.
     */
    private class CompileInfo
    {
        private String name;
        private String xml;
        private String hash;
        private String destinationFolder;
        
        public CompileInfo(String name,String xml,String destinationFolder)
        {
            this.name=name;
            this.xml=xml;
            this.destinationFolder=destinationFolder;
        }
        
        public CompileInfo(String name,String xml,String destinationFolder,String hash)
        {
            this.name=name;
            this.xml=xml;
            this.destinationFolder=destinationFolder;
            this.hash=hash;
        }
    }

    private int sizeTotal;
    
    /**
     * Counts an entry as finished once it is polled, even while it is still compiling; with 20
     * entries at start and 5 left, (20-5)/20 gives 0.75.
     */
    public float progress()
    {
        return (sizeTotal-infos.size())/(float)sizeTotal;
    }
    
    /**
     * All entries must be queued before this call because sizeTotal is fixed here, and workers
     * that find the queue empty finish at once.
     */
    public void start()
    {
        sizeTotal=infos.size();
        for (int i=0;i<size;i++)
        {
            CompileJob job=new CompileJob();
            jobList.add(job);
            job.start();
        }
    }
    
    // polls every 100 ms until every job has finished
    public void waitDone(boolean done)throws Exception
    {
        done=false;
        while (!done)
        {
            done=true;
            for (int i=0;i<jobList.size();i++)
            {
                CompileJob job=jobList.get(i);
                // done stays true only if every job reports done.
                done&=job.isDone();
            }
            try {Thread.sleep(100);} catch (Exception e) {}
        }
    }
    
    public void compile(String name,String xml,String destinationFolder)
    {
        CompileInfo info=new CompileInfo(name,xml,destinationFolder);
        // Only queues the entry; nothing compiles until start launches the workers.
        infos.add(info);
    }
    
    public void compile(String name,String destinationFolder)
    {
        compile(name, null, destinationFolder);
    }    
    
    public void compileAndCopy(String name,String destinationFolder,String hash)
    {
        CompileInfo info=new CompileInfo(name,null,destinationFolder,hash);
        infos.add(info);
    }
    
    public CompilationPool(DBConnection db,WFRSystem system)
    {
        this.db=db;
        this.system=system;
    }

    public CompilationPool(DBConnection db,WFRSystem system,int size)
    {
        // A zero or negative size keeps the default of ten.
        if (size>0)
        {
            this.size=size;
        }
        this.db=db;
        this.system=system;
    }
}
