package monterey.venue;

/**
 * A Monterey venue, proto-started before it runs in full.
 */
public class Venue
{
    /**
     * Volatile so threads other than the one that called protoStart or shutdown see the change
     * without locking.
     */
    private volatile boolean protoRunning;
    private volatile boolean running;
    
    public void protoStart()
    {
        protoRunning = true;
    }
    
    public void shutdown()
    {
        // Clears only the proto-start flag and leaves running as it is.
        protoRunning = false;
    }
    
    public boolean isProtoRunning()
    {
        return protoRunning;
    }
    
    public boolean isRunning()
    {
        return running;
    }
}
