package jms.example;

import java.io.UnsupportedEncodingException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Receives messages from a queue found through JNDI and prints each body to standard output until
 * the JVM shuts down.
 */
public class SimpleMessageListener implements MessageListener {

    /**
     * Written by the shutdown hook thread and read by the main thread's wait loop. Without
     * volatile the loop might never see the change and would keep spinning.
     */
    private volatile boolean finishedProcessing = false;

    public static void main(String[] args) {
        // Expects the JNDI name of the queue connection factory and then the JNDI name of the
        // queue. Any further arguments are ignored.
        if (args.length < 2) {
            System.out.println("Usage: java SimpleMessageListener  ");
            System.exit(1);
        }

        SimpleMessageListener messageReceiver = new SimpleMessageListener();

        messageReceiver.receiveMessages(args[0], args[1]);
    }

    /**
     * Returns only after the shutdown hook has set the flag. Setup failures end the process
     * through System.exit, which also runs the hook.
     */
    private void receiveMessages(String qcfName, String qName) {
        Context         jndiContext = null;
        QueueConnectionFactory queueConnectionFactory = null;
        QueueConnection         queueConnection = null;
        QueueSession            queueSession = null;   
        QueueSession            queueSenderSession = null;
        Queue                   queue = null; // Represents the Message Queue
        QueueReceiver           queueReceiver = null;


        // Create a thread we can use to shutdown this program cleanly,
        // when the system is being shutdown.
        ShutdownHook shutdownHook = new ShutdownHook();
        // The hook is registered before setup, so it is already in place when the wait loop
        // starts.
        Runtime.getRuntime().addShutdownHook(shutdownHook);

        try {
           // Look up the connection factory and the queue using the supplied names.
           jndiContext = new InitialContext();
           queueConnectionFactory = (QueueConnectionFactory)jndiContext.lookup(qcfName);
           queue = (Queue)jndiContext.lookup(qName);

           // The QueueConnection implements JMS "Connection" and implements methods for getting
           // a QueueSession. Messages can be received/sent using a QueueSession.
           queueConnection = queueConnectionFactory.createQueueConnection();

           // Here we create a QueueSession from the QueueConnection. Setting the "transacted"
           // parameter to 'false' means we will be receiving messages outside
           // of a transaction.
           queueSession = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE); 
           
           queueSenderSession = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
           // Create a QueueReceiver from the QueueSession. The receiver will be listening to the
           // queue associated with the supplied queue name.  
           queueReceiver = queueSession.createReceiver(queue);

           // Register this instance of SimpleMessageListener as a MessageListener for the 
           // QueueReceiver. An instance of this class will now be notified whenever a message
           // arrives on the queue.
           queueReceiver.setMessageListener(this);

           // Start the connection; no messages are delivered until this is done.
           queueConnection.start();
        } catch (NamingException ne) {
           System.err.println("NamingException: " + ne.getMessage());
           System.exit(1);
        } catch(JMSException jmse) {
           System.err.println("JMSException: " + jmse.getMessage());
           System.exit(1);
        }

        // Busy-wait until the shutdown hook sets the finishedProcessing flag.
        while(!finishedProcessing) {}

        // The system is being shutdown so close all connections.
        System.out.println("Shutting down. Closing connections cleanly");
        try {
            // Closed from the innermost object outward. An exception from one close skips the
            // closes after it.
            queueReceiver.close();
            queueSession.close();
            queueConnection.close();
        } catch(JMSException ignore) {}
    }

    // This is the method we have to implement as a result of
    // implementing the MessageListener interface. This is the
    // method that will be called asynchronously when a message
    // arrives on the queue being listened to.
    public void onMessage(Message msg) {
        try {

           // Only TextMessages and BytesMessages can be handled; anything
           // else is reported as an error.
           if (!(msg instanceof TextMessage) && !(msg instanceof BytesMessage)) {
                System.err.println("JMS message must be a TextMessage or a BytesMessage");

           } else {
                String messageContent = null;    // String we will use to hold the messageContent. 
                if (msg instanceof TextMessage) {
                    // If the message is a TextMessage, cast the message to TextMessage and use
                    // the TextMessage getText() method to get the message body.
                    TextMessage tMsg = (TextMessage)msg;
                    messageContent = tMsg.getText();

                } else if (msg instanceof BytesMessage) {
                    // If the message m is a BytesMessage use the BytesMessage methods
                    // to obtain the message body. 
                    BytesMessage bMsg = (BytesMessage)msg;
                    // Allocate a buffer to hold the message bytes
                    int msgLength = (int)bMsg.getBodyLength();
                    
                    // An empty body gives a zero-length array and an empty string.
                    byte[] message = new byte[msgLength];
                    // Read all the message bytes into the buffer
                    bMsg.readBytes(message);

                    // Now find the encoding used for the message. Since we are talking
                    // through IBM JMS we can use the following property:

                    String encoding = msg.getStringProperty("JMS_IBM_Character_Set");

                    // Decode as UTF-8 when the sender marked the data as UTF8,
                    // otherwise fall back to the platform default charset.
                    if ("UTF8".equals(encoding)){
                       messageContent = new String(message, "UTF-8"); 
                    } else {
                      // This uses the platform default charset, so the same bytes can print
                      // differently on different machines.
                      messageContent = new String(message);
                    }
                }
                System.out.println(messageContent);

           } 
        // The rest of the code in this method just catches the expected exceptions:
        // the UTF-8 encoding error and the JMS exceptions.
        } catch (JMSException jmse) {
           System.err.println("JMSException: " + jmse.getMessage());
        } catch (UnsupportedEncodingException ue) {
           // String(byte[], String) declares this checked exception. UTF-8 is a charset every Java
           // platform must support.
           System.err.println("UTF-8 Encoding not supported on this platform. Unable to convert message.");
        }
    }


    /**
     * This is a non-static inner class so that it can set the enclosing instance's flag.
     */
    private class ShutdownHook extends Thread {
       @Override
       public void run() {
           // This method is run by the Java Runtime when the program is shutting down.
           // It sets the finishedProcessing flag, which is checked in the receiveMessages
           // method to allow that method to break out of the idle loop.
           finishedProcessing = true;
       } 
    }
}
