/*
 * Example DL/I batch program: a small Java program that stands in for a COBOL program compiled to Java.
 * DFSRRC00 enters it through its ENTRY 'DLITCBL' (so the class is "dlitcbl", in no package) with the PCB
 * of PSB DEMOPSB over the database CUSTDB (sources in resources/ims). It does what this COBOL does:
 *     CALL 'CBLTDLI' USING ISRT CUSTPCB CUSTOMER-AREA CUSTOMER-SSA           (two customers)
 *     CALL 'CBLTDLI' USING ISRT CUSTPCB ORDER-AREA CUSTOMER-QSSA ORDER-SSA   (three orders)
 *     CALL 'CBLTDLI' USING GU CUSTPCB IO-AREA CUSTOMER-QSSA                  (000009: GE, then 000001)
 *     CALL 'CBLTDLI' USING GNP CUSTPCB IO-AREA                               (its orders, until GE)
 *     CALL 'CBLTDLI' USING GU CUSTPCB IO-AREA CUSTOMER-QSSA                  (000002)
 *     CALL 'CBLTDLI' USING GN CUSTPCB IO-AREA                                (until GB)
 *     CALL 'CBLTDLI' USING GU CUSTPCB IO-AREA CUSTOMER-QSSA                  (000002, the last root)
 *     CALL 'CBLTDLI' USING GNP CUSTPCB IO-AREA                               (its orders, until GE)
 * displaying function, status, segment name, level and I/O area of each call. A status other than the one
 * expected ends the program with RETURN-CODE 16.
 */
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.ICallableProgram;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;
import com.welbenex.eims.dli.CBLTDLI;

import java.util.Arrays;

public class dlitcbl implements ICallableProgram
{
    private final CBLTDLI dli = new CBLTDLI();
    private Variable custpcb;
    private boolean failed;

    public void call(Context context, parameterList pcbs)
    {
        custpcb = pcbs.getVariable(0);
        failed = false;
        call("ISRT", area(40, "000001ACME TOOLS"), "  ", "CUSTOMER ");
        call("ISRT", area(40, "000002BETA FOODS"), "  ", "CUSTOMER ");
        call("ISRT", area(20, "000100012.50"), "  ", "CUSTOMER(CUSTNO  = 000001)", "ORDER    ");
        call("ISRT", area(20, "000100100.00"), "  ", "CUSTOMER(CUSTNO  = 000002)", "ORDER    ");
        call("ISRT", area(20, "000200007.25"), "  ", "CUSTOMER(CUSTNO  = 000002)", "ORDER    ");
        Variable ioArea = area(40, "");
        call("GU  ", ioArea, "GE", "CUSTOMER(CUSTNO  = 000009)");
        call("GU  ", ioArea, "  ", "CUSTOMER(CUSTNO  = 000001)");
        while (!failed && !"GE".equals(call("GNP ", ioArea, "  |GE"))) {
        }
        call("GU  ", ioArea, "  ", "CUSTOMER(CUSTNO  = 000002)");
        while (!failed && !"GB".equals(call("GN  ", ioArea, "  |GB"))) {
        }
        call("GU  ", ioArea, "  ", "CUSTOMER(CUSTNO  = 000002)");
        while (!failed && !"GE".equals(call("GNP ", ioArea, "  |GE"))) {
        }
        context.getReturnCode().fromInt(failed ? 16 : 0);
    }

    private static Variable area(int length, String text)
    {
        Variable area = new Variable(new byte[length]);
        area.fromText(text);
        return area;
    }

    /**
     * @return the status code of the call, null when an earlier call failed
     */
    private String call(String function, Variable ioArea, String expected, String... ssas)
    {
        if (failed) {
            return null;
        }
        Object[] args = new Object[3 + ssas.length];
        args[0] = area(4, function);
        args[1] = custpcb;
        args[2] = ioArea;
        for (int i = 0; i < ssas.length; i++) {
            args[3 + i] = area(ssas[i].length(), ssas[i]);
        }
        boolean[] byRef = new boolean[args.length];
        Arrays.fill(byRef, true);
        dli.call(new parameterList(args, byRef));

        String pcb = custpcb.toText();
        String status = pcb.substring(10, 12);
        System.out.println(function + " '" + status + "' " + pcb.substring(20, 28) + " " + pcb.substring(8, 10) + " " + ioArea.toText().trim());
        failed = !status.matches(expected);
        return status;
    }

    public void call()
    {
    }

    public void call(parameterList param)
    {
        call(new Context(), param);
    }

    public void cancel()
    {
    }

    public String redirectCall()
    {
        return null;
    }
}
