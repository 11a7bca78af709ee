package monterey.venue.osgi;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Starts the bundle's {@link VenueService} and shuts it down when the bundle stops.
 */
public class Activator implements BundleActivator
{
    private VenueService venueService;
    
    public void start(BundleContext bundleContext)
    {
        venueService = new VenueService(bundleContext);
        venueService.start();
    }
    
    public void stop(BundleContext bundleContext)
    {
        // Relies on start having completed, since venueService is null before that.
        venueService.shutdown();
    }
}
