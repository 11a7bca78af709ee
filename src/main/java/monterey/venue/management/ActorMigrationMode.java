package monterey.venue.management;

/**
 * How a venue's actors migrate between venues.
 */
public enum ActorMigrationMode
{
    /**
     * Configuration names constants as text for valueOf, so renaming one breaks existing
     * configurations.
     */
    USE_DURABLE_SUBSCRIPTION
}
