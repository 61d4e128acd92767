/*
 * Starts a non-persistent broker without JMX on the local TCP port before each test, and sends
 * System.out and System.err into byte buffers, putting the real streams back and stopping the
 * broker afterwards. The first test sends one text before the listener runs and then runs
 * SimpleMessageListener.main on a background thread. It then sends a second text and a bytes
 * message tagged as UTF-8, and waits until the captured output shows all three lines in order. The
 * second test calls onMessage directly with a map message and with an untagged bytes message.
 */
package jms.example;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQBytesMessage;
import org.apache.activemq.command.ActiveMQMapMessage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SimpleMessageListenerTest {

    private BrokerService broker;
    private final PrintStream realOut = System.out;
    private final PrintStream realErr = System.err;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @Before
    public void startBrokerAndCaptureOutput() throws Exception {
        // The address that src/main/resources/jndi.properties names.
        broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://localhost:61616");
        broker.start();
        // Autoflush and UTF-8 put each printed line in the buffer at once, in the charset that
        // printed() decodes with.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        System.setErr(new PrintStream(err, true, "UTF-8"));
    }

    @After
    public void restoreOutputAndStopBroker() throws Exception {
        System.setOut(realOut);
        System.setErr(realErr);
        broker.stop();
        // Waiting for the stop frees port 61616 before the next test's broker binds to it.
        broker.waitUntilStopped();
    }

    @Test
    public void listenerPrintsEveryMessageInOrder() throws Exception {
        SimpleMessageSender sender = new SimpleMessageSender();
        // The queue holds this message until the listener connects, so it is expected as the first
        // line.
        sender.sendMessage("QueueConnectionFactory", "EXAMPLE.QUEUE", "waiting before start");

        Thread listener = new Thread(() -> SimpleMessageListener.main(new String[] {"QueueConnectionFactory", "EXAMPLE.QUEUE"}));
        // Daemon, so the thread running main, which the test never stops, cannot keep the JVM
        // alive.
        listener.setDaemon(true);
        listener.start();

        sender.sendMessage("QueueConnectionFactory", "EXAMPLE.QUEUE", "sent after start");
        // Never started, because a connection only needs starting to deliver incoming messages,
        // not to send.
        Connection connection = new ActiveMQConnectionFactory("tcp://localhost:61616").createConnection();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            BytesMessage bytes = session.createBytesMessage();
            bytes.writeBytes("Grüße, 5 €".getBytes(StandardCharsets.UTF_8));
            // The expected third line shows the listener decodes the non-ASCII payload by this
            // property.
            bytes.setStringProperty("JMS_IBM_Character_Set", "UTF8");
            session.createProducer(session.createQueue("EXAMPLE.QUEUE")).send(bytes);
        } finally {
            connection.close();
        }

        String expected = String.join(System.lineSeparator(), "waiting before start", "sent after start", "Grüße, 5 €")
                + System.lineSeparator();
        // Polls at most 100 times, 100 ms apart (about 10 seconds), and stops early once the
        // output is as long as expected. The assertion then checks the exact content.
        for (int i = 0; i < 100 && printed().length() < expected.length(); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, printed());
    }

    @Test
    public void onMessageRejectsOtherTypesAndDecodesUnmarkedBytesInThePlatformCharset() throws Exception {
        SimpleMessageListener listener = new SimpleMessageListener();

        listener.onMessage(new ActiveMQMapMessage());
        assertEquals("JMS message must be a TextMessage or a BytesMessage" + System.lineSeparator(),
                err.toString("UTF-8"));
        assertEquals("", printed());

        ActiveMQBytesMessage bytes = new ActiveMQBytesMessage();
        // No charset property is set, and getBytes uses the platform default, so the expected text
        // holds only if the listener falls back to that charset.
        bytes.writeBytes("plain bytes".getBytes());
        // Makes the message readable from its first byte; without it, onMessage could not read
        // what was just written.
        bytes.reset();
        listener.onMessage(bytes);
        assertEquals("plain bytes" + System.lineSeparator(), printed());
    }

    /**
     * Decodes everything captured so far, so each call sees all the output up to that point.
     */
    private String printed() throws Exception {
        return out.toString("UTF-8");
    }
}
