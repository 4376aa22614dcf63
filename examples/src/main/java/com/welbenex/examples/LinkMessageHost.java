/*
 * Example host of the JMS-started transaction: it does the EJB container's part for the message-driven bean
 * LinkMessage. It starts the ETP web application (whose terminals get the pushes), makes the bean listen on the
 * queue etp.link of the JMS broker that jndi.properties names (ActiveMQ in this JVM), then sends one message for
 * each line "transid [termid]" of standard input, with a reply queue, and prints the reply.
 */
package com.welbenex.examples;

import com.welbenex.etp.transaction.Launcher;
import com.welbenex.etp.transaction.env.ejb.LinkMessage;

import jakarta.ejb.MessageDrivenContext;
import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.Queue;
import jakarta.jms.Session;
import jakarta.jms.TemporaryQueue;
import jakarta.jms.TextMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.catalina.startup.Tomcat;

public class LinkMessageHost
{
    public static void main(String[] args) throws Exception
    {
        Tomcat tomcat = Launcher.start(Integer.getInteger("etp.port", 8080));
        Context jndi = new InitialContext();
        Session session = listen(jndi).createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageProducer producer = session.createProducer((Queue) jndi.lookup("etp.link"));
        TemporaryQueue replyQueue = session.createTemporaryQueue();
        MessageConsumer replies = session.createConsumer(replyQueue);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.isBlank(); )
        {
            String[] words = line.trim().split("\\s+");
            TextMessage message = session.createTextMessage();
            message.setStringProperty("transid", words[0]);
            if (words.length > 1)
            {
                message.setStringProperty("termid", words[1]);
            }
            message.setJMSReplyTo(replyQueue);
            producer.send(message);
            TextMessage reply = (TextMessage) replies.receive(30000);
            System.out.println(words[0] + ": " + (reply == null ? "no reply" : reply.getText() == null ? "failed, no COMMAREA" : reply.getText()));
        }
        tomcat.stop();
        System.exit(0);
    }

    /**
     * The container's part: a LinkMessage bean, with a context that has no JTA transaction manager
     * (getUserTransaction answers null), listens on the queue etp.link.
     */
    public static Connection listen(Context jndi) throws Exception
    {
        LinkMessage bean = new LinkMessage();
        bean.setMessageDrivenContext((MessageDrivenContext) Proxy.newProxyInstance(LinkMessageHost.class.getClassLoader(),
                new Class<?>[] { MessageDrivenContext.class }, (proxy, method, arguments) -> null));
        bean.ejbCreate3();
        Connection connection = ((ConnectionFactory) jndi.lookup("ConnectionFactory")).createConnection();
        connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer((Queue) jndi.lookup("etp.link")).setMessageListener(bean);
        connection.start();
        return connection;
    }
}
