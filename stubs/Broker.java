// Stand-in for the IBM MQ queue manager that the programs were written for: an ActiveMQ broker
// on tcp://localhost:61616, where src/main/resources/jndi.properties points the programs.
// Run after `mvn package`: java -cp "target/dependency/*" stubs/Broker.java
import org.apache.activemq.broker.BrokerService;

public class Broker {
    public static void main(String[] args) throws Exception {
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://localhost:61616");
        broker.start();
        broker.waitUntilStopped();
    }
}
