// Stand-in for a broker's bundle: registers the JmsAdmin that the venue bundle looks up.

import java.util.Hashtable;
import java.util.Map;

import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorMigrationMode;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The stand-in broker bundle's activator.
 */
public class StandInBroker implements BundleActivator
{
    public void start(BundleContext bundleContext)
    {
        JmsAdmin jmsAdmin = () -> ActorMigrationMode.USE_DURABLE_SUBSCRIPTION;
        bundleContext.registerService(JmsAdmin.class, jmsAdmin, new Hashtable<>(Map.of("broker-type", "stand-in", "actor-migration-mode", jmsAdmin.getActorMigrationMode().name())));
    }
    
    public void stop(BundleContext bundleContext)
    {
    }
}
