package com.welbenex.etp.transaction.websocket;

import com.welbenex.etp.transaction.bridge.TaskRetrieveData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the transaction started for a terminal (CICS START TRANSID TERMID) until the terminal's browser
 * asks for it: the task element holds "transactionId" and "retrieveData" (TaskRetrieveData[]).
 */
public class RetrieveDataHolder {

    private static final Map<String, Map<String, Object>> tasksByTerminal = new ConcurrentHashMap<>();

    private RetrieveDataHolder() {
    }

    public static void putTransidForTerminal(String termid, Map<String, Object> taskElement) {
        // A later start for the same terminal replaces one not yet picked up.
        tasksByTerminal.put(termid, taskElement);
    }

    /**
     * @return the retrieve data of the transaction started for the terminal, taken from the holder, or null
     */
    public static TaskRetrieveData[] retrieveData(String termid) {
        // remove makes pickup one-shot, so a second call returns null. A null terminal id is
        // checked first because ConcurrentHashMap rejects null keys.
        Map<String, Object> taskElement = termid == null ? null : tasksByTerminal.remove(termid);
        return taskElement == null ? null : (TaskRetrieveData[]) taskElement.get("retrieveData");
    }
}
