/*
 * Tests VenueService as a configurable OSGi service, with BundleContext, ServiceReference and
 * JmsAdmin replaced by Mockito mocks. Each test starts a fresh service, feeds it a Properties
 * object through updated(), and checks whether a Venue was built and what state it is in. The
 * mocks stand in for service lookup: the context hands back one reference for a filter built from
 * broker type and migration mode, and that reference resolves to the mocked JmsAdmin. Shutdown is
 * checked both as a test step and as cleanup after every test.
 */
package monterey.venue.osgi;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Collections;
import java.util.Properties;

import monterey.actor.factory.pojo.PojoFactory;
import monterey.venue.Venue;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorMigrationMode;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Unit test for {@link VenueService}, primarily from an OSGI configuration perspective.
 */
@SuppressWarnings("unchecked")
public class VenueServiceTest
{
    private BundleContext bundleContext;
    private VenueService venueService;
    private JmsAdmin jmsAdmin;
    private ServiceReference serviceReference;
    
    /**
     * alwaysRun makes TestNG run this even when the test is picked by group, so every test gets
     * new mocks and a service that is started before updated() is called.
     */
    @BeforeMethod(alwaysRun = true)
    public void setUp() throws Exception
    {
        bundleContext = mock(BundleContext.class);
        jmsAdmin = mock(JmsAdmin.class);
        serviceReference = mock(ServiceReference.class);
        venueService = new VenueService(bundleContext);
        venueService.start();
    }
    
    /**
     * The null check covers the case where setUp failed before the service was assigned. In the
     * shutdown test this runs a second shutdown on a service already stopped.
     */
    @AfterMethod(alwaysRun = true)
    public void tearUp() throws Exception
    {
        if (venueService != null)
        {
            venueService.shutdown();
        }
    }
    
    @Test
    public void testVenueServiceUpdateCreatesVenue() throws Exception
    {
        // The stub only answers this exact LDAP filter, so it pins the filter text VenueService
        // builds: with broker type myBrokerType and USE_DURABLE_SUBSCRIPTION it must be
        // (&(broker-type=myBrokerType)(actor-migration-mode=USE_DURABLE_SUBSCRIPTION)).
        when(bundleContext.getAllServiceReferences(JmsAdmin.class.getName(), String.format("(&(broker-type=%s)(actor-migration-mode=%s))", "myBrokerType", ActorMigrationMode.USE_DURABLE_SUBSCRIPTION.name()))).thenReturn(new ServiceReference[] { serviceReference });
        when(bundleContext.getService(serviceReference)).thenReturn(jmsAdmin);
        when(jmsAdmin.getActorMigrationMode()).thenReturn(ActorMigrationMode.USE_DURABLE_SUBSCRIPTION);
        
        Properties properties = new Properties();
        properties.setProperty("monterey.venue-id", "myVenueId");
        properties.setProperty("monterey.venue-type", "myVenueType");
        properties.setProperty("monterey.broker-type", "myBrokerType");
        properties.setProperty("monterey.actor-migration-mode", "USE_DURABLE_SUBSCRIPTION");
        // A key under the monterey.actor-factory. prefix maps the remaining suffix, here
        // myActorType, to a factory class name, as the assertion on strategies below expects.
        properties.setProperty("monterey.actor-factory.myActorType", PojoFactory.class.getName());
        venueService.updated(properties);
        
        Assert.assertEquals(venueService.getVenueId(), "myVenueId");
        Assert.assertEquals(venueService.getVenueType(), "myVenueType");
        Assert.assertEquals(venueService.getBrokerType(), "myBrokerType");
        Assert.assertEquals(venueService.getActorMigrationMode(), ActorMigrationMode.USE_DURABLE_SUBSCRIPTION);
        Assert.assertEquals(venueService.getActorFactoryStrategies(), Collections.singletonMap("myActorType", PojoFactory.class.getName()));
        Assert.assertNotNull(venueService.getVenue());
        // After configuration the venue is only proto-running; the full running state is not
        // reached by updated() alone.
        Assert.assertTrue(venueService.getVenue().isProtoRunning());
        Assert.assertFalse(venueService.getVenue().isRunning());
    }
    
    @Test
    public void testVenueServiceRepeatedUpdateDoesNotAffectVenue() throws Exception
    {
        when(bundleContext.getAllServiceReferences(JmsAdmin.class.getName(), String.format("(&(broker-type=%s)(actor-migration-mode=%s))", "myBrokerType", ActorMigrationMode.USE_DURABLE_SUBSCRIPTION.name()))).thenReturn(new ServiceReference[] { serviceReference });
        when(bundleContext.getService(serviceReference)).thenReturn(jmsAdmin);
        when(jmsAdmin.getActorMigrationMode()).thenReturn(ActorMigrationMode.USE_DURABLE_SUBSCRIPTION);
        
        Properties properties = new Properties();
        properties.setProperty("monterey.venue-id", "myVenueId");
        properties.setProperty("monterey.venue-type", "myVenueType");
        properties.setProperty("monterey.broker-type", "myBrokerType");
        properties.setProperty("monterey.actor-migration-mode", "USE_DURABLE_SUBSCRIPTION");
        properties.setProperty("monterey.actor-factory.myActorType", PojoFactory.class.getName());
        venueService.updated(properties);
        
        Venue venue = venueService.getVenue();
        
        venueService.updated(properties);
        
        // Identity comparison: a second update with the same properties must keep the same Venue
        // instance rather than build a new one.
        Assert.assertTrue(venueService.getVenue() == venue);
        Assert.assertTrue(venueService.getVenue().isProtoRunning());
        Assert.assertFalse(venueService.getVenue().isRunning());
    }
    
    @Test
    public void testVenueServiceUpdateDoesNotCreateVenueIfPropertiesMissing() throws Exception
    {
        // The properties passed below are empty, so the venue is expected to stay null whatever
        // this lookup would return.
        when(bundleContext.getAllServiceReferences(JmsAdmin.class.getName(), "(broker-type=myBrokerType)")).thenReturn(new ServiceReference[] { serviceReference });
        when(bundleContext.getService(serviceReference)).thenReturn(jmsAdmin);
        
        Properties properties = new Properties();
        venueService.updated(properties);
        
        Assert.assertEquals(venueService.getVenue(), null);
    }
    
    @Test
    public void testVenueServiceShutdownStopsVenue() throws Exception
    {
        // Reuses the creation test, assertions included, to reach a configured service with a
        // proto-running venue.
        testVenueServiceUpdateCreatesVenue();
        venueService.shutdown();
        
        // getVenue() still returns the venue after shutdown; only its proto-running flag is
        // cleared.
        Assert.assertFalse(venueService.getVenue().isProtoRunning());
    }
    
    @Test
    public void testVenueServiceUpdateDoesNotCreateVenueWithoutBroker() throws Exception
    {
        Properties properties = new Properties();
        properties.setProperty("monterey.venue-id", "myVenueId");
        properties.setProperty("monterey.broker-type", "myBrokerType");
        // No lookup is stubbed here, and venue type, migration mode and factories are absent, so
        // no venue may be created.
        venueService.updated(properties);
        
        Assert.assertNull(venueService.getVenue());
    }
}
