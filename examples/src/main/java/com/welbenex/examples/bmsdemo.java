/*
 * Example BMS program: a small Java program that stands in for a pseudo-conversational COBOL program
 * compiled to Java. It does what this COBOL does:
 *     IF EIBCALEN = 0
 *         MOVE 'TYPE A NAME AND PRESS ENTER' TO MSGO
 *     ELSE IF EIBAID = DFHPF3
 *         EXEC CICS SEND TEXT FROM('BMSDEMO ENDED') ERASE END-EXEC
 *         EXEC CICS RETURN END-EXEC
 *     ELSE
 *         EXEC CICS RECEIVE MAP('MAP1') MAPSET('DEMOSET') RESP(RC) END-EXEC
 *         IF RC = DFHRESP(MAPFAIL) OR NAMEI = SPACES MOVE 'PLEASE TYPE A NAME' TO MSGO
 *         ELSE IF NAMEI = 'ABEND' EXEC CICS ABEND ABCODE('DEMO') END-EXEC
 *         ELSE STRING 'HELLO, ' NAMEI '!' INTO MSGO.
 *     MOVE DFHBMFSE TO NAMEA
 *     EXEC CICS SEND MAP('MAP1') MAPSET('DEMOSET') FROM(MAP1O) ERASE END-EXEC
 *     EXEC CICS RETURN TRANSID(EIBTRNID) COMMAREA(WS-STATE) END-EXEC
 * on the map set DEMOSET.bms (TIOAPFX=YES, DSATTS=COLOR: each field of the symbolic map is its length (2
 * bytes), flag/attribute (1), colour (1) and data; NAME is at offset 12, MSG at 36, 100 bytes in all).
 */
package com.welbenex.examples;

import com.welbenex.etp.presentation.controller.bms.BMSController;
import com.welbenex.etp.presentation.controller.bms.BMSReceiveMapCommand;
import com.welbenex.etp.presentation.controller.bms.BMSSendMapCommand;
import com.welbenex.etp.presentation.controller.bms.BMSSendTextCommand;
import com.welbenex.etp.presentation.controller.bms.BMSStatus;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.bridge.TerminalBridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.Linkable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class bmsdemo implements Linkable
{
    private static final char DFHPF3 = '3';
    private static final int NAME_ATTRIBUTE = 12 + 2;
    private static final byte DFHBMFSE = (byte) 0xC1;
    private static final int NAME_DATA = 12 + 4;
    private static final int NAME_LENGTH = 20;
    private static final int MSG_DATA = 36 + 4;
    private static final int MAP_LENGTH = 100;

    private TransactionEnvironment environment;

    @Override
    public void _setTransactionEnvironment(TransactionEnvironment environment)
    {
        this.environment = environment;
    }

    @Override
    public byte[] link(CommArea commArea, CommChannel commChannel)
    {
        TerminalBridgeFacility terminal = (TerminalBridgeFacility) environment.getPrincipalFacility();
        BMSController bms = terminal.getController();
        byte[] map = new byte[MAP_LENGTH];
        String message = "TYPE A NAME AND PRESS ENTER";
        if (commArea != null)
        {
            if (bms.getAID() == DFHPF3)
            {
                BMSSendTextCommand text = (BMSSendTextCommand) bms.createCommand(6);
                text.initText("BMSDEMO ENDED", 13, false, 0, null, null, null);
                text.setErase(BMSController.ERASE);
                bms.execute(text);
                return null;
            }
            BMSReceiveMapCommand receive = (BMSReceiveMapCommand) bms.createCommand(17);
            receive.initMap("MAP1", "DEMOSET", false, null);
            BMSStatus status = bms.execute(receive);
            map = status.getResponseCode() == BMSStatus.MAPFAIL ? map : receive.getFrom();
            String name = new String(map, NAME_DATA, NAME_LENGTH, StandardCharsets.ISO_8859_1).trim();
            if (name.equals("ABEND"))
            {
                throw new TransactionException("DEMO", "ABEND DEMO requested at the terminal", 0);
            }
            message = name.isEmpty() ? "PLEASE TYPE A NAME" : "HELLO, " + name + "!";
        }
        Arrays.fill(map, MSG_DATA, MAP_LENGTH, (byte) ' ');
        byte[] text = message.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(text, 0, map, MSG_DATA, text.length);
        map[NAME_ATTRIBUTE] = DFHBMFSE;
        BMSSendMapCommand send = (BMSSendMapCommand) bms.createCommand(2);
        send.initMap("MAP1", "DEMOSET", map, map.length, false, false, false);
        send.setErase(BMSController.ERASE);
        bms.execute(send);
        terminal.setNextTransactionId(environment.getTransactionId(), false);
        terminal.setNextCommArea(new CommArea("1".getBytes(StandardCharsets.ISO_8859_1)));
        return null;
    }

    @Override
    public void close()
    {
    }
}
