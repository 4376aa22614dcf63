/*
 * Sends two start requests to etp.link through the in-JVM broker and reads the replies from one
 * temporary queue. Each request carries its transaction id both as the transid property and as the
 * correlation ID, so each reply can be matched to its request.
 */
package com.welbenex.etp.transaction.env.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welbenex.examples.LinkMessageHost;

import jakarta.jms.Connection;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.Queue;
import jakarta.jms.Session;
import jakarta.jms.TemporaryQueue;
import jakarta.jms.TextMessage;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.jupiter.api.Test;

/**
 * LinkMessage listening on the queue etp.link of the broker in this JVM, as the example host sets it up.
 */
class LinkMessageTest
{
    @Test
    void repliesWithTheCommAreaAndWithoutOneWhenTheTransactionIsNotDefined() throws Exception
    {
        Context jndi = new InitialContext();
        Connection connection = LinkMessageHost.listen(jndi);
        try
        {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer producer = session.createProducer((Queue) jndi.lookup("etp.link"));
            TemporaryQueue replyQueue = session.createTemporaryQueue();
            // One consumer on the temporary queue receives both replies.
            MessageConsumer replies = session.createConsumer(replyQueue);
            for (String transid : new String[] { "tsq1", "nosuch" })
            {
                TextMessage message = session.createTextMessage();
                message.setStringProperty("transid", transid);
                message.setJMSReplyTo(replyQueue);
                message.setJMSCorrelationID(transid);
                producer.send(message);
            }
            // The replies are taken in the order the requests were sent; receive returns null
            // after 30 seconds.
            TextMessage reply = (TextMessage) replies.receive(30000);
            assertEquals("tsq1", reply.getJMSCorrelationID());
            assertEquals("HELLO FROM tsq1", reply.getText());
            TextMessage failed = (TextMessage) replies.receive(30000);
            assertNotNull(failed);
            assertEquals("nosuch", failed.getJMSCorrelationID());
            // A transaction that is not defined still gets a reply, but one without text.
            assertNull(failed.getText());
        }
        finally
        {
            connection.close();
        }
    }
}
