/*
 * Receives the venue's configuration from ConfigAdmin and, once a venue id and broker type are
 * known, looks up a matching JmsAdmin service and proto-starts a single Venue. start registers
 * this object so that updated gets called, and each call to updated refreshes the stored settings.
 * The Venue is only created while none exists yet. updated and shutdown share the venue field
 * under the object's lock.
 */
package monterey.venue.osgi;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import monterey.venue.Venue;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorMigrationMode;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * The venue's ManagedService: configured by ConfigAdmin, it proto-starts a {@link Venue}.
 */
public class VenueService implements ManagedService
{
    private static final String ACTOR_FACTORY = "monterey.actor-factory.";
    
    private final BundleContext bundleContext;
    private String venueId;
    private String venueType;
    private String brokerType;
    private ActorMigrationMode actorMigrationMode;
    private Map<String, String> actorFactoryStrategies;
    private Venue venue;
    
    public VenueService(BundleContext bundleContext)
    {
        this.bundleContext = bundleContext;
    }
    
    public void start()
    {
        // Registering under this service PID is what makes ConfigAdmin deliver that PID's
        // configuration to updated.
        bundleContext.registerService(ManagedService.class, this, new Hashtable<>(Map.of(Constants.SERVICE_PID, "monterey.venue.service")));
    }
    
    public synchronized void updated(Dictionary properties) throws ConfigurationException
    {
        // ManagedService receives null when no configuration exists, so every field keeps its
        // previous value.
        if (properties == null)
        {
            return;
        }
        venueId = (String) properties.get("monterey.venue-id");
        venueType = (String) properties.get("monterey.venue-type");
        brokerType = (String) properties.get("monterey.broker-type");
        String mode = (String) properties.get("monterey.actor-migration-mode");
        // An unknown mode name makes valueOf throw IllegalArgumentException.
        actorMigrationMode = mode == null ? null : ActorMigrationMode.valueOf(mode);
        actorFactoryStrategies = new HashMap<>();
        for (Enumeration<?> keys = properties.keys(); keys.hasMoreElements();)
        {
            String key = (String) keys.nextElement();
            if (key.startsWith(ACTOR_FACTORY))
            {
                // The prefix is stripped, so key "monterey.actor-factory.pojo" is stored as
                // "pojo".
                actorFactoryStrategies.put(key.substring(ACTOR_FACTORY.length()), (String) properties.get(key));
            }
        }
        // Later updates refresh the fields but never replace an existing venue.
        if (venue != null || venueId == null || brokerType == null)
        {
            return;
        }
        String filter = mode == null ? "(broker-type=%s)" : "(&(broker-type=%s)(actor-migration-mode=%s))";
        try
        {
            ServiceReference<?>[] references = bundleContext.getAllServiceReferences(JmsAdmin.class.getName(), String.format(filter, brokerType, mode));
            // With no match, venue stays null, and the next update tries again.
            if (references != null)
            {
                JmsAdmin jmsAdmin = (JmsAdmin) bundleContext.getService(references[0]);
                // The mode the broker reports replaces the configured one.
                actorMigrationMode = jmsAdmin.getActorMigrationMode();
                venue = new Venue();
                venue.protoStart();
            }
        }
        catch (InvalidSyntaxException e)
        {
            throw new ConfigurationException("monterey.broker-type", e.getMessage(), e);
        }
    }
    
    public synchronized void shutdown()
    {
        if (venue != null)
        {
            venue.shutdown();
        }
    }
    
    public String getVenueId()
    {
        return venueId;
    }
    
    public String getVenueType()
    {
        return venueType;
    }
    
    public String getBrokerType()
    {
        return brokerType;
    }
    
    public ActorMigrationMode getActorMigrationMode()
    {
        return actorMigrationMode;
    }
    
    public Map<String, String> getActorFactoryStrategies()
    {
        return actorFactoryStrategies;
    }
    
    public Venue getVenue()
    {
        return venue;
    }
}
