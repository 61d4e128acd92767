/*
 * Starts a non-persistent broker on the local TCP port for each test and waits for it to stop
 * afterwards. The test sends one text through SimpleMessageSender with the factory and queue
 * names. It then reads that queue with its own consumer and checks that the same text arrives.
 */
package jms.example;

import static org.junit.Assert.assertEquals;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SimpleMessageSenderTest {

    private BrokerService broker;

    @Before
    public void startBroker() throws Exception {
        // The address that src/main/resources/jndi.properties names.
        broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://localhost:61616");
        broker.start();
    }

    @After
    public void stopBroker() throws Exception {
        broker.stop();
        broker.waitUntilStopped();
    }

    @Test
    public void sendMessagePutsTheTextOnTheQueue() throws Exception {
        // No consumer exists yet, so the broker keeps the message on the queue for the receive
        // below.
        new SimpleMessageSender().sendMessage("QueueConnectionFactory", "EXAMPLE.QUEUE", "Hello queue");

        Connection connection = new ActiveMQConnectionFactory("tcp://localhost:61616").createConnection();
        try {
            // Without starting, the consumer gets nothing and the receive times out.
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = session.createConsumer(session.createQueue("EXAMPLE.QUEUE"));
            // Waits at most 5000 ms. On timeout it returns null, and the getText call then fails
            // the test.
            TextMessage received = (TextMessage) consumer.receive(5000);
            assertEquals("Hello queue", received.getText());
        } finally {
            connection.close();
        }
    }
}
