package monterey.venue.jms.spi;

import monterey.venue.management.ActorMigrationMode;

/**
 * A broker's JMS administration, registered by its bundle with the properties broker-type and actor-migration-mode.
 */
public interface JmsAdmin
{
    /**
     * VenueService takes this value in place of any configured migration mode.
     */
    ActorMigrationMode getActorMigrationMode();
}
