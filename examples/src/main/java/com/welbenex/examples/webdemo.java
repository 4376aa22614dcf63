/*
 * Example web program: a small Java program that stands in for a COBOL program compiled to Java,
 * run by GET /tenant/servlet?transid=web1&name=... It does what this COBOL does:
 *     EXEC CICS WEB READ FORMFIELD('name') VALUE(NAME) VALUELENGTH(NAME-LEN) END-EXEC
 *     EXEC CICS WEB EXTRACT PATH(PATH) PATHLENGTH(PATH-LEN)
 *                           QUERYSTRING(QUERY) QUERYSTRLENGTH(QUERY-LEN) END-EXEC
 *     EXEC CICS EXTRACT TCPIP CLIENTADDR(CADDR) CADDRLENGTH(CADDR-LEN) PORTNUMNU(PORT) END-EXEC
 *     STRING 'HELLO ' NAME ' FROM ' EIBTRNID ' PATH ' PATH ' QUERY ' QUERY
 *            ' CLIENT ' CADDR ' PORT ' PORT INTO MSG
 *     EXEC CICS WEB SEND TEXT(MSG) END-EXEC
 *     EXEC CICS RETURN END-EXEC
 * Without the form field, WEB READ FORMFIELD raises NOTFND, which the program does not handle.
 */
package com.welbenex.examples;

import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.UnbufferedMemory;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.Linkable;
import com.welbenex.etp.transaction.services.TcpIp;
import com.welbenex.etp.transaction.services.Web;

public class webdemo implements Linkable
{
    private static final TransactionTags WEB_READ_FORMFIELD = TransactionTags.valueOf(new String[] { "FORMFIELD", "READ", "VALUE", "VALUELENGTH", "WEB" });
    private static final TransactionTags WEB_EXTRACT = TransactionTags.valueOf(new String[] { "EXTRACT", "PATH", "PATHLENGTH", "QUERYSTRING", "QUERYSTRLENGTH", "WEB" });
    private static final TransactionTags EXTRACT_TCPIP = TransactionTags.valueOf(new String[] { "CADDRLENGTH", "CLIENTADDR", "EXTRACT", "PORTNUMNU", "TCPIP" });
    private static final TransactionTags WEB_SEND = TransactionTags.valueOf(new String[] { "SEND", "TEXT", "WEB" });

    private TransactionEnvironment environment;

    @Override
    public void _setTransactionEnvironment(TransactionEnvironment environment)
    {
        this.environment = environment;
    }

    private static Variable text(int length, String name)
    {
        Variable item = new Variable();
        item.declare(new UnbufferedMemory(length, name), 0, length, name, null, null, null, null, null, 0);
        return item;
    }

    private static Variable length(int value, String name)
    {
        Variable item = new Binary();
        item.declare(new UnbufferedMemory(4, name), 0, 4, name, 9, null, null, null, null, 0);
        item.fromInt(value);
        return item;
    }

    private static String value(Variable item, Variable length)
    {
        return item.toText().substring(0, Math.min(length.toInt(), item.getLength()));
    }

    @Override
    public byte[] link(CommArea commArea, CommChannel commChannel)
    {
        Web web = environment.obtainService(Web.class);
        Variable name = text(20, "NAME");
        Variable nameLen = length(20, "NAME-LEN");
        web.readField(environment, WEB_READ_FORMFIELD, new Object[] { "name", null, name, nameLen, null });

        Variable path = text(80, "PATH");
        Variable pathLen = length(80, "PATH-LEN");
        Variable query = text(200, "QUERY");
        Variable queryLen = length(200, "QUERY-LEN");
        web.extract(environment, WEB_EXTRACT, new Object[] { null, path, pathLen, query, queryLen, null });

        Variable caddr = text(39, "CADDR");
        Variable caddrLen = length(39, "CADDR-LEN");
        Variable port = length(0, "PORT");
        new TcpIp().extractTcpIp(environment, EXTRACT_TCPIP, new Object[] { caddrLen, caddr, null, port, null });

        String message = "HELLO " + value(name, nameLen) + " FROM " + environment.getTransactionId()
                + " PATH " + value(path, pathLen) + " QUERY " + value(query, queryLen)
                + " CLIENT " + value(caddr, caddrLen) + " PORT " + port.toInt();
        web.send(environment, WEB_SEND, new Object[] { null, message, null });
        return null;
    }

    @Override
    public void close()
    {
    }
}
