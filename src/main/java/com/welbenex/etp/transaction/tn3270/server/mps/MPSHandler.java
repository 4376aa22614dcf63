package com.welbenex.etp.transaction.tn3270.server.mps;

import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MPSHandler
{
    private static Logger LOG = Logger.getLogger(MPSHandler.class.getName());
    private static MPSHandler mpsHandler;

    int idCounter=0;
    private ConcurrentHashMap<String, MpsSession> mpsMap = new ConcurrentHashMap<String, MpsSession>();

    public synchronized static MPSHandler getInstance()
    {
        if(mpsHandler==null)
        {
            mpsHandler=new MPSHandler();
        }
        return mpsHandler;
    }

    public MPSHandler initialize() throws Exception
    {
        try 
        {
            addMps(ConfigurationHandler.getInstance().getMaxMps());
        } 
        catch (Exception e) 
        {
            LOG.log(Level.SEVERE, "Could not initialize MPSHandler", e);
            throw e;
        }

        return this;
    }

    /**
     * Creates new MPS and stores them in the internal map
     * and notifies the {@link Dispatcher} about availability
     * of the MPS.
     *
     * @param count number of MPS to create
     */
    public synchronized void addMps(int count) throws Exception
    {
        for(int n=0;n<count;n++)
        {
            String id = new String("MPS" + String.valueOf(idCounter++));
            MpsSession m = new MpsSession(id);
            mpsMap.put(id, m);
            Dispatcher.getInstance().sessionIdle(m);
        }
    }

    /**
     * Removes MPS from the internal map and notifies the
     * {@link Dispatcher} to stop dispatching requests to the removed MPS.
     * The {@link MpsSession} is, however, not interrupted and allowed to
     * finish its ongoing requests.
     *
     * @param count number of MPS to remove
     */
    public synchronized void removeMps(int count)
    {
        for(int n=0;n<count;n++)
        {
            String id = new String("MPS" + String.valueOf(--idCounter));
            Dispatcher.getInstance().mpsDisconnected(mpsMap.remove(id));
        }
    }
    
    /**
     * Restarts MPS with the supplied ID by removing it from the
     * internal map and notifying the {@link Dispatcher} to stop dispatching
     * requests to the MPS. This is followed by creating a new MPS
     * with the same ID and storing it to the internal map and
     * notifying the {@link Dispatcher} about the new MPS.
     *
     * @param id Unique ID of the MPS to restart
     */
    public synchronized void restartMps(String id) throws Exception
    {
        // Notify the Dispatcher to stop sending requests to the MPS
        Dispatcher.getInstance().mpsDisconnected(mpsMap.remove(id));
        MpsSession m = new MpsSession(id);
        mpsMap.put(id, m);
        Dispatcher.getInstance().sessionIdle(m);
    }
    
    public int getMPSCount()
    {
        return mpsMap.size();
    }
    public Map<String, MpsSession> getMpsMap()
    {
        return mpsMap;
    }
}
