/*
 * Example IMS message processing program: a small Java program that stands in for a COBOL program compiled to
 * Java. The TM Server's MPS loads it as cc.heirloom.cobol.<transaction code in lower case> for transaction DEMO
 * (format DEMOF in resources/tn3270/mfs/DEMO.mfs) and calls it with its PCBs, IO-PCB then ALT-PCB. It does what
 * this COBOL does:
 *     PROCEDURE DIVISION USING IO-PCB ALT-PCB.      (IO-PCB: LTERM-NAME(8) ... USERID(8) at offset 32)
 *     CALL 'CBLTDLI' USING GU IO-PCB IN-MSG              (LL ZZ TRANCODE(8) NAME(20))
 *     MOVE IN-NAME TO OUT-NAME
 *     IF IN-NAME = SPACES MOVE 'PLEASE ENTER A NAME' TO OUT-RESULT
 *     ELSE STRING 'HELLO ' IN-NAME ' FROM ' LTERM-NAME DELIMITED BY '  ' INTO OUT-RESULT
 *          EXEC SQL INSERT INTO DEMOLOG VALUES (:LTERM-NAME, :USERID, :IN-NAME) END-EXEC
 *     CALL 'CBLTDLI' USING ISRT IO-PCB OUT-MSG MOD-NAME  (LL ZZ NAME(20) RESULT(60), MOD 'DEMO')
 * The DL/I calls on the IO-PCB are done on the MPS session of the running thread; the SQL insert only with
 * provide-db-connection=true (the table is in resources/tn3270/demo.sql).
 */
package cc.heirloom.cobol;

import com.welbenex.ecs.exec.Context;
import com.welbenex.etp.transaction.tn3270.exception.ConverterException;
import com.welbenex.etp.transaction.tn3270.ims.CharConverter;
import com.welbenex.etp.transaction.tn3270.ims.PCB;
import com.welbenex.etp.transaction.tn3270.server.mps.MPSHandler;
import com.welbenex.etp.transaction.tn3270.server.mps.MpsSession;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;

public class demo
{
    private static final int TRANCODE = 8;
    private static final int NAME = 20;
    private static final int RESULT = 60;

    private Context context;

    public void setup(Context context)
    {
        this.context = context;
    }

    public void call(boolean[] completion, Object[] args) throws ConverterException, SQLException
    {
        byte[] ioPcb = (byte[]) args[0];
        String lterm = CharConverter.fromTransactionMonitor(Arrays.copyOfRange(ioPcb, 0, 8)).trim();
        String user = CharConverter.fromTransactionMonitor(Arrays.copyOfRange(ioPcb, 32, 40)).trim();
        MpsSession session = MPSHandler.getInstance().getMpsMap().get(Thread.currentThread().getName());

        // GU: the PCB, then LL ZZ and the fields of the input message
        ByteBuffer in = session.getAbsCurrentMessage().toByteBuffer();
        in.position(PCB.SEND_SIZE);
        int ll = in.getShort();
        in.position(in.position() + 2 + TRANCODE);
        byte[] text = new byte[Math.max(0, Math.min(NAME, ll - 4 - TRANCODE))];
        in.get(text);
        String name = CharConverter.fromTransactionMonitor(text).trim();

        Connection db = context.getJDBCConnection("trxengine");
        if (db != null && !name.isEmpty()) {
            try (PreparedStatement insert = db.prepareStatement("INSERT INTO DEMOLOG (LTERM, USERID, NAME) VALUES (?, ?, ?)")) {
                insert.setString(1, lterm);
                insert.setString(2, user);
                insert.setString(3, name);
                insert.executeUpdate();
            }
        }

        // ISRT: LL ZZ and the fields of the output message
        ByteBuffer out = session.getOutMessageBuffer();
        out.clear();
        out.putShort((short) (4 + NAME + RESULT)).putShort((short) 0);
        out.put(field(name, NAME));
        out.put(field(name.isEmpty() ? "PLEASE ENTER A NAME" : "HELLO " + name + " FROM " + lterm, RESULT));
        out.flip();
        session.getAbsCurrentMessage().getPcb().setOutputDescriptor("DEMO");
        session.setMsgInserted(true);
    }

    private static byte[] field(String value, int length)
    {
        return CharConverter.toTransactionMonitor(String.format("%-" + length + "s", value));
    }
}
