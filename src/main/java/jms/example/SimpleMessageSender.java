/*
 * Sends one text message to a JMS queue from the command line. main passes the connection factory
 * name, queue name and message text to sendMessage. sendMessage looks up the factory and queue
 * through JNDI, opens a queue connection with a non-transacted, auto-acknowledge session, creates
 * a producer for the queue and sends the text as a TextMessage. Any naming or JMS failure prints
 * the error and ends the program with status 1.
 */
package jms.example;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class SimpleMessageSender{
	
	private Context jndiContext;
	private ConnectionFactory connectionFactory;
	private Connection queueConnection;
	private Session session;
	private Destination outputDestination;
	private MessageProducer producer;
	private String message;

	/**
	 * Passed as the transacted flag, so each send takes effect at once rather than waiting for a
	 * session commit.
	 */
	private final static boolean TRANSACTION_MODE = false;
	public static void main(String[] args) {
		// args[0] is the factory's JNDI name, args[1] the queue's JNDI name and args[2] the
		// message body; any further arguments are ignored.
		if (args.length < 3) {
			System.out.println("Usage: java SimpleMessageListener  ");
			System.exit(1);
		}

		SimpleMessageSender messageSender = new SimpleMessageSender();
		messageSender.sendMessage(args[0], args[1], args[2]);
	}
	
	public void sendMessage(String qcfName, String qName, String message){
		
		Context jndiContext = null;
		QueueConnectionFactory queueConnectionFactory = null;
        QueueConnection queueConnection = null;
        QueueSession queueSession = null;   
        Queue queue = null; // Represents the Message Queue
        MessageProducer queueSender = null;

        
        try {
            // The QueueConnection implements JMS "Connection" and implements methods for getting
            // a QueueSession. Messages can be received/sent using a QueueSession.
            
        	jndiContext = new InitialContext();
    		// If a name is bound to an object of another type, these casts throw
    		// ClassCastException, which neither catch block handles.
    		queueConnectionFactory = (QueueConnectionFactory)jndiContext.lookup(qcfName);
    		queue = (Queue) jndiContext.lookup(qName);   
    		
    		queueConnection = queueConnectionFactory.createQueueConnection();
        	
            queueSession = queueConnection.createQueueSession(TRANSACTION_MODE, Session.AUTO_ACKNOWLEDGE);
            
            // Create a producer for the queue from the QueueSession
            queueSender = queueSession.createProducer(queue);

            // Start the connection.
            queueConnection.start();

            // Here we send a string as a TextMessage.
            Message m = queueSession.createTextMessage(message);   
            queueSender.send(m);

         } catch (NamingException ne) {
            System.err.println("NamingException: " + ne.getMessage());
            System.exit(1);
         } catch(JMSException jmse) {
            System.err.println("JMSException: " + jmse.getMessage());
            System.exit(1);
         } 
	}
}
